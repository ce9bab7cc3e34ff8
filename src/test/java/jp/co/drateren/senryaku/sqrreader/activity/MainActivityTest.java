/*
 * Drives MainActivity under Robolectric and checks how it sets up its WebView and how it answers
 * the engine's callbacks. Each test first calls start, which stores the URL setting, launches the
 * manifest's launcher activity through AppStart, and keeps the activity, its WebView and the
 * WebEngineShadow attached to that WebView. The client and chrome helpers fetch the callbacks the
 * activity registered, so a test can call them as the engine would without loading a real page.
 * Dialogs are answered with AppStart.click, which also drains the main looper so that posted work
 * has run before the assertions.
 */
package jp.co.drateren.senryaku.sqrreader.activity;

import static jp.co.drateren.senryaku.sqrreader.activity.AppStart.app;
import static jp.co.drateren.senryaku.sqrreader.activity.AppStart.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.drateren.senryaku.sqrreader.R;
import jp.co.drateren.senryaku.sqrreader.util.SettingsPrefUtil;

/**
 * Registers WebEngineShadow as the WebView shadow, so the HTTP auth credentials the activity
 * stores can be read back in the basic auth test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngineShadow.class)
public class MainActivityTest {
    /**
     * A full https address, which is loaded as it is; a bare identifier such as "abc" is wrapped
     * instead.
     */
    private static final String URL = "https://localhost/page";

    /**
     * Reassigned by every start call, so they always refer to the activity launched last.
     */
    private MainActivity activity;
    private WebView webView;
    private WebEngineShadow engine;

    /**
     * The URL is written to the settings before the activity is created, so onCreate reads it; the
     * cast holds only while MainActivity is the launcher activity.
     */
    private ActivityController<? extends Activity> start(String url) {
        ActivityController<? extends Activity> controller = AppStart.launch(url);
        activity = (MainActivity) controller.get();
        webView = activity.findViewById(R.id.webView);
        // Shadow.extract returns a WebEngineShadow here because of the class's @Config.
        engine = Shadow.extract(webView);
        return controller;
    }

    /**
     * The client the activity set on its WebView; calling its methods stands in for the engine's
     * own callbacks.
     */
    private WebViewClient client() {
        return engine.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return engine.getWebChromeClient();
    }

    @Test
    public void fullUrlLoadsAndThePageShowsWhenLoaded() {
        start(URL);
        // A full URL reaches loadUrl unchanged.
        assertEquals(URL, engine.getLastLoadedUrl());
        View progress = activity.findViewById(R.id.progressBar);
        client().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While loading, the WebView is INVISIBLE rather than GONE, and the progress bar shows;
        // after onPageFinished the bar is GONE and the page VISIBLE.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client().onPageFinished(webView, URL);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void identifierIsWrappedInTheCloudUrl() {
        start("abc");
        // For "abc" the expected address is cloud_url_pre + "abc" + cloud_url_post.
        assertEquals(activity.getString(R.string.cloud_url_pre) + "abc"
                + activity.getString(R.string.cloud_url_post), engine.getLastLoadedUrl());
    }

    @Test
    public void emptyOrBlankUrlShowsTheInfoView() {
        // Empty and whitespace-only settings are both treated as unset; each pass relaunches the
        // app and replaces the fields.
        for (String url : new String[]{"", "   "}) {
            start(url);
            // Nothing is loaded at all, and the info view with info_message takes the page's
            // place.
            assertNull(engine.getLastLoadedUrl());
            assertEquals(View.GONE, webView.getVisibility());
            TextView info = activity.findViewById(R.id.infoView);
            assertEquals(View.VISIBLE, info.getVisibility());
            assertEquals(activity.getString(R.string.info_message), info.getText().toString());
        }
    }

    @Test
    public void recreatedActivityRestoresTheSavedPage() {
        ActivityController<? extends Activity> controller = start(URL);
        // Two history entries make "next" the current page with a page behind it.
        engine.pushEntryToHistory(URL);
        engine.pushEntryToHistory("https://localhost/next");
        // Changing the setting before recreating shows that the restored page comes from the saved
        // instance state, not from the URL setting.
        SettingsPrefUtil.setUrl(app(), "https://localhost/changed");
        controller.recreate();
        // recreate builds a new activity, so the WebView is read through the controller; the
        // test's fields still point at the old one.
        WebView restored = controller.get().findViewById(R.id.webView);
        assertEquals("https://localhost/next", restored.getUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void homeDialogLoadsTheConfiguredUrlAndRefreshReloads() {
        start(URL);
        // Moving away from the configured URL makes the two dialog answers tell apart by the last
        // loaded URL.
        webView.loadUrl("https://localhost/other");
        shadowOf(activity).clickMenuItem(R.id.ic_home);
        AlertDialog dialog = click(DialogInterface.BUTTON_NEGATIVE);
        // The home dialog's title is a custom title view holding a TextView.
        assertEquals(activity.getString(R.string.dialog_home_title),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // The negative button leaves the current page loaded.
        assertEquals("https://localhost/other", engine.getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.ic_home);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(URL, engine.getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.ic_refresh);
        // The refresh menu item reloads once and does not load a new URL.
        assertEquals(1, engine.getReloadInvocations());
    }

    @Test
    public void otherSchemesGoToTheSystemAndHttpStaysInTheWebView() {
        start(URL);
        // false lets the WebView load http links itself, and no activity is started.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://localhost/link"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // For another scheme the link is claimed (true) and handed to the system as ACTION_VIEW
        // with the same Uri.
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:0312345678"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("tel:0312345678"), intent.getData());
        // From here startActivity fails when no activity resolves the intent; the call for a
        // scheme no app handles still returns true instead of letting the failure escape.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, "nohandler:x"));
    }

    @Test
    public void basicAuthAsksOnceThenReusesTheStoredCredentials() {
        start(URL);
        // Records what the activity answered for this request.
        AuthHandler asked = new AuthHandler();
        // The first request for this host and realm finds no stored credentials, so the activity
        // asks in a dialog.
        client().onReceivedHttpAuthRequest(webView, asked, "localhost", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_basic_auth_username)).setText("user");
        ((EditText) dialog.findViewById(R.id.dialog_basic_auth_password)).setText("secret");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("user:secret", asked.result);

        AuthHandler reused = new AuthHandler();
        // The same host and realm are now answered from the stored credentials; assertSame shows
        // that no new dialog was shown.
        client().onReceivedHttpAuthRequest(webView, reused, "localhost", "realm");
        assertEquals("user:secret", reused.result);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        AuthHandler cancelled = new AuthHandler();
        // A different realm has no stored entry, so a dialog is shown again and its negative
        // button cancels.
        client().onReceivedHttpAuthRequest(webView, cancelled, "localhost", "other realm");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel", cancelled.result);
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        start(URL);
        SslHandler handler = new SslHandler();
        // A null SslError is passed; each error shows a dialog whose positive button proceeds and
        // negative cancels.
        client().onReceivedSslError(webView, handler, null);
        click(DialogInterface.BUTTON_POSITIVE);
        client().onReceivedSslError(webView, handler, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[proceed, cancel]", handler.calls.toString());
    }

    @Test
    public void geolocationIsGrantedWithBothPermissionsElseAskedFor() {
        start(URL);
        List<String> granted = new ArrayList<>();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With only the fine location permission granted, the prompt must ask for both permissions
        // and leave the callback unanswered.
        shadowOf(activity.getApplication()).grantPermissions(location[0]);
        chrome().onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> granted.add(origin + allow));
        assertTrue(granted.isEmpty());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, asked.requestedPermissions);
        // Granting both in the permission result answers the pending geolocation callback with
        // allow true.
        activity.onRequestPermissionsResult(asked.requestCode, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[https://localhosttrue]", granted.toString());
        granted.clear();

        shadowOf(activity.getApplication()).grantPermissions(location);
        // With both permissions already held the callback is answered at once, with retain false.
        chrome().onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> granted.add(origin + allow + retain));
        assertEquals("[https://localhosttruefalse]", granted.toString());
    }

    @Test
    public void pickedImageReachesThePageAndCancelGivesNull() {
        start(URL);
        List<Object> answers = new ArrayList<>();
        // A second chooser while the first is open answers the first with null, which is the
        // single "[null]" entry, and waits for a result itself.
        chrome().onShowFileChooser(webView, uris -> answers.add(uris), null);
        chrome().onShowFileChooser(webView, uris -> answers.add(uris == null ? "second cancelled" : uris[0]), null);
        assertEquals("[null]", answers.toString());
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        // receiveResult finds the pending request by its intent; the picked Uri reaches the second
        // callback as uris[0].
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1));

        chrome().onShowFileChooser(webView, uris -> answers.add(uris), null);
        // A cancelled pick answers the waiting callback with null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    @Test
    public void downloadGoesToAViewerWithTypeThenWithoutAndToastsWithoutOne() {
        start(URL);
        // From here startActivity fails when nothing resolves; with no viewer at all the download
        // ends in a toast naming the MIME type.
        shadowOf(activity.getApplication()).checkActivities(true);
        String file = "https://localhost/file.pdf";
        engine.getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("application/pdf"));

        // A filter with only the action and no data scheme does not match an intent that carries a
        // Uri, so this viewer alone still leaves no match.
        addViewer("any", new IntentFilter(Intent.ACTION_VIEW));
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataScheme("https");
        // An https filter without a type matches the untyped intent, so the file is opened with
        // its Uri and no type.
        addViewer("url", pdf);
        engine.getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(file), started.getData());
        assertNull(started.getType());

        IntentFilter typed = IntentFilter.create(Intent.ACTION_VIEW, "application/pdf");
        typed.addDataScheme("https");
        // Once a viewer accepts https with application/pdf, the typed intent resolves and is the
        // one started.
        addViewer("pdf", typed);
        engine.getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 10);
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }

    private void addViewer(String name, IntentFilter filter) {
        ComponentName viewer = new ComponentName("viewer." + name, "viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, and a filter matches them only if
        // it declares that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void backKeyGoesBackInTheHistory() {
        start(URL);
        engine.pushEntryToHistory(URL);
        engine.pushEntryToHistory("https://localhost/next");
        // With a page behind the current one, the back key goes back in the WebView instead of
        // finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(URL, webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageCanTellItRunsInTheApp() {
        start(URL);
        String selector = activity.getString(R.string.sqrsdk_selector);
        // The page can detect the app both from the user agent, which ends with a space and
        // sqrsdk_selector, and from a JavaScript interface registered under that same name.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + selector));
        assertNotNull(engine.getJavascriptInterface(selector));
    }

    /**
     * Stores the last answer as "user:password" or "cancel"; useHttpAuthUsernamePassword returns
     * true, telling the client that stored credentials may be used.
     */
    private static final class AuthHandler extends HttpAuthHandler {
        String result;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void proceed(String username, String password) {
            result = username + ":" + password;
        }

        @Override
        public void cancel() {
            result = "cancel";
        }
    }

    /**
     * Records every answer in order, so two errors yield the list the test compares.
     */
    private static final class SslHandler extends SslErrorHandler {
        final List<String> calls = new ArrayList<>();

        @Override
        public void proceed() {
            calls.add("proceed");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }
}
