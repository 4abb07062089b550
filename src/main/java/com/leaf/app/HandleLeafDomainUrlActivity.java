/*
 * Routes an incoming http or https link by its host. Three listed hosts open in a browser view,
 * and the store host opens a store or product from the path. Other hosts under the listed domain
 * suffixes are posted to the server's store/parse-url.php, which resolves a store and product.
 * Each branch finishes this activity, and only the server branch shows a layout, a loading page
 * while the request runs. The store routes check Settings.enable_stores and finish without opening
 * a store when it is zero.
 */
package com.leaf.app;

import android.net.Uri;
import android.os.Bundle;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.List;

public class HandleLeafDomainUrlActivity extends LeafActivity {
    // ========================================================================================================================
    // MAIN
    // ========================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        String scheme = uri.getScheme();
        final String theurl = getIntent().getDataString();
        // Any other scheme closes the activity at once.
        if (!(scheme.equals("http") || scheme.equals("https"))) {
            finish();
            return;
        }
        String theHost = uri.getHost();
        final List<String> theSegments = uri.getPathSegments();

        if (theHost.equals("www.vendor.example") || theHost.equals("acc.vendor.example") || theHost.equals("cloud.vendor.example")) {
            F.openExternalURLWithChromeOrInternalBrowser(ctx, theurl, true);
            finish();
        }
        else if (theHost.equals("store.vendor.example")) {

            if (Settings.enable_stores == 0) {
                finish();
                return;
            }

            int storeid = 0;
            // Path segments give the ids. /12/34 opens store 12 at product 34, and /12 opens store
            // 12 with product 0. An empty or non-numeric first segment parses to 0 and opens the
            // store list.
            if (theSegments.size() > 0) {
                storeid = LeafUtility.parseIntOrZero(theSegments.get(0));
            }
            int productid = 0;
            if (theSegments.size() > 1) {
                productid = LeafUtility.parseIntOrZero(theSegments.get(1));
            }

            if (storeid > 0) {
                F.openViewStoreActivity(ctx, storeid, productid, false);
            }
            // just open to store page
            else {
                F.openActivity(ctx, StoresActivity.class);
            }
            finish();
            return;
        } else if (theHost.endsWith("store.vendor.example") || theHost.endsWith("vendor.example")) {

            F.log("handle url=" + theurl);
            setContentView(R.layout.layout_linearlayout);
            __setSideMenuAndBackBtn(false, true);
            __setupWindowTitle(R.string.stores);
            __showLoadingIndicator(true);

            // The full link is URL-encoded and posted, and the reply's storeid and productid pick
            // the target.
            API.postAsync(ctx, "store/parse-url.php", "url=" + F.urlEncode(theurl), new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse resp) {
                    if (resp.ok()) {
                        // The store setting is checked again inside the callback, before any store
                        // screen opens.
                        if (Settings.enable_stores == 0) {
                            finish();
                            return;
                        }
                        int storeid = resp.obj.optInt("storeid");
                        int productid = resp.obj.optInt("productid");

                        // A zero storeid in a successful reply opens the store list and shows the
                        // reply's error toast.
                        if (storeid != 0) {
                            F.openViewStoreActivity(ctx, storeid, productid, false);
                        }
                        // just open to store page
                        else {
                            F.openActivity(ctx, StoresActivity.class);
                            resp.toastError(ctx);
                        }
                    } else {
                        // Status -2 opens the link in the browser view, even with stores disabled;
                        // any other failure falls back to the store list with an error toast.
                        if (resp.statusCode(-2)) {
                            F.openExternalURLWithChromeOrInternalBrowser(ctx, theurl, true);

                        }

                        // just open to store page
                        else {
                            if (Settings.enable_stores == 0) {
                                finish();
                                return;
                            }
                            F.openActivity(ctx, StoresActivity.class);
                            resp.toastError(ctx);
                        }
                    }
                    // Reached on every path except the early returns, which finish on their own.
                    finish();
                }
            });

        }
        else {
            // Hosts that match none of the listed names just close.
            finish();
        }

    }

    @Override
    protected void setupPage() {

    }

    // ========================================================================================================================
}
