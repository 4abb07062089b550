/*
 * Shows the accounting website full screen in landscape inside a WebView, with a right-side menu
 * for a shortcut, a reload, cookie clearing and, for admins, a page sound trigger. Links that open
 * a new window get a child WebView placed in a holder layout, and back presses unwind that child
 * first, then the main history, then ask before exiting. Downloads from either view go through
 * DownloadManager into the app's external downloads folder, and each chosen filename is kept both
 * in a list and in a map keyed by download id. When the completion broadcast arrives, the receiver
 * matches the id to its filename, checks the file exists and hands its bytes to the system print
 * service. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.leaf.app.iwantto;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own DownloadListener, so the main view and any popup view both send downloads to
 * onDownloadStart.
 */
public class AccountingWebActivity extends LeafActivity implements DownloadListener {

    private WebView webview,childWebView;
    /**
     * Filenames enqueued for download and waiting to be printed; an entry is added in
     * onDownloadStart and removed once a completion broadcast matches it to an existing file.
     */
    private ArrayList<String> filenamesToDownloadPrint;
    /**
     * Maps each DownloadManager enqueue id to the filename chosen for it, so the receiver can tell
     * which download finished; each entry is removed when its broadcast arrives.
     */
    private HashMap<Long, String> downloadIdToFilename = new HashMap<>();
    /**
     * Name built from the last print URL; the next onDownloadStart uses it and resets it to null.
     */
    private String lastDownloadFilename;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity does not lock portrait; landscape is
        // requested below instead.
        dontForcePortrait = true;
        super.onCreate(savedInstanceState);

        this.filenamesToDownloadPrint = new ArrayList<>();

        setContentView(R.layout.layout_webview);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        __setFullScreen(true);
        __setSideMenuAndBackBtn(false, false, true);
        __setupWindowTitle(R.string.leaf_accounting);

        // Registered here and unregistered in onDestroy, so completion broadcasts are only handled
        // while this activity exists.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Empties the downloads folder on start, so files from earlier sessions are gone before
        // new downloads land there.
        LeafUtility.deleteFolderRecursive(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));

        __delaySetupPage();
    }

    @Override
    protected void setupPage() {
        __setupTopImageButton(1,  R.drawable.icon_exit, new OnClickListener() {
            @Override
            public void onClick(View v) {
                promptFinish();
            }
        });

        __setupTopImageButton(2,  R.drawable.extra_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                rightmenu.toggle();
            }
        });

        // The menu is built first, then the items are added, and updateMenu runs once after the
        // last item.
        rightmenu = new RightSideMenu(1,this);
        rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut,new OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT makes the shortcut bring an existing instance forward instead
                // of stacking a new one.
                Intent i = new Intent(ctx,AccountingWebActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                LeafUtility.createShortcut(ctx,i,getString(R.string.leaf_accounting),R.drawable.icon_accounting);
                rightmenu.hide();
            }
        }));

        rightmenu.addItem(new RightSideMenuItem(getString(R.string.refresh), R.drawable.icon_retry,new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing history and cache first means Back cannot return to old pages and
                // cached content is fetched again.
                webview.clearHistory();
                webview.clearCache(true);
                webview.loadUrl("http://acc.company.example/");
                rightmenu.hide();
            }
        }));

        rightmenu.addItem(new RightSideMenuItem(getString(R.string.clear_cookie), R.drawable.icon_retry,new OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_clear_cookie, R.string.clear_cookie, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // From Lollipop on, cookie removal is asynchronous, so the reload waits
                        // for its callback; older versions remove cookies synchronously and reload
                        // at once.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean aBoolean) {
                                    webview.loadUrl("http://acc.company.example/");
                                }
                            });
                        } else {
                            CookieManager.getInstance().removeAllCookie();
                            webview.loadUrl("http://acc.company.example/");
                        }
                    }
                }, null);
                rightmenu.hide();
            }
        }));

        if(F.isAdmin()) {
            rightmenu.addItem(new RightSideMenuItem(getString(R.string.ring), R.drawable.icon_speaker,new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs a function that the loaded page must define; the item is added only
                    // when F.isAdmin() is true.
                    webview.loadUrl("javascript:init_new_order_receive();");
                    rightmenu.hide();
                }
            }));
        }
        rightmenu.updateMenu();

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webview = (WebView) findViewById(R.id.webview);

        // With multiple windows on, links that open a new window reach onCreateWindow below
        // instead of loading in place.
        webview.getSettings().setSupportMultipleWindows(true);
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {



                // Only one popup exists at a time: the holder is emptied before the new child is
                // added, which drops any earlier child.
                LinearLayout childWebViewHolderLL = (LinearLayout) findViewById(R.id.childWebViewHolderLL);
                childWebViewHolderLL.removeAllViews();
                childWebViewHolderLL.setVisibility(View.VISIBLE);


                // Create the new WebView that the popup will contain
                childWebView = new WebView(ctx);

                // Configures the new WebViews settings with those that are required
                childWebView.getSettings().setJavaScriptEnabled(true);
                childWebView.getSettings().setLoadsImagesAutomatically(true);
                // Adds a new chrome client to the WebView to handle popups in the WebView.
                childWebView.setWebChromeClient(new WebChromeClient());
                // Sharing the main client and download listener gives popups the same host check,
                // print-name handling and download path.
                childWebView.setWebViewClient(client);
                childWebView.setDownloadListener(AccountingWebActivity.this);
                childWebView.setVisibility(View.VISIBLE);
                childWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                childWebViewHolderLL.addView(childWebView);

                // Putting the child into the transport and sending the message is what makes
                // WebView load the new window's content into the child.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();


                // The hit test gives the link under the touch; if it is on the company host it is
                // also loaded into the child directly. Returning true reports that a window was
                // created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data != null && isCompanyHost(data)) {
                    childWebView.loadUrl(data);
                }

                return true;
            }
        });
        webview.setDownloadListener(this);
        webview.setWebViewClient(client);
        webview.getSettings().setJavaScriptEnabled(true);

        // Exposed to page scripts as "LeafSound"; only the annotated methods can be called from
        // JavaScript, and each vibrates for 100 ms and plays a sound.
        class JsObject {
            @JavascriptInterface
            public void playReceivedNewOrderSound() {
                LeafUtility.vibrate(ctx,100);
                LeafUtility.playSoundEffect(ctx,R.raw.neworder);
            }

            @JavascriptInterface
            public void playReceivedNewBeaconLogSound() {
                LeafUtility.vibrate(ctx,100);
                LeafUtility.playSoundEffect(ctx,R.raw.newbeaconlog);
            }
        }
        webview.addJavascriptInterface(new JsObject(), "LeafSound");
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.loadUrl("http://acc.company.example/");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen is applied again only when resumeCount exceeds 1, so the first resume relies
        // on the call made in onCreate.
        if(resumeCount > 1){
            __setFullScreen(true);
        }
    }

    @Override
    public void onBackPressed(){
        // When the base behaviors return false, the press stops here.
        if (!__onBackPressedBehaviors()) return;

        // An open popup is handled first: it goes back in its own history, or else it is removed,
        // the holder hidden and the field nulled so later presses reach the main view.
        if (this.childWebView != null) {
            if(this.childWebView.canGoBack()){
                this.childWebView.goBack();
            }else {
                LinearLayout childWebViewHolderLL = (LinearLayout) findViewById(R.id.childWebViewHolderLL);
                childWebViewHolderLL.removeAllViews();
                childWebViewHolderLL.setVisibility(View.GONE);
                this.childWebView = null;
            }

            return;
        }

        if(this.webview.canGoBack()){
            this.webview.goBack();
        }else{
            promptFinish();
        }
    }

    private void promptFinish(){
        LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_exit, R.string.exit, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, null);
    }

    /**
     * Used by both the main view and every popup view.
     */
    private WebViewClient client = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Navigation to any host outside the company domain is blocked: the page becomes a
            // retry button that returns to the start page, and returning true stops the original
            // load.
            if(!isCompanyHost(url)){
                view.loadData("<br /><br /><center><input style='padding:20px;font-weight:bold;font-size:15px' type='button' value='" + getString(R.string.retry) + "' onclick='window.location=\"http://acc.company.example/\";' /></center>", "text/html", "UTF8");
                return true;
            }

            if (url.contains("print") || url.contains("print-download")) {
                lastDownloadFilename = url.replace("http://", "").replace("https://", "");
                lastDownloadFilename = lastDownloadFilename.substring(lastDownloadFilename.indexOf("/")+1);
                lastDownloadFilename = lastDownloadFilename.replaceAll("[^A-Za-z0-9.]","-");
            }

            // Returning false lets the WebView load the allowed URL itself.
            return false;
        }
    };

    /**
     * True only for the exact domain or one of its subdomains, compared in lowercase with a fixed
     * locale so letter case does not matter. "xcompany.example" fails because a subdomain needs
     * the leading dot. A URL with no host returns false.
     */
    private static boolean isCompanyHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("company.example") || host.endsWith(".company.example");
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        LeafUtility.toast(ctx, R.string.pleasewait);
        // The extension is the text after the last dot of the guessed name, or the whole name if
        // there is no dot. For example, "report.pdf" gives "pdf", so a pending print name
        // "print-inv-id-7" becomes "print-inv-id-7.pdf"; with no pending name the guessed name is
        // used as it is.
        String guessedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        String[] arr = guessedFilename.split("\\.");
        String extension = arr[arr.length-1];
        lastDownloadFilename = lastDownloadFilename != null ? lastDownloadFilename + "." + extension : guessedFilename;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        if(F.api11above())
            request.setVisibleInDownloadsUi(false);

        // Copied and then cleared, so a print name applies to this one download only.
        final String filename = lastDownloadFilename;
        lastDownloadFilename = null;

        this.filenamesToDownloadPrint.add(filename);

        // For company hosts, the WebView's cookies for the start page are attached, so the
        // download request carries the same login session as the page.
        if (isCompanyHost(url))
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie("http://acc.company.example/"));
        request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, filename);
        // Wi-Fi or mobile data are allowed, but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is the key that the completion receiver looks up.
        downloadIdToFilename.put(manager.enqueue(request), filename);

        // Steps back once through onBackPressed whenever a popup is open or the main view has
        // history, so the view that started the download is closed or moved back a page.
        if (this.childWebView != null || this.webview.canGoBack())
            onBackPressed();
    }

    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(AccountingWebActivity.this.filenamesToDownloadPrint == null) return;

            int foundIndex = -1;
            File file = null;
            // The id is removed from the map whether or not it matches. An id not in the map gives
            // null, and since no listed name equals null, nothing is printed.
            String completed = downloadIdToFilename.remove(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L));
            for(int i=0;i<AccountingWebActivity.this.filenamesToDownloadPrint.size();i++){
                file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),AccountingWebActivity.this.filenamesToDownloadPrint.get(i));
                // The file must also exist on disk. A finished download that left no file is not
                // printed, and its name stays in the list.
                if(AccountingWebActivity.this.filenamesToDownloadPrint.get(i).equals(completed) && file.exists()){
                    foundIndex = i;
                    break;
                }
            }

            if(foundIndex >= 0) {
                AccountingWebActivity.this.filenamesToDownloadPrint.remove(foundIndex);
                F.log(file.getAbsolutePath() + " download complete");
                printFile(file);
            }
        }
    };

    /**
     * Copies the file's bytes unchanged to the print framework, so the print service must
     * understand the downloaded format itself.
     */
    private void printFile(final File file){
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        printManager.print(getString(R.string.app_name) + " Document", new PrintDocumentAdapter()
        {
            @Override
            public void onWrite(PageRange[] pageRanges,
                                ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback)
            {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = new FileInputStream(file);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    // Copies in 1 KB chunks until read stops returning bytes.
                    byte[] buf = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = input.read(buf)) > 0)
                    {
                        output.write(buf, 0, bytesRead);
                    }

                    // Reports all pages at once, because the file is passed whole and not split by
                    // the requested ranges.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (FileNotFoundException ee) {
                    callback.onWriteFailed(ee.getMessage());
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    try {
                        input.close();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata)
            {
                // A cancelled layout request is reported back instead of being finished.
                if (cancellationSignal.isCanceled())
                {
                    callback.onLayoutCancelled();
                    return;
                }

                // No page count is given, and passing true tells the framework the layout changed,
                // so it calls onWrite again.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("Name of file").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
        }, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver is dropped with the activity.
        unregisterReceiver(onComplete);
    }
}
