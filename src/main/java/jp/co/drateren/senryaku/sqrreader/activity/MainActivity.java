/*
 * Shows a web page inside a WebView and connects that page to device features: QR scanning,
 * location, image upload, HTTP basic auth and SSL error prompts. The start URL comes from a stored
 * setting. A blank setting shows an info view instead, and a value that does not start with "http"
 * is wrapped in two string resources. A link with the "sqrreader" scheme starts a ZXing scan
 * through IntentIntegrator. The decoded text comes back in onActivityResult and is passed to the
 * page by calling the JavaScript function named in the link's "back" parameter. Some fields hold
 * pending state across the asynchronous round trips: mCallbackName from link to scan result, the
 * file callbacks from chooser to result, and the geolocation origin and callback from prompt to
 * permission answer.
 */
package jp.co.drateren.senryaku.sqrreader.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import jp.co.drateren.senryaku.sqrreader.R;
import jp.co.drateren.senryaku.sqrreader.util.SettingsPrefUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the settings screen. The scan uses IntentIntegrator's own request code, so
     * onActivityResult can tell the two apart.
     */
    private static final int REQUEST_SETTING = 103;
    /**
     * カメラ権限取得
     */
    private static final int REQUEST_CAMERA_PERMISSION = 104;
    /**
     * 位置情報権限取得
     */
    private static final int REQUEST_GEOLOCATION_PERMISSION = 105;
    /**
     * ファイル選択
     */
    private static final int REQUEST_INPUT_FILE = 106;
    private WebView mWebView;
    private AlertDialog mAlertDialog;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    /**
     * JavaScript function name for the next scan result. checkCallbackUrl sets it and
     * onActivityResult reads it, so the most recent scheme link decides where a result goes.
     */
    private String mCallbackName;
    /**
     * URL未設定時に表示するインフォメーションのビュー
     */
    private View mInfoView;
    private ProgressBar mProgressBar;
    /**
     * ベーシック認証入力ダイアログ
     */
    private AlertDialog.Builder mBasicAuthDialog;
    /**
     * SSLエラー時のダイアログ
     */
    private AlertDialog.Builder mSslErrorDialog;

    /**
     *  URL移動制御フラグ
     */
    private boolean mLinkEnable = true;
    /**
     * WebView Fileアップロード用ファイル選択
     */
    private ValueCallback<Uri> mFilePathCallback;
    /**
     * Pending callback for the array-based chooser. It is set to null after its one answer, so a
     * later result with no chooser waiting delivers nothing.
     */
    private ValueCallback<Uri[]> mFilePathCallbackList;
    /**
     * 位置情報権限の結果待ちのページ（originとCallback）
     */
    private String mGeolocationOrigin;
    /**
     * Set only while a permission request is waiting. onRequestPermissionsResult invokes it once
     * and then clears it.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views are looked up before webViewSetting and load, because both touch mWebView,
        // mInfoView and the progress bar.
        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        mInfoView = findViewById(R.id.infoView);
        // Built once and reused by the home menu item.
        mAlertDialog = createAlertDialog();
        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The clients and the JavaScript interface are installed before load, so the first page
        // already goes through them.
        webViewSetting();
        load(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ic_home:
                // Confirms before going home. The dialog's positive button calls load(null), which
                // loads the start URL again rather than restoring saved history.
                mAlertDialog.show();
                return true;
            case R.id.ic_refresh:
                mWebView.reload();
                return true;
            case R.id.ic_settings:
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                // The result comes back under REQUEST_SETTING, where cache-clear flags are applied
                // or the page is reloaded.
                startActivityForResult(intent, REQUEST_SETTING);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        /**
        * WebView終了処理
        */
        if (mWebView != null) {
            // Loading is stopped and both clients are detached before destroy, so pending page
            // events do not call back into the finishing activity.
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.clearCache(false);
            mWebView.destroy();
            // Cleared so later code can tell the WebView is gone.
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * WebView初期化
     */
    private void webViewSetting () {
        WebSettings settings = mWebView.getSettings();
        // One string serves two roles: the user-agent suffix and the name under which
        // LocalJSInterface is exposed to page scripts.
        String sdkSelector =  getString(R.string.sqrsdk_selector);
        /**
         * Zoom機能
         */
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        /**
         * Userエージェントの追加
         */
        String userAgentString = settings.getUserAgentString();
        // The default agent is kept and the suffix is added after a space, so servers can
        // recognise this app and still see the normal browser string.
        settings.setUserAgentString(userAgentString + " " + sdkSelector);
        /**
         * javascript有効化
         */
        settings.setJavaScriptEnabled(true);
        /**
         * 位置情報取得の許可
         */
        settings.setGeolocationEnabled(true);
        /**
         * WebStorageの有効化
         */
        settings.setDomStorageEnabled(true);
        /**
         * javascript用InterFaceの登録
         */
        mWebView.addJavascriptInterface(
                new LocalJSInterface(), sdkSelector);
        // Routes link handling, auth and SSL prompts, geolocation, file choosing and downloads
        // through the inner classes below.
        mWebView.setWebViewClient(new LocalWebViewClient());
        mWebView.setWebChromeClient(new LocalWebChromeClient());
        mWebView.setDownloadListener(new LocalDownloadListener());
    }

    /**
     * Webviewの読み込み開始
     */
    protected void load(Bundle savedInstanceState) {
        String url = getUrl();
        // getUrl returns a blank setting unchanged. A length of zero after trimming means there is
        // nothing to load, so only the info view is shown.
        if (url.trim().length() > 0) {
            mWebView.setVisibility(View.VISIBLE);
            mInfoView.setVisibility(View.GONE);
            loadWebView(savedInstanceState, url);
        } else {
            mWebView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * URLがセットされた場合にWebView読み込みを開始
     */
    protected void loadWebView(Bundle savedInstanceState, String url) {
        try {
            // After the activity is recreated, the saved back/forward list is restored instead of
            // the start URL being loaded again, so the user stays on the same page.
            if (savedInstanceState != null) {
                // Activityが破棄されていた場合は保存していた状態を復元する
                mWebView.restoreState(savedInstanceState);
            } else {
                mWebView.loadUrl(url);
            }
        } catch (Exception e) {
            Log.e(getPackageName(), e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the bundle that loadWebView later restores.
        mWebView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 基準URLの取得
     */
    protected String getUrl() {

        String url = SettingsPrefUtil.getUrl(getApplicationContext());
        // An empty or blank setting is returned unchanged, and load then shows the info view.
        if("".equals(url.trim())) {
            // url設定がされていない場合は呼んでも意味ないので処理続行しない
            return url;
        }
        if (!url.startsWith("http")) {
            String preUrl = getString(R.string.cloud_url_pre);
            String postUrl = getString(R.string.cloud_url_post);
            url = preUrl + url + postUrl;
        }
        return url;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first. It does this only when there is history and
        // no fragment is on the back stack; otherwise the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && mWebView.canGoBack() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for any request code other than the scanner's. Settings
        // and file-chooser results therefore go to super and then to the switch below. A non-null
        // result with null contents is a cancelled scan, and the page is not called.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) { //result.getContentを呼んで読み取り結果を取得
                // A 250 ms vibration confirms a read in normal or vibrate ringer mode. In silent
                // mode there is no feedback, and the scanner's beep is turned off in
                // callCameraCore.
                if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // 通常
                    mVibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                } else if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    // バイブのみ
                    mVibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                // The text is copied to a final local so the Runnable can use it.
                final String resultContent = result.getContents();
                // evaluateJavascript needs the UI thread. runOnUiThread runs the code at once when
                // already on it. For example, contents a"b with no back parameter become
                // callbackQR("a\"b").
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 読み取り結果はJavaScriptの文字列リテラルとしてエスケープして渡す
                        mWebView.evaluateJavascript(mCallbackName + "(" + JSONObject.quote(resultContent) + ")", null);                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        // Runs for every request code, including after a scan result was handled above.
        switch (requestCode) {
            case  REQUEST_SETTING:
                if (resultCode == Activity.RESULT_OK) {
                    try{
                        // The setting is a comma list of flags. A first field of "1" clears
                        // history, and a second field of "1" clears the cache including disk
                        // files. For example, "1,0" clears only history and "0,1" clears only the
                        // cache.
                        String clearStr = SettingsPrefUtil.getCacheClear(getApplicationContext());
                        // When flags are present they are applied and the page is not reloaded. An
                        // empty setting instead reloads the start URL, which may have changed in
                        // settings.
                        if (clearStr.length() > 0) {
                            String [] clearArr = clearStr.split(",");
                            if (clearArr.length > 0 && "1".equals(clearArr[0])) {
                                mWebView.clearHistory();
                            }
                            if (clearArr.length > 1 && "1".equals(clearArr[1])) {
                                mWebView.clearCache(true);
                            }
                            // キャッシュクリアの処理が完了したらいったん設定は戻す。
                            SettingsPrefUtil.setCacheClear(getApplicationContext(), "");
                        } else {
                            load (null);
                        }
                    } catch (Exception e) {
                        Log.e(getPackageName(), e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_INPUT_FILE:
                if (mFilePathCallbackList != null) {
                    Uri[] results = null;
                    // A cancelled or empty result is passed as null, so the page sees the chooser
                    // close without a file.
                    if (resultCode == Activity.RESULT_OK) {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                    // Every chooser request gets exactly one answer, so the page's file input does
                    // not stay waiting.
                    mFilePathCallbackList.onReceiveValue(results);
                    mFilePathCallbackList = null;
                } else if(mFilePathCallback != null) {
                    // The legacy single-file callback takes the URI from the intent's data and
                    // guards against a null intent.
                    Uri result_uri = null;
                    if(resultCode == Activity.RESULT_OK && intent != null){
                        result_uri = intent.getData();
                    }
                    mFilePathCallback.onReceiveValue(result_uri);
                    mFilePathCallback = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * カスタムダイアログタイトル作成
     */
    protected TextView createDialogTitle(int resid) {
        // Converts dp to pixels for the current density. For example, at density 2.0, 20 dp
        // becomes 40 px and 12 dp becomes 24 px. The cast drops any fraction.
        int paddingLR = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int paddingTB = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        TextView textView = new TextView(this);
        // A coloured title view replaces the standard dialog title, and every dialog in this
        // activity uses it.
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.green_heavy_bluish));
        textView.setTextColor(Color.WHITE);
        textView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        textView.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
        textView.setText(resid);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return textView;
    }


    /**
     * ホームボタン押下時に表示させるアラートダイアログを戻す
     */
    protected AlertDialog createAlertDialog() {
        AlertDialog.Builder homeDialog = new AlertDialog.Builder(this)
                .setCustomTitle(createDialogTitle(R.string.dialog_home_title))
                .setMessage(R.string.dialog_home_message)
                .setPositiveButton(R.string.dialog_home_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load(null);
                    }
                })
                .setNegativeButton(R.string.dialog_home_negative, null);
        // Built once in onCreate and shown again each time the home item is chosen.
        return homeDialog.create();
    }


    /**
     * BasicAuthダイアログの表示
     */
    protected void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm) {
        // ユーザーIDとパスワード入力画面
        LayoutInflater factory = LayoutInflater.from(this);
        View v = factory.inflate(R.layout.dialog_basic_auth, null);
        final EditText eUsername = v.findViewById(R.id.dialog_basic_auth_username);
        final EditText ePassword = v.findViewById(R.id.dialog_basic_auth_password);
        // Not cancelable, so the user must press a button and the HttpAuthHandler always gets
        // proceed or cancel.
        mBasicAuthDialog = new AlertDialog.Builder(this)
                .setCustomTitle(createDialogTitle(R.string.dialog_basic_auth_title))
                .setView(v)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_basic_auth_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final String username = eUsername.getText().toString();
                                final String password = ePassword.getText().toString();
                                // The credentials are saved for this host and realm. This lets
                                // onReceivedHttpAuthRequest reuse them without showing the dialog
                                // when the handler allows it.
                                mWebView.setHttpAuthUsernamePassword(
                                        host,
                                        realm,
                                        username,
                                        password);
                                handler.proceed(username, password);
                                // The builder reference is dropped once the request is answered.
                                mBasicAuthDialog = null;
                            }
                        })
                .setNegativeButton(R.string.dialog_basic_auth_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel(); // デフォルトエラー画面を表示
                                mBasicAuthDialog = null;
                            }
                        });
        mBasicAuthDialog.create().show();
    }

    /**
     * ＳＳＬエラー時ダイアログの表示
     */
    protected void showSslErrorDialog(final WebView view, final SslErrorHandler handler, final SslError error) {
        // The page load stays paused until the user chooses. The positive button continues despite
        // the certificate error.
        mSslErrorDialog = new AlertDialog.Builder(this)
                .setCustomTitle(createDialogTitle(R.string.dialog_sslerror_title))
                .setMessage(R.string.dialog_sslerror_message)
                .setPositiveButton(R.string.dialog_sslerror_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        })
                .setNegativeButton(R.string.dialog_sslerror_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or an outside tap cancels the load like the negative button.
                        handler.cancel();
                    }
                });
        mSslErrorDialog.create().show();
    }

    /**
     * ローカルHTMLから位置情報を取得した場合のプロトコル
     */
    protected void checkSelfPermissionGeolocation(String origin, GeolocationPermissions.Callback callback) {
        // Both fine and coarse location must already be granted. Otherwise permission is requested
        // and onRequestPermissionsResult invokes the callback with the user's answer. invoke passes
        // retain=false, so WebView does not remember the grant for the origin.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // 権限はすでに取得済み
            callback.invoke(origin, true, false);
        } else {
            // 権限が許可されていない場合、権限設定のダイアログを表示
            mGeolocationOrigin = origin;
            mGeolocationCallback = callback;
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_GEOLOCATION_PERMISSION);
        }
    }

    /**
     * CallbackUrl先の振り分け
     */
    protected boolean checkCallbackUrl(String url) {
        // 直接カメラ起動
        Uri uri = Uri.parse(url);
        // Returning false lets the WebView load http and https links itself. Every other scheme
        // returns true, so the WebView does not navigate and the app handles the link.
        String scheme = uri.getScheme();
        String callbackScheme = "sqrreader";
        if(scheme.startsWith("http")) {
            return false;
        } else if (scheme.startsWith(callbackScheme)) {
            // 変数取得
            mCallbackName = uri.getQueryParameter("back");
            if(mCallbackName == null || "".equals(mCallbackName) || !isCallbackName(mCallbackName)) {
                mCallbackName = "callbackQR";
            }
            // A missing options parameter becomes an empty string, so callCameraFragment never
            // receives null.
            String options = uri.getQueryParameter("options");
            if(options == null ) {
                options = "";
            }
            callCameraFragment(options);
        } else {
            // Intentの定義
            // Any other scheme is handed to the system through ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles the scheme, so the link does nothing.
                Log.e(getPackageName(), e.getMessage());
            }
        }
        return true;
    }

    /**
     * コールバック名がJavaScriptの関数名（ドット区切り可）であるか確認
     */
    private static boolean isCallbackName(String name) {
        // Accepts identifiers joined by dots, with letters, digits, _ and $, and no digit at the
        // start of a segment. "app.onQr" passes; "onQr()" and "a..b" fail. This keeps the name
        // safe to splice into the evaluated script.
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    /**
     *
     * カメラ起動
     *
     */
    protected void callCameraFragment(String options) {
        // Debounce: the first call opens the camera and blocks further calls. A Handler on the
        // calling thread re-enables them 1000 ms later, so repeated taps within that second are
        // dropped.
        if(mLinkEnable) {
            //　読み取り制限
            //  連続実行を効かないようにするために連続フラグを立てる

            mLinkEnable = false;

            //1秒後に再度実行可能へ
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLinkEnable = true;
                }
            }, 1000);
            // カメラ権限チェック
            checkSelfPermissionCamera();
        }
    }



    /**
     * カメラ権限確認
     */
    protected void checkSelfPermissionCamera() {
        // When permission is missing, the request is sent and onRequestPermissionsResult opens the
        // camera after the user grants it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 権限が許可されていない場合、権限設定のダイアログを表示
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        } else {
            callCameraCore();
        }
    }

    /**
     * Intent Camera Startup
     */
    protected void callCameraCore() {
        // Scans QR codes only, on camera id 0, in NormalCaptureActivity with a custom prompt. The
        // beep is off because onActivityResult gives vibration feedback. initiateScan starts the
        // scanner for a result.
        IntentIntegrator intent = new IntentIntegrator(this);
        intent.setCaptureActivity(NormalCaptureActivity.class);
        intent.setDesiredBarcodeFormats("QR_CODE");
        intent.setCameraId(0);
        intent.setPrompt(getString(R.string.capture_info_message));
        intent.setBeepEnabled(false);
        intent.initiateScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If the user denies the camera, nothing else happens and the page is not called.
            case REQUEST_CAMERA_PERMISSION:
                // 権限付与の成否を確認する
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限が取得できた場合
                    callCameraCore();
                }
                break;
            case REQUEST_GEOLOCATION_PERMISSION:
                // The waiting page gets the location only when both permissions were granted.
                if (mGeolocationCallback != null) {
                    // Location is granted only when both answers are present and granted. For
                    // example, granting only coarse location sends false. Passing false for retain
                    // means WebView asks again next time.
                    mGeolocationCallback.invoke(mGeolocationOrigin, grantResults.length == 2
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED, false);
                    mGeolocationCallback = null;
                }
                break;
        }
    }


    /**
     * Keeps navigation inside the app's link rules and shows the auth and SSL dialogs that the
     * WebView asks for.
     */
    private final class LocalWebViewClient extends WebViewClient {

        /**
         * Both overloads send the URL to checkCallbackUrl: the request form on newer WebViews, and
         * the string form below on older ones.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return checkCallbackUrl(request.getUrl().toString() ) ;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkCallbackUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page stays hidden while it loads and the progress bar shows. onPageFinished
            // reverses this.
            view.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler,
                                              final String host, final String realm) {
            String authUsername = null;
            String authPassword = null;
            // Credentials saved earlier by the auth dialog are reused only when the handler allows
            // it and exactly a username and a password were stored. Otherwise the user is asked.
            if (handler.useHttpAuthUsernamePassword() && view != null) {
                // WebViewにユーザーIDとパスワードが保持されていたら再利用する
                final String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                if (credentials != null && credentials.length == 2) {
                    authUsername = credentials[0];
                    authPassword = credentials[1];
                }
            }
            if (authUsername != null && authPassword != null) {
                handler.proceed(authUsername, authPassword);
            } else {
                showHttpAuthDialog(handler, host, realm);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            // The handler is final so the dialog's buttons can answer it later.
            showSslErrorDialog(view, handler, error);
        }
    }

    /**
     * Hands downloads to another app through ACTION_VIEW instead of saving them in the WebView.
     */
    private final class LocalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(
                String url,
                String userAgent,
                String contentDisposition,
                String mimetype,
                long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setDataAndType(uri, mimetype);
            try {
                // First tries an app that accepts this URI and MIME type.
                startActivity(intent);
            } catch (ActivityNotFoundException exception1) {
                try {
                    // setData clears the type set earlier, so the retry matches on the URI alone.
                    // If no app matches either way, a toast names the MIME type.
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException exception2) {
                    Toast.makeText(getApplicationContext(),
                            "mime type:" + mimetype + "に対応するアプリがありません",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

    }

    private final class LocalWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is granted to the page only after the app holds both location permissions.
            checkSelfPermissionGeolocation(origin, callback);
        }

        // file upload
        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            // These openFileChooser overloads pass empty strings down to the three-argument
            // version, which serves older WebViews that do not use onShowFileChooser.
            openFileChooser(uploadFile, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType){
            openFileChooser(uploadFile, acceptType, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture){
            // Any earlier chooser still waiting is answered with null before the new callback
            // replaces it, so it is not left waiting.
            if(mFilePathCallback != null){
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = uploadFile;
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Every chooser asks for images, whatever acceptType or capture the page passed.
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_INPUT_FILE);
        }


        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            // Callback情報の設定
            if (mFilePathCallbackList != null) {
                // Same rule as the legacy path: at most one pending callback, and any older one
                // gets null.
                mFilePathCallbackList.onReceiveValue(null);
            }
            mFilePathCallbackList = filePathCallback;
            // intentの生成
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Activity起動
            startActivityForResult(intent, REQUEST_INPUT_FILE);
            // 独自のintentを用いてfileChoose処理を行う
            return true;
        }



    }

    /**
     * Exposed to page scripts under the sqrsdk_selector name. Its only method does nothing when
     * called.
     */
    private final class LocalJSInterface {

        /**
         * Call Read JAVAScript
         */
        @JavascriptInterface
        public void read() {
            // No Operation
        }
    }
}
