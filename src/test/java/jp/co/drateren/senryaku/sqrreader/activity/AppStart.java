package jp.co.drateren.senryaku.sqrreader.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.drateren.senryaku.sqrreader.util.SettingsPrefUtil;

/** Starts activities the way Android does: by the intent's component, as the manifest declares it. */
final class AppStart {

    private AppStart() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the URL setting, then starts the manifest's launcher activity. */
    static ActivityController<? extends Activity> launch(String url) {
        SettingsPrefUtil.setUrl(app(), url);
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static ActivityController<? extends Activity> open(Intent intent) {
        assertNotNull("not in the manifest: " + intent, app().getPackageManager().resolveActivity(intent, 0));
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a button of the dialog shown last and runs what the click posted. */
    static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
