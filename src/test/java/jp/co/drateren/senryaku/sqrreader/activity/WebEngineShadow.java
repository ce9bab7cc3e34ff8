/*
 * Keeps HTTP auth credentials in a map, so what the activity stores with
 * setHttpAuthUsernamePassword is returned later by getHttpAuthUsernamePassword for the same
 * WebView.
 */
package jp.co.drateren.senryaku.sqrreader.activity;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the WebView engine's HTTP auth credential store, which Robolectric's
 * ShadowWebView leaves out.
 */
@Implements(WebView.class)
public class WebEngineShadow extends ShadowWebView {
    /**
     * The key joins host and realm with a newline, so each pair has one entry and a later store
     * replaces it.
     */
    private final Map<String, String[]> credentials = new HashMap<>();

    @Implementation
    protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        credentials.put(host + "\n" + realm, new String[]{username, password});
    }

    @Implementation
    protected String[] getHttpAuthUsernamePassword(String host, String realm) {
        // Null for a host and realm never stored, which is what makes the activity ask.
        return credentials.get(host + "\n" + realm);
    }
}
