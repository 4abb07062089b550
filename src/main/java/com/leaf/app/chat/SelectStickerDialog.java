/*
 * Shows a sticker picker dialog with a row of set tabs built from the local sticker_set and
 * sticker tables and a grid of stickers for the selected set. show() sizes the window, builds the
 * tabs through buildUI, and on the first open per chatHelper also calls refreshStickerAPI, which
 * syncs both tables with the server and then rebuilds the tabs. Clicking a tab runs
 * loadStickerSet, which fills the grid and sets currentSetMd5. The first tap on a sticker only
 * highlights it and a second tap on the same sticker sends it through chatHelper. The last opened
 * set is kept in shared preferences so it opens again next time.
 */
package com.leaf.app.chat;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafDialog;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.GifMovieView;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectStickerDialog extends LeafDialog {
    /**
     * Preference key holding the md5 of the last opened set, read by buildUI to choose which tab
     * to open.
     */
    private static final String PREF_LAST_STICKER_SET = "last_sticker_set_md5";
    private BaseChatActivity ctx;

    /**
     * Size in px of each set tab icon; half of it is used when decoding placeholder icons.
     */
    private int dp50;
    private int dpPadding;
    /**
     * Starts at 110dp and is replaced by the measured cell width the first time buildUI computes
     * itemsPerRow.
     */
    private int stickerWidth; // px
    /**
     * Md5 of the set whose stickers fill the grid, or empty when none is shown; it is also passed
     * with each sent sticker.
     */
    private String currentSetMd5 = "";
    /**
     * Joined set ids the tabs were last built from, so buildUI can skip rebuilding when the table
     * is unchanged.
     */
    private String loadedSetIds = "";

    /**
     * Stays 0 until the first buildUI measures the window, so the grid layout depends on buildUI
     * running before any tab click.
     */
    private int itemsPerRow;

    public SelectStickerDialog(BaseChatActivity context) {
        super(context);
        this.ctx = context;
        dp50 = LeafUI.convertDpToPx(ctx, 50);
        dpPadding = LeafUI.convertDpToPx(ctx, 8);
        stickerWidth = LeafUI.convertDpToPx(ctx, 110);

        // set style
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog; it closes by sending a sticker or through
        // the dismiss calls in buildUI and the send path.
        this.setCanceledOnTouchOutside(false);

        // set the layout
        this.setContentView(R.layout.layout_sticker);
    }

    @Override
    public void show() {
        // super.show() runs first so the window exists before it is resized and its width read by
        // buildUI.
        super.show();
        int padding = LeafUI.convertDpToPx(ctx, 20);
        // Height argument is 35% of the screen height halved, e.g. 2000px gives 350.
        int height = (int)(LeafUI.getScreenHeight(ctx) * 0.35 / 2);
        LeafUI.makeDialogFullWidthHeight(ctx, this, padding, height);

        buildUI(true);

        if (!ctx.chatHelper.refreshedStickerAPI) {
            refreshStickerAPI();
        }
    }

    /**
     * forceRegen clears all tabs, the grid and the cached state before rebuilding; without it the
     * tabs are rebuilt only when the set ids changed, and the dialog closes if no set ends up
     * open.
     */
    private void buildUI(boolean forceRegen) {
        SharedPreferences prefs = F.getDefaultSharedPreferences(ctx);
        String prefMd5 = prefs.getString(PREF_LAST_STICKER_SET, "");

        if (itemsPerRow == 0) {
            float width = getWindow().getAttributes().width;
            // Fits as many cells of stickerWidth plus padding on both sides as round to the window
            // width, e.g. 1080px with 330px stickers and 24px padding gives 1080/378 = 2.86,
            // rounded to 3.
            itemsPerRow = Math.round(width / (stickerWidth + dpPadding + dpPadding));
            float padding = (width / itemsPerRow) - dpPadding - dpPadding;
            // Stretches each sticker so the row fills the width, e.g. 1080/3 - 48 = 312px.
            stickerWidth = Math.round(padding);
        }

        LinearLayout setLL = findViewById(R.id.setLL);
        MyImageView focusItem = null;
        MyImageView firstItem = null;

        if (forceRegen) {
            // Clearing both values makes the tab check below rebuild and lets the first tab click
            // reload even the same set.
            currentSetMd5 = "";
            loadedSetIds = "";
            setLL.removeAllViews();
            LinearLayout stickerLL = findViewById(R.id.stickerLL);
            stickerLL.removeAllViews();

        }
        
        DB db = DB.getInstance(ctx);
        boolean atLeistOne = false;
        try {
            db.beginTransaction(false);

            // get the sticker sets from client
            Cursor cursor = db.rawQuery("SELECT * FROM sticker_set");
            // With no sets, loadedSetIds stays as it was and no tab is added, so the progress bar
            // is shown below.
            if (cursor.getCount() > 0) {
                List<String> setIds = new ArrayList<String>();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Ids are turned into strings so their joined form can be compared with
                    // loadedSetIds.
                    setIds.add(cursor.getInt(cursor.getColumnIndex("sticker_setid")) + "");
                    cursor.moveToNext();
                }

                // Same set ids as last time means the tabs are current; the early return leaves
                // the open set untouched, and the finally block still ends the transaction.
                if (loadedSetIds != null && LeafUtility.joinList(setIds).equals(loadedSetIds)) {
                    // no need to regen the tabs, setids still the same
                    cursor.close();
                    return;
                }

                // Needed when forceRegen is false, otherwise new tabs would be appended after the
                // old ones.
                setLL.removeAllViews(); // remove old stickers set order
                loadedSetIds = LeafUtility.joinList(setIds);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int setid = cursor.getInt(cursor.getColumnIndex("sticker_setid"));
                    String setmd5 = cursor.getString(cursor.getColumnIndex("md5")); // sticker set foldername

                    Cursor cursorSticker = db.rawQuery("SELECT * FROM sticker WHERE sticker_setid = " + setid);
                    // Sets without any sticker rows get no tab.
                    if (cursorSticker.getCount() > 0) {
                        // Remote address of a sticker in this set; the file name is appended for
                        // each sticker.
                        String baseURL = ctx.getString(R.string.appspecific_cloud_api_url) + "sticker/get-sticker.php?userid=" + Settings.userid + "&sessionid=" + Settings.sessionid + "&set=" + setmd5 + "&sticker=";
                        File localImageFolder = new File(F.STICKER_FOLDER_PATH + setmd5 + "/");

                        // find out the local filename of the bitmap to show, the first bitmap
                        cursorSticker.moveToFirst();
                        // Only the first sticker row is read, and its image becomes the tab icon.
                        String filename = cursorSticker.getString(cursorSticker.getColumnIndex("filename")); // sticker file

                        // only need to show 1 left set option
                        MyImageView iv = new MyImageView(ctx);

                        File localBitmap = new File(localImageFolder, filename);
                        // A missing local file gets the white sticker icon until an image is set
                        // up.
                        if (!localBitmap.exists()) {
                            iv.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.icon_sticker_white, dp50/2, dp50/2));
                        }
                        iv.setupUrlPhoto_LocalOnly(baseURL + filename, R.drawable.icon_sticker_white, localBitmap, dp50, dp50);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp50, dp50);
                        iv.setLayoutParams(lp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        iv.setAdjustViewBounds(true);
                        iv.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
                        // The tag lets loadStickerSet find every tab and clear its highlight.
                        iv.setTag("tabtitle"); // to get all tabs and remove background color
                        setLL.addView(iv);

                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadStickerSet(v, setmd5);
                            }
                        });

                        if (firstItem == null) {
                            firstItem = iv;
                        }

                        // Only the first tab matching the stored md5 is chosen; an empty stored
                        // value never matches.
                        if (focusItem == null && prefMd5.length() > 0 && prefMd5.equals(setmd5)) {
                            focusItem = iv;
                        }

                        atLeistOne = true;
                    }
                    cursorSticker.close();

                    cursor.moveToNext();
                }
            }
            cursor.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // No tab was built, so the spinner stays visible while the refresh may still bring sets.
        if (!atLeistOne) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        if (focusItem != null) {
            // open panel with the one that user last open
        } else if (firstItem != null) {
            // open the first one
            focusItem = firstItem;
        }

        if (focusItem != null) {
            // Clicking the tab runs loadStickerSet, which fills the grid and sets currentSetMd5.
            focusItem.performClick();
        }

        // After a non-forced rebuild, an empty currentSetMd5 means no set could be opened, so the
        // dialog closes.
        if (!forceRegen && currentSetMd5.length() == 0) {
            // no set could be opened, quit the page
            dismiss();
        }
    }

    /**
     * Fills the grid with the stickers of the set with this md5 and highlights the clicked tab;
     * stickers are placed row by row in the order the query returns them.
     */
    private void loadStickerSet(final View view, final String setMd5) {
        // Re-clicking the open tab does nothing, which also keeps its scroll position.
        if (setMd5.equals(currentSetMd5)) {
            // skip, no need reload again
            return;
        }

        // remember last opened set
        SharedPreferences prefs = F.getDefaultSharedPreferences(ctx);
        prefs.edit().putString(PREF_LAST_STICKER_SET, setMd5).apply();

        LinearLayout lv = findViewById(R.id.setLL);
        // remove existing items
        ArrayList<View> viewArr = LeafUI.getViewsByTag(lv, "tabtitle");
        if (viewArr.size() > 0) {
            for (View vItem : viewArr) {
                // remove focus from non focus items
                vItem.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The clicked tab becomes the only highlighted one after all tagged tabs are cleared
        // above.
        view.setBackgroundColor(Color.WHITE);

        LinearLayout stickerLL = findViewById(R.id.stickerLL);
        stickerLL.removeAllViews();

        MyScrollView scrollView = findViewById(R.id.SV);
        scrollView.setHideNonVisibleImages(true);
        scrollView.scrollToTop();

        DB db = DB.getInstance(ctx);
        try {
            db.beginTransaction(false);

            // get stickers
            Cursor cursorSticker = db.rawQuery("SELECT s.* FROM sticker s, sticker_set st WHERE s.sticker_setid = st.sticker_setid AND st.md5 = '" + DB.escapeSql(setMd5) + "'");

            // An empty set leaves currentSetMd5 unchanged and the grid empty.
            if (cursorSticker.getCount() > 0) {
                currentSetMd5 = setMd5;

                // Float division so ceil rounds a partial row up, e.g. 7 stickers with 3 per row
                // give 3 rows.
                int rows = (int)Math.ceil((float)cursorSticker.getCount() / itemsPerRow);
                for (int k=0; k<rows; k++) {
                    LinearLayout ll = new LinearLayout(ctx);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    stickerLL.addView(ll);
                }

                String baseURL = ctx.getString(R.string.appspecific_cloud_api_url) + "sticker/get-sticker.php?userid=" + Settings.userid + "&sessionid=" + Settings.sessionid + "&set=" + currentSetMd5 + "&sticker=";

                int index = 0;
                int rowNum = 0;
                File localImageFolder = new File(F.STICKER_FOLDER_PATH + currentSetMd5 + "/");

                cursorSticker.moveToFirst();
                while (!cursorSticker.isAfterLast()) {
                    String filename = cursorSticker.getString(cursorSticker.getColumnIndex("filename")); // sticker filename

                    // getChildAt returns null past the last row, and such stickers are skipped.
                    LinearLayout llItem = (LinearLayout) stickerLL.getChildAt(rowNum);

                    if (llItem != null) {
                        MyImageView iv;

                        File localBitmap = new File(localImageFolder, filename);
                        // Final copy so the click listeners can capture the file.
                        final File file = localBitmap;

                        // Names ending in .gif are shown as animated views; all others go to an
                        // image view.
                        if (filename.endsWith(".gif")) {
                            // show gif
                            GifMovieView myGifView = new GifMovieView(ctx);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(stickerWidth, stickerWidth);
                            myGifView.setLayoutParams(lp);
                            myGifView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
                            myGifView.setMovieFile(ctx, file, baseURL + filename);
                            myGifView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stickerOnCick(v, file);
                                }
                            });
                            llItem.addView(myGifView);

                        } else {
                            // show static image
                            iv = new MyImageView(ctx);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(stickerWidth, stickerWidth);
                            iv.setLayoutParams(lp);
                            iv.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
                            // The image view is given the scroll view that was set to hide
                            // non-visible images above.
                            iv.checkScrollViewPositionBeforeFirstRegen(scrollView);

                            if (!localBitmap.exists()) {
                                iv.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(ctx.getResources(), R.drawable.icon_sticker_grey, dp50/2, dp50/2));
                            }
                            iv.setupUrlPhoto_LocalOnly(baseURL + filename, R.drawable.icon_sticker_grey, localBitmap, stickerWidth, stickerWidth);
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iv.setAdjustViewBounds(true);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stickerOnCick(v, file);
                                }
                            });
                            llItem.addView(iv);
                        }

                        index++;
                        // After itemsPerRow stickers the next row starts, e.g. with 3 per row the
                        // 4th sticker goes to row 1.
                        if (index >= itemsPerRow) {
                            rowNum++;
                            index = 0;
                        }
                    }

                    cursorSticker.moveToNext();
                }
            }
            cursorSticker.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Two-tap send: the first tap marks the sticker with tag "1" and an orange background, and a
     * tap on an already tagged sticker sends it.
     */
    private void stickerOnCick(View view, File file) {
        // Stickers with no local file can't be selected or sent.
        if (file == null || !file.exists()) {
            return;
        }

        LinearLayout stickerLL = findViewById(R.id.stickerLL);
        if (view.getTag() == null) {
            // show sticker only here, click again to send
            ArrayList<View> items = LeafUI.getViewsByTag(stickerLL, "1");
            // Clears the mark from any other selected sticker so only one is tagged at a time.
            if (items.size() > 0) {
                for (View item : items) {
                    item.setBackgroundColor(Color.TRANSPARENT);
                    item.setTag(null);
                }
            }

            view.setBackgroundColor(ctx.getResources().getColor(R.color.leaforange));
            view.setTag("1");
        } else {
            // send sticker out here
            ctx.chatHelper.sendStickerChat(file.getName(), currentSetMd5);
            dismiss();
        }
    }

    /**
     * Syncs the local sticker tables with the server list, removes sets the server no longer
     * returns along with their folders, then rebuilds the tabs.
     */
    private void refreshStickerAPI() {
        API.postAsync(ctx, "sticker/refresh-stickers.php", null, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null) {
                    return;
                }
                // The spinner is hidden whether or not the request succeeded.
                findViewById(R.id.progressBar).setVisibility(View.GONE); // hide the progress bar
                boolean rebuild = false;

                if (response.ok()) {
                    // Set before parsing, so a parse failure below does not cause a second refresh
                    // on the next show.
                    ctx.chatHelper.refreshedStickerAPI = true;

                    DB db = DB.getInstance(ctx);
                    try {
                        db.beginTransaction();

                        JSONObject obj = response.obj;
                        List<String> setIdStrList = new ArrayList<String>();
                        JSONArray setArr = obj.getJSONArray("set");
                        for (int i=0; i<setArr.length(); i++) {
                            JSONObject item = setArr.getJSONObject(i);

                            // insert/replace current setid
                            setIdStrList.add(item.getInt("setid") + "");
                            // REPLACE updates the name, md5, desc and group of an existing set id.
                            db.execute("INSERT OR REPLACE INTO sticker_set (sticker_setid, md5, name, desc, groupid) VALUES (" + item.getInt("setid") + ", '" + DB.escapeSql(item.getString("md5")) + "', '" + DB.escapeSql(item.getString("name")) + "', '" + DB.escapeSql(item.getString("desc")) + "', " + item.getInt("groupid") + ")");
                        }

                        // update/insert stickers
                        JSONArray stickerArr = obj.getJSONArray("sticker");
                        for (int i=0; i<stickerArr.length(); i++) {
                            JSONObject item = stickerArr.getJSONObject(i);
                            // IGNORE keeps an existing row with the same stickerid unchanged, so
                            // only new stickers are added.
                            db.execute("INSERT OR IGNORE INTO sticker (stickerid, sticker_setid, filename, ord) VALUES (" + item.getInt("stickerid") + ", " + item.getInt("setid") + ", '" + DB.escapeSql(item.getString("filename")) + "', " + item.getInt("ord") + ")");
                        }


                        // An empty set list from the server empties both tables; a rebuild is
                        // needed only if a set was open.
                        if (setIdStrList.size() == 0) {
                            // remove all sets and stickers
                            db.execute("DELETE FROM sticker_set");
                            db.execute("DELETE FROM sticker");
                            rebuild = currentSetMd5.length() > 0;
                        } else {

                            // check deleted setids
                            Cursor cursor = db.rawQuery("SELECT * FROM sticker_set WHERE NOT sticker_setid IN (" + LeafUtility.joinList(setIdStrList) + ")");

                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();

                                while (!cursor.isAfterLast()) {
                                    // The open set was deleted, so the grid must be rebuilt.
                                    if (currentSetMd5.equals(cursor.getString(cursor.getColumnIndex("md5")))) {
                                        rebuild = true;
                                    }

                                    int setid = cursor.getInt(cursor.getColumnIndex("sticker_setid"));
                                    db.execute("DELETE FROM sticker_set WHERE sticker_setid = " + setid);

                                    // remove stickers of this set
                                    db.execute("DELETE FROM sticker WHERE sticker_setid = " + setid);

                                    // clean up the folder
                                    String md5 = cursor.getString(cursor.getColumnIndex("md5"));
                                    // Removes the set's downloaded sticker files.
                                    LeafUtility.deleteFolderRecursive(new File(F.STICKER_FOLDER_PATH + md5 + "/"));

                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                        }

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        LeafUtility.toast(ctx, R.string.invalidrequest);
                        e.printStackTrace();
                    } finally {
                        db.endTransaction();
                    }

                    if (rebuild) {
                        // Runs after the transaction ends so buildUI reads the updated tables; the
                        // block below runs buildUI again.
                        buildUI(false);
                    }

                } else {
                    response.toastError(ctx);
                }

                // update ui after sticker sets changed
                if (rebuild) {
                    // clear all stickers, auto select last one
                    buildUI(true);
                } else {
                    // just add new stickers if any
                    buildUI(false);
                }
            }
        });
    }
}
