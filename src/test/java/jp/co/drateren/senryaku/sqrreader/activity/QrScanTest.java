package jp.co.drateren.senryaku.sqrreader.activity;

import static jp.co.drateren.senryaku.sqrreader.activity.AppStart.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import jp.co.drateren.senryaku.sqrreader.R;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private MainActivity main;
    private WebView webView;
    private ShadowWebView engine;

    @Before
    public void startTheApp() {
        main = (MainActivity) AppStart.launch("https://localhost/page").get();
        webView = main.findViewById(R.id.webView);
        engine = shadowOf(webView);
    }

    /** The page follows a link; returns the scan the app started for it, or null. */
    private IntentForResult follow(String link) {
        // A scan link is always claimed by the app, whether or not a scan starts.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // Null when nothing was started; without the camera permission the entry returned is the
        // permission request.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The capture screen hands back a scanned text. */
    private void scanned(IntentForResult scan, String text) {
        // Builds a result like the one the capture screen returns: the text and the QR_CODE
        // format.
        Intent result = new Intent(Intents.Scan.ACTION)
                .putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        // receiveResult looks up the pending request by its intent and delivers the result to the
        // activity with that request code.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void linkOpensTheAppsCaptureScreenForQrCodes() {
        shadowOf(main.getApplication()).grantPermissions(CAMERA);
        IntentForResult scan = follow("sqrreader://scan?back=onScan&options=x");
        // The request code is the one IntentIntegrator uses, so the activity can tell scan results
        // apart.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent intent = scan.intent;
        assertEquals(NormalCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("QR_CODE", intent.getStringExtra(Intents.Scan.FORMATS));
        // The defaults -1 and true make these checks fail if the activity leaves the extras out.
        assertEquals(0, intent.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        assertFalse(intent.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        String prompt = main.getString(R.string.capture_info_message);
        assertEquals(prompt, intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));

        // open fails unless the capture activity is declared in the manifest.
        Activity capture = AppStart.open(intent).get();
        TextView status = capture.findViewById(com.google.zxing.client.android.R.id.zxing_status_view);
        // The prompt passed in the intent is what the capture screen shows in its status view.
        assertEquals(prompt, status.getText().toString());
    }

    @Test
    public void cameraPermissionIsAskedForAndAGrantStartsTheScan() {
        // Without the camera permission the link leads to a permission request instead of a scan.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, follow("sqrreader://scan?back=onScan").intent.getAction());
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial starts no scan.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The permission is granted in the shadow application too, so a check the activity makes
        // again before scanning also passes.
        shadowOf(main.getApplication()).grantPermissions(CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void secondLinkWithinOneSecondIsIgnored() {
        shadowOf(main.getApplication()).grantPermissions(CAMERA);
        assertNotNull(follow("sqrreader://scan?back=onScan"));
        // 999 ms after the first link a second one starts nothing, yet follow still sees it
        // claimed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(follow("sqrreader://scan?back=onScan"));
        // At exactly 1000 ms the guard has expired and the scan starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotNull(follow("sqrreader://scan?back=onScan"));
    }

    @Test
    public void scannedTextReachesThePagesFunctionAsAnEscapedString() {
        shadowOf(main.getApplication()).grantPermissions(CAMERA);
        scanned(follow("sqrreader://scan?back=app.onScan"), "say \"hi\"\n");
        // The quote and the newline are escaped as in a JavaScript string literal, and the dotted
        // name app.onScan is called as given.
        assertEquals("app.onScan(\"say \\\"hi\\\"\\n\")", engine.getLastEvaluatedJavascript());

        // Moves past the one second guard so that the next link starts a scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanned(follow("sqrreader://scan?back=alert(1)//"), "text");
        // The back value "alert(1)//" is not used; the scan result goes to callbackQR instead.
        assertEquals("callbackQR(\"text\")", engine.getLastEvaluatedJavascript());
    }

    @Test
    public void phoneVibratesInNormalRingerModeAndNotInSilent() {
        shadowOf(main.getApplication()).grantPermissions(CAMERA);
        IntentForResult scan = follow("sqrreader://scan?back=onScan");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        ShadowVibrator vibrator = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));

        // The ringer mode is read when each result arrives: silent means no vibration, normal a
        // 250 ms one.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        scanned(scan, "text");
        assertFalse(vibrator.isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        scanned(scan, "text");
        assertTrue(vibrator.isVibrating());
        assertEquals(250, vibrator.getMilliseconds());
    }
}
