/*
 * Opens SettingsActivity as a user would, from MainActivity's settings menu item, changes
 * preferences through its list and dialogs, then hands its result back to MainActivity and checks
 * what MainActivity does with the stored URL and the clear choices. The setup keeps the intent
 * MainActivity started as request, so goBack can deliver the settings result against that request.
 * The plain ShadowWebView records the loaded URL and the clear calls.
 */
package jp.co.drateren.senryaku.sqrreader.activity;

import static jp.co.drateren.senryaku.sqrreader.activity.AppStart.app;
import static jp.co.drateren.senryaku.sqrreader.activity.AppStart.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.drateren.senryaku.sqrreader.R;
import jp.co.drateren.senryaku.sqrreader.util.SettingsPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static final String URL = "https://localhost/page";

    private MainActivity main;
    private ShadowWebView webView;
    private Intent request;
    private PreferenceActivity settings;

    @Before
    public void openSettingsFromTheMenu() {
        main = (MainActivity) AppStart.launch(URL).get();
        webView = shadowOf((WebView) main.findViewById(R.id.webView));
        shadowOf(main).clickMenuItem(R.id.ic_settings);
        // Settings are opened for a result; the intent is kept to match the result later.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = (PreferenceActivity) AppStart.open(request).get();
        assertTrue(settings instanceof SettingsActivity);
    }

    /** Opens the dialog of the preference at this position of the settings list. */
    private AlertDialog openPreference(int position) {
        // Position 0 is the URL entry and 1 the clear dialog; the idle lets the dialog show before
        // it is fetched.
        shadowOf(settings.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void goBack() {
        settings.onBackPressed();
        ShadowActivity shadow = shadowOf(settings);
        assertTrue(settings.isFinishing());
        // The result code and intent that SettingsActivity set are delivered to MainActivity as
        // its activity result.
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void chooseClear(boolean history, boolean cache, int button) {
        // The checked boxes are stored only when the positive button is pressed.
        AlertDialog dialog = openPreference(1);
        ((CheckBox) dialog.findViewById(R.id.dialog_clear_history)).setChecked(history);
        ((CheckBox) dialog.findViewById(R.id.dialog_clear_cache)).setChecked(cache);
        click(button);
    }

    @Test
    public void urlTypedInSettingsIsLoadedAfterGoingBack() {
        AlertDialog dialog = openPreference(0);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("https://localhost/new");
        click(DialogInterface.BUTTON_POSITIVE);
        goBack();
        assertEquals("https://localhost/new", webView.getLastLoadedUrl());
    }

    @Test
    public void clearWithHistoryCheckedClearsOnlyHistoryAndResetsTheChoice() {
        chooseClear(true, false, DialogInterface.BUTTON_POSITIVE);
        // The choice is stored as "history,cache" flags: history checked and cache unchecked gives
        // "1,0".
        assertEquals("1,0", SettingsPrefUtil.getCacheClear(app()));
        goBack();
        assertTrue(webView.wasClearHistoryCalled());
        assertFalse(webView.wasClearCacheCalled());
        // After MainActivity acts on the choice, it resets it to an empty string so it does not
        // clear again.
        assertEquals("", SettingsPrefUtil.getCacheClear(app()));
    }

    @Test
    public void clearWithCacheCheckedClearsTheCacheWithItsFiles() {
        chooseClear(false, true, DialogInterface.BUTTON_POSITIVE);
        goBack();
        assertFalse(webView.wasClearHistoryCalled());
        // The cache is cleared with its disk files, that is, clearCache(true).
        assertTrue(webView.didClearCacheIncludeDiskFiles());
    }

    @Test
    public void cancelledClearDialogSavesNothing() {
        chooseClear(true, true, DialogInterface.BUTTON_NEGATIVE);
        // The negative button stores no choice.
        assertEquals("", SettingsPrefUtil.getCacheClear(app()));
        // The URL is changed outside the dialog; on return MainActivity still loads the URL from
        // the settings.
        SettingsPrefUtil.setUrl(app(), "https://localhost/other");
        goBack();
        assertFalse(webView.wasClearHistoryCalled() || webView.wasClearCacheCalled());
        assertEquals("https://localhost/other", webView.getLastLoadedUrl());
        // The result is RESULT_OK even though nothing was saved in the dialogs.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
