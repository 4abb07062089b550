/*
 * Sets up an AdvancedWebView for the app's in-app pages and routes the URLs it meets to native
 * behaviour. initializeWebviewWithStandardSettings applies cookie and WebSettings values, then
 * installs a WebViewClient, a WebChromeClient, a download listener and, on API 17 and later, the
 * LeafAppJsInterface bridge. Both in-page navigation and new-window requests pass through
 * translateUrlToAction, which turns query flags, JSON-described actions and non-HTTP schemes into
 * activity calls and reports whether it consumed the URL. isLeafHost and hostOf decide which hosts
 * count as the app's own, gating the webviewnativeaction query and part of the SSL handling.
 * Closing a window, starting a download and some query flags finish the hosting activity.
 */
package com.leaf.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.WebviewNativeAction;
import com.leaf.appsdk.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; per-WebView state lives in the anonymous clients and the bridge
 * object created on each setup call.
 */
public class WebViewUtils {

    /**
     * Convenience overload with no custom URL hook and no page-action receiver, so JavaScript
     * nativePageAction calls from pages in this WebView are dropped by the null check in
     * LeafAppJsInterface.
     */
    public static void initializeWebviewWithStandardSettings (LeafActivity ctx, final AdvancedWebView webview) {

        initializeWebviewWithStandardSettings(ctx, webview, null, null);

    }




    /**
     * Returning true means the URL has been consumed: the WebViewClient stops routing it and the
     * WebView does not load it.
     */
    public interface MyShouldOverrideUrlLoading {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    /**
     * Callers should pass a WebView whose context is a LeafActivity, because the clients cast
     * view.getContext() to LeafActivity before routing URLs.
     */
    public static void initializeWebviewWithStandardSettings (LeafActivity ctx, final AdvancedWebView webview,
                                                              MyShouldOverrideUrlLoading shouldOverrideUrlLoading,
                                                              JsCallNativePageAction jsCallNativePageAction) {

        // CookieManager is a process-wide singleton, so this acceptance setting applies to every
        // WebView in the app, not only this one.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        webview.setDesktopMode(false);
        webview.setThirdPartyCookiesEnabled(true);
        webview.setCookiesEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        // On API 21 and later the setMixedContentMode call further down runs afterwards and its
        // value is the one that stays in effect.
        if (Build.VERSION.SDK_INT >= 21)
            webview.getSettings().setMixedContentMode(0);

        // The placeholders are replaced one after the other without clashing, since "[OSVERSION]"
        // is not a substring of "[OSVERSION_UNDERSCORE]"; with release "8.1.0" the second becomes
        // "8_1_0". An empty setting keeps WebView's default user agent.
        if (Settings.webview_user_agent.length() > 0)
            webview.getSettings().setUserAgentString(
                    Settings.webview_user_agent.replace("[OSVERSION]", android.os.Build.VERSION.RELEASE)
                    .replace("[OSVERSION_UNDERSCORE]", android.os.Build.VERSION.RELEASE.replace(".", "_"))
            );
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setUseWideViewPort(false);
        // With multiple windows supported, window.open and target=_blank links reach
        // onCreateWindow in the chrome client below instead of loading in this same view.
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        if (F.apiAtLeast(21))
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (F.apiAtLeast(16))
            webview.getSettings().setAllowFileAccessFromFileURLs(false);
        if (F.apiAtLeast(16))
            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        if (F.apiAtLeast(11))
            webview.getSettings().setAllowContentAccess(true);
        // File URLs may be loaded, but the two settings above stop script on a file page from
        // reading other file or cross-origin content.
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setBuiltInZoomControls(false);

        webview.setWebViewClient(new WebViewClient() {

            // Routing order is the caller's delegate first, then translateUrlToAction; returning
            // false lets the WebView load the URL itself. The delegate gets the outer webview
            // rather than the view argument.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                F.log("WebViewClient: shouldOverrideUrlLoading= " + url);

                if (shouldOverrideUrlLoading != null &&
                        shouldOverrideUrlLoading.shouldOverrideUrlLoading(webview, url)) {
                    F.log("WebViewClient: handled by custom delegate");
                    return true;
                }
                if (WebViewUtils.translateUrlToAction((LeafActivity)(view.getContext()), url)) {
                    F.log("WebViewClient: handled by translateUrlToAction()");
                    return true;
                }
                F.log("WebViewClient: not handled");
                return false;
            }

            // Only logs; the WebView's own error page handling is left as is.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError) {
                F.log("onReceivedError= " + webResourceError);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only four primary error codes are logged here; any other code goes straight to
                // the super call.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        F.log("SslError : The certificate authority is not trusted.");
                        // untrusted authorities are refused, the app's own domains included
                        if (error.getUrl() != null && isLeafHost(ctx, error.getUrl())) {
                            handler.cancel();
                        }
                        break;
                    case SslError.SSL_EXPIRED:
                        F.log("SslError : The certificate has expired.");
                        break;
                    case SslError.SSL_IDMISMATCH:
                        F.log("The certificate Hostname mismatch.");
                        break;
                    case SslError.SSL_NOTYETVALID:
                        F.log("The certificate is not yet valid.");
                        break;
                }

                // The super call runs for every error type, and WebViewClient's default
                // implementation cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        });


        webview.setWebChromeClient(new WebChromeClient() {

                                       @Override
                                       public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, Message resultMsg) {
                                           F.log("onCreateWindow()");

                                           // The hit test gives the element last touched; for an
                                           // image inside a link its extra is the image source, so
                                           // the link's href is fetched separately.
                                           WebView.HitTestResult result = view.getHitTestResult();
                                           String data = null;
                                           if(result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                               Handler handler = view.getHandler();
                                               // requestFocusNodeHref fills the message's data
                                               // bundle with the focused anchor's values, read here
                                               // under the "url" key.
                                               Message message = handler.obtainMessage();
                                               view.requestFocusNodeHref(message);
                                               data = message.getData().getString("url");
                                               F.log("onCreateWindow() SRC_IMAGE_ANCHOR_TYPE. detect url="+data);
                                           }
                                           else {
                                               data = result.getExtra();
                                           }

                                           // first try get url
                                           if (data == null) {
                                               F.log("onCreateWindow() url null");
                                               Handler handler = view.getHandler();
                                               Message message = handler.obtainMessage();
                                               view.requestFocusNodeHref(message);
                                               data = message.getData().getString("url");

                                               F.log("onCreateWindow() requestFocusNodeHref() url="+data);
                                           }

                                           // Once a URL is known, no new WebView is created: it is
                                           // either turned into a native action or passed to
                                           // F.openURLWithInternalBrowser, and true is returned
                                           // either way.
                                           if (data != null) {
                                               F.log("onCreateWindow() 1st try url="+data);
                                               // first try, if can handled, then no go on
                                               if (translateUrlToAction((LeafActivity)(view.getContext()), data))
                                                   return true;
                                               else {
                                                   F.openURLWithInternalBrowser((LeafActivity)(view.getContext()), data, true, null);
                                                   return true;
                                               }
                                           }


                                           // Fallback: hand the page a throwaway WebView that is
                                           // never attached to a layout and only catches the first
                                           // URL the new window tries to load.
                                           F.log("onCreateWindow() try other way...");
                                           WebView newWebView = new WebView(ctx);
                                           newWebView.setWebViewClient(new WebViewClient() {

                                               // Set after the first non-empty, non-blank URL so
                                               // later redirects in the same popup are swallowed
                                               // instead of opening more screens.
                                               boolean done = false;

                                               @Override
                                               public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {

                                                   final String newUrl = request.getUrl().toString();

                                                   if (done)
                                                       return true;

                                                   // in case one "about:blank"
                                                   if (newUrl != null && newUrl.equals("about:blank"))
                                                       return true;

                                                   if (newUrl != null && newUrl.length() > 0)
                                                       done = true;

                                                   F.log("onCreateWindow() try other way. new webview url="+newUrl);



                                                   // first try, if can handled, then no go on
                                                   LeafActivity currentCtx = (LeafActivity) view.getContext();
                                                   if (translateUrlToAction(currentCtx, newUrl))
                                                       return true;
                                                   else {
                                                       F.openURLWithInternalBrowser(currentCtx, newUrl, true, null);
                                                       return true;
                                                   }
                                               }


                                               @Override
                                               public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                               }
                                           });

                                           // Hands the new WebView back to the opener through the
                                           // transport object; sendToTarget completes the window
                                           // creation.
                                           WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                                           transport.setWebView(newWebView);
                                           resultMsg.sendToTarget();

                                           return true;
                                       }

                                       @Override
                                       public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                           // Matches the browser warning logged when script calls
                                           // window.close on a window it did not open, and treats
                                           // it as a request to close the screen.
                                           if(consoleMessage.message().contains("Scripts may close only the windows that were opened by it.")){
                                               ctx.finish();
                                           }
                                           else
                                               F.log("onConsoleMessage = "+consoleMessage.message());
                                           // Returning true marks the message as handled, so
                                           // WebView does not log it again by default.
                                           return true;
                                       }

                                       @Override
                                       public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                                           return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                                       }

                                       @Override
                                       public void onCloseWindow(WebView window) {
                                           // window.close from the page finishes the hosting
                                           // activity rather than only the WebView.
                                           super.onCloseWindow(window);
                                           F.log("WebView clicked window.close()");
                                           // ui close activity
                                           ctx.finish();
                                       }

                                       @Override
                                       public void onPermissionRequest(final PermissionRequest request) {
                                           // Only the first RESOURCE_VIDEO_CAPTURE entry is acted
                                           // on; the camera permission prompt grants just that
                                           // resource on success and denies the whole request on
                                           // refusal.
                                           String[] resources = request.getResources();
                                           for (String r : resources) {
                                               if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {

                                                   ctx.__requestPermission(Manifest.permission.CAMERA,
                                                           new Runnable() {
                                                               public void run() {
                                                                   request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                                                               }
                                                           },
                                                           new Runnable() {
                                                               public void run() {
                                                                   request.deny();
                                                               }
                                                           },
                                                           ctx.getString(R.string.ask_allow_access_camera),
                                                           "");

                                                   break;
                                               }
                                           }
                                       }

                                   }


        );

        // Any download hands the URL to an ACTION_VIEW intent and then finishes this activity, so
        // the page is gone when the user returns.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                F.log("WebView onDownloadStart url="+url);
                // open intent, finish webview
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                ctx.finish();
            }
        });


        // From API 17 only methods marked @JavascriptInterface are callable from pages; the object
        // is exposed to script as the global AppJsInterface.
        if (F.apiAtLeast(17))
            webview.addJavascriptInterface(new LeafAppJsInterface(ctx, webview, jsCallNativePageAction), "AppJsInterface");
    }

    /**
     * Receives the raw action string a page passes to AppJsInterface.nativePageAction; its meaning
     * is left to the implementer.
     */
    public interface JsCallNativePageAction {
        void OnJsCallNativePageAction(String action);
    }

    /**
     * Bridge methods run on WebView's JavaScript thread, not the UI thread, which is why view
     * changes are posted with runOnUiThread.
     */
    public static class LeafAppJsInterface {
        private Activity ctx;
        private WebView webView;
        private JsCallNativePageAction jsCallNativePageAction;

        public LeafAppJsInterface(Activity ctx, WebView webView, JsCallNativePageAction jsCallNativePageAction) {
            this.ctx = ctx;
            this.webView = webView;
            this.jsCallNativePageAction = jsCallNativePageAction;
        }

        @JavascriptInterface
        public void updateNewWebviewHeight(final int height) {
            F.log("### LeafAppJsInterface : updateNewWebviewHeight() height="+height);
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    if (null != webView) {
                        // The cast assumes the WebView sits directly in a LinearLayout; another
                        // parent type would throw ClassCastException on the UI thread. The height
                        // from script is applied as a raw layout height in pixels.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        params.height = height;
                        webView.setLayoutParams(params);
                    }
                }
            });
        }


        @JavascriptInterface
        public void toast(String text) {
            F.log("### LeafAppJsInterface : toast() text="+text);
            F.toast(ctx, text);
        }

        @JavascriptInterface
        public void toastLong(String text) {
            F.log("### LeafAppJsInterface : toastLong() text="+text);
            F.toastLong(ctx, text);
        }

        @JavascriptInterface
        public void alert(String title, String text) {
            F.log("### LeafAppJsInterface : alert() text="+text);
            UI.showMessageBox(ctx, title, text, null);
        }

        @JavascriptInterface
        public void nativePageAction(String action) {
            F.log("### LeafAppJsInterface : nativePageAction() action="+action);
            // Without a receiver, as with the short setup overload, the action is only logged.
            if (null != jsCallNativePageAction)
                jsCallNativePageAction.OnJsCallNativePageAction(action);
        }

    }

    /*##############################
    *       GLOBAL HANDLE
    * ##############################
    */

	public static boolean translateUrlToAction (final LeafActivity ctx, final String url) {
        // Returns true when the URL was turned into a native step and must not be loaded; any
        // exception, including a null url, is caught and gives false.
        F.log("translateUrlToAction() url="+url);
        try {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // support for webviewnativeaction=... query links
                Uri uri = Uri.parse(url);

                // extract parameters
                if (url.contains("webviewnativeaction=") && isLeafHost(ctx, url)) {
                    List<String> extraParams = uri.getQueryParameters("webviewnativeaction");
                    if (extraParams.size() > 0) {
                        String json = extraParams.get(0);
                        JSONObject jo = new JSONObject(json);
                        WebviewNativeAction action = WebviewNativeAction.fromJsonObject(jo);
                        if (action != null)
                            action.runNativeAction(ctx);
                    }
                }


                // The checks from here on are an else-if chain matched on substrings anywhere in
                // the URL, so the first matching flag wins; with appaction present, none of the
                // later flags are checked.
                if (url.contains("appaction=")) {
                    String actionKey = F.getQueryParameterFromUri(uri, "actionkey", null);
                    // support feedback module only for now
                    if (actionKey != null && actionKey.equals("feedback")) {
                        final String specialMode = F.getQueryParameterFromUri(uri, "specialmode", null);
                        // Example: groupid=12 opens feedback for group 12; a missing groupid
                        // defaults to "0" and shows the group picker; groupid=abc parses to -1 and
                        // returns false.
                        String groupIdStr = F.getQueryParameterFromUri(uri, "groupid", "0");
                        int retval = F.parseIntOrDefault(groupIdStr, -1);
                        if (retval < 0)
                            return false;

                        final String feedback_extra = F.getQueryParameterFromUri(uri, "feedback_extra", null);

                        // The selected group from the dialog is used only inside the callback, so
                        // this method returns true before the user picks one.
                        if (retval > 0)
                            F.openWriteFeedbackActivity(ctx, retval, feedback_extra);
                        else
                            UI.showSelectGroupDialog(ctx, 0, null, false, false, specialMode, true, true,
                                    new UI.GroupChangedListener() {
                                        @Override
                                        public void newGroupId(int groupId) {
                                            F.openWriteFeedbackActivity(ctx, groupId, feedback_extra);
                                        }
                                    });

                        return true;
                    }
                } else if (url.contains("usedevicebrowserandfinish=1")) {
                    F.openExternalURLOrPDF(ctx, url);
                    ctx.finish();
                    return true;

                } else if (url.contains("usedevicebrowser=1")) {
                    F.openExternalURLOrPDF(ctx, url);
                    return true;

                } else if (url.contains("devicefinish=1")) {
                    ctx.finish();
                    return true;

                } else if (Settings.webview_native_actions.length() > 0) {
                    try {
                        ArrayList<WebviewNativeAction> list = WebviewNativeAction.fromJsonArray(new JSONArray(Settings.webview_native_actions));
                        if (list.size() > 0) {
                            for (WebviewNativeAction item : list) {
                                if (item.isMatch(url)) {
                                    // run ui
                                    F.log("WebViewNativeAction match! url="+url);
                                    if (item.runNativeAction(ctx))
                                        return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // non http request, hand it to the system via ACTION_VIEW
                F.log("WebViewClient: handled by Android ACTION_VIEW");
                // Any scheme other than http or https, such as mailto or tel, goes to the system;
                // if no app handles it, startActivity throws and the outer catch returns false.
                ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Matches on substrings rather than hosts, so a URL that only mentions one of these domains in
     * its path or query still counts; isLeafHost below compares exact hosts instead.
     */
    public static boolean isLeafDomain (Context ctx, String url) {

        // Scheme prefixes are stripped so the configured URLs match both http and https forms.
        String cloudRemoteUrl = ctx.getString(R.string.appspecific_cloud_url).replace("http://", "").replace("https://", "");
        String cloudRemoteUrl_API = ctx.getString(R.string.appspecific_cloud_api_url).replace("http://", "").replace("https://", "");

        if (url != null &&
                (url.contains("appdomain.example") || url.contains(cloudRemoteUrl) || url.contains(cloudRemoteUrl_API))) {
            return true;
        }
        else return false;
    }

    private static boolean isLeafHost (Context ctx, String url) {
        String host = hostOf(url);
        if (host == null || host.length() == 0)
            return false;
        if (host.equals("appdomain.example") || host.endsWith(".appdomain.example"))
            return true;
        // The configured cloud URLs must match the host exactly; their subdomains are not
        // accepted.
        return host.equals(hostOf(ctx.getString(R.string.appspecific_cloud_url)))
                || host.equals(hostOf(ctx.getString(R.string.appspecific_cloud_api_url)));
    }

    /**
     * Returns the lower-cased host, or null when the input is null or has no parsable host.
     */
    private static String hostOf (String url) {
        if (url == null)
            return null;
        // Bare values such as "cloud.site.org/path" get a scheme added so Uri can find the host,
        // which here becomes "cloud.site.org".
        String u = url.contains("://") ? url : "https://" + url;
        String h = Uri.parse(u).getHost();
        // Locale.ROOT keeps lower-casing independent of the device language, so host comparisons
        // behave the same on every locale.
        return h == null ? null : h.toLowerCase(Locale.ROOT);
    }
}
