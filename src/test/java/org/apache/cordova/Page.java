package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test side: plays the web page's part for a CordovaActivity. It reaches the activity's web view
 * (appView is protected there), tells Cordova that the page has loaded, and sends plugin calls
 * through the activity's own PluginManager as the page's cordova.exec does, keeping every reply.
 */
public final class Page {

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }

    /**
     * The page the activity loaded has finished loading (else Cordova reports a failed connection
     * after 20 s); returns its address, or null when the activity loaded none.
     */
    public static String loaded(CordovaActivity activity) {
        if (activity.appView == null) {
            return null;
        }
        WebView view = (WebView) activity.appView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        if (url.startsWith("javascript:")) { // a slow first start: onResume's scripts came already
            url = activity.launchUrl;
        }
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        return url;
    }

    /** The last script the app ran in the page (loadUrl("javascript:...")), or null. */
    public static String lastScript(CordovaActivity activity) {
        String url = shadowOf((WebView) activity.appView.getView()).getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? url.substring(11) : null;
    }

    /** cordova.exec(service, action, args): answered as PluginManager.exec answers it. */
    public static Call exec(CordovaActivity activity, String service, String action, String rawArgs) {
        Call call = new Call(service + "." + action, activity.appView);
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin(service);
        if (plugin == null) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return call;
        }
        try {
            if (!plugin.execute(action, rawArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.toString());
        }
        return call;
    }

    /** The callback of one call: keeps what reaches the page (nothing after a reply that ends it). */
    public static class Call extends CallbackContext {
        public final List<PluginResult> replies = new ArrayList<>();

        Call(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (!finished) {
                finished = !result.getKeepCallback();
                replies.add(result);
            }
        }
    }
}
