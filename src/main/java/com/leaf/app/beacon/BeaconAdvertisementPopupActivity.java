/*
 * Shows a store advertisement triggered by a beacon as a full-width dialog over a transparent
 * activity that can appear on the lock screen. onCreate reads the store, product and advertisement
 * details from intent extras. It finishes at once when the store is listed in
 * store_disabled_advertisement, when the photo file is missing, or when storeid is 0; otherwise it
 * defers to __delaySetupPage, and setupPage builds the dialog. Each user step (opening, more info,
 * add to cart, closing) is posted as an action to the advertisement history endpoint, and
 * dismissing the dialog finishes the activity.
 */
package com.leaf.app.beacon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.leaf.app.R;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;

public class BeaconAdvertisementPopupActivity extends LeafActivity {
    /**
     * Missing extras leave these at 0, null or false, and onCreate relies on those defaults in its
     * checks.
     */
    private int storeid;
    private String storename;
    private int productid;
    private String description;
    private String adrequestid;
    private boolean alloworder;
    private int advertisementid;
    private Dialog advertisementDialog;
    private File advertisementPhotoFile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the popup wake the screen and appear over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        storeid = getIntent().getIntExtra("storeid", 0);
        productid = getIntent().getIntExtra("productid", 0);
        description = getIntent().getStringExtra("description");
        storename = getIntent().getStringExtra("storename");
        advertisementid = getIntent().getIntExtra("advertisementid", 0);
        adrequestid = getIntent().getStringExtra("advertisement_requestid");
        alloworder = getIntent().getBooleanExtra("alloworder", false);

        // Any non-empty result means the user has hidden this store's promotions.
        String sql = "SELECT storeid FROM store_disabled_advertisement WHERE storeid = " + storeid;
        String disabledStoreQuery = DB.getInstance(ctx).queryDBFor1Item(sql);
        if(disabledStoreQuery.length() > 0) {
            finish();
            // The return stops onCreate from setting up the page after finish has been called.
            return;
        }
        String advertisementPhotoPath = getIntent().getStringExtra("advertisement_photo");
        if(advertisementPhotoPath != null) {
            advertisementPhotoFile = new File(advertisementPhotoPath);
        }
        if(advertisementPhotoFile == null || !advertisementPhotoFile.exists() || storeid == 0) {
            finish();
        } else {
            __delaySetupPage();
        }
    }

    private void insertAdvertisementHistory(String action) {
        insertAdvertisementHistory(ctx, advertisementid , adrequestid, action);
    }

    /**
     * Static so the history can be posted without an instance; the request is sent asynchronously
     * with a null callback, so its result is not used.
     */
    public static void insertAdvertisementHistory(Context ctx, int advertisementid, String adrequestid, String action) {
        API.postAsync(ctx, "beacon/insert-advertisement-history.php", "adrequestid=" + adrequestid + "&advertisementid=" + advertisementid + "&action=" + action, null);
    }

    @Override
    protected void setupPage() {
        {
            F.log("showing nearby beacons ads");
            // Opening the popup is recorded as "notification_clicked".
            insertAdvertisementHistory("notification_clicked");
            advertisementDialog = new Dialog(ctx);
            advertisementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            advertisementDialog.setCancelable(true);
            advertisementDialog.setContentView(R.layout.dialog_beacon_ads);
            // Back closes the dialog, but a touch outside it does not.
            advertisementDialog.setCanceledOnTouchOutside(false);
            // Every close path ends here, including more info and add to cart, so each of them
            // also records "closed". The field is cleared first so that onDestroy does not dismiss
            // the dialog again.
            advertisementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    advertisementDialog = null;
                    insertAdvertisementHistory("closed");
                    finish();
                }
            });
            LeafUtility.vibrate(ctx, 100);
            CheckBox hideadCB = (CheckBox) advertisementDialog.findViewById(R.id.hideadCB);
            hideadCB.setText(String.format(getString(R.string.hide_all_promotions_from_x), storename));
            hideadCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // REPLACE keeps one row per store and refreshes its date, while unchecking
                        // deletes the row. The change takes effect for later popups through the
                        // check in onCreate.
                        String sql = "REPLACE INTO store_disabled_advertisement (storeid, storename, date) VALUES (" + storeid + ", '" + DB.escapeSql(storename) + "', '" + LeafUtility.getSqlDateTimeString() + "')";
                        DB.getInstance(ctx).executeWithTransaction(sql);
                    } else {
                        String sql = "DELETE FROM store_disabled_advertisement WHERE storeid = '" + storeid + "'";
                        DB.getInstance(ctx).executeWithTransaction(sql);
                    }
                }
            });
            advertisementDialog.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    advertisementDialog.dismiss();
                }
            });
            MyImageView imageView = (MyImageView) advertisementDialog.findViewById(R.id.adsImg);

            // The photo is scaled to the screen size, with a fallback drawable.
            imageView.setupFilePhoto(advertisementPhotoFile.getAbsolutePath(), R.drawable.leaf001, LeafUI.getScreenWidth(ctx), LeafUI.getScreenHeight(ctx));

            advertisementDialog.findViewById(R.id.moreInfoBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertAdvertisementHistory("moreinfo");
                    // More info opens the store with false, while the add-to-cart path opens it
                    // with true.
                    F.openViewStoreActivity(ctx, storeid, productid, false);
                    advertisementDialog.dismiss();
                }
            });

            // The store name comes first, followed by the description on a new line only when it
            // is non-empty.
            String descriptionTxt = storename;
            if (description != null && description.length() > 0) {
                descriptionTxt += "\n" + description;
            }
            TextView desctv = (TextView) advertisementDialog.findViewById(R.id.desctv);
            desctv.setText(descriptionTxt);

            // The cart button is wired only when ordering is allowed and productid is positive;
            // otherwise it is hidden.
            if(alloworder && productid > 0) {
                View addToCartBtn = advertisementDialog.findViewById(R.id.addToCartBtn);
                addToCartBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        insertAdvertisementHistory("addtocart");
                        F.openViewStoreActivity(ctx, storeid, productid, true);
                        advertisementDialog.dismiss();
                    }
                });
            } else {
                advertisementDialog.findViewById(R.id.addToCartBtn).setVisibility(View.GONE);
            }
            advertisementDialog.show();
            LeafUI.makeDialogFullWidth(advertisementDialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here also runs the dismiss listener, which records "closed" for a dialog that
        // was still open.
        if(advertisementDialog != null) {
            advertisementDialog.dismiss();
            advertisementDialog = null;
        }
    }

    /**
     * A newer advertisement replaces the current one: this instance finishes, and the intent is
     * started again so that onCreate reads the new extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        finish();
        startActivity(intent);
    }
}
