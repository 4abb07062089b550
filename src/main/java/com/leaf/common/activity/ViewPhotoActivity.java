/*
 * Shows a list of photos in a swipeable, zoomable pager, built from the URL and cache-path lists
 * passed in the intent. onCreate pairs the two lists by index into items and waits for the pager
 * to be measured before it sets the adapter, because width and height size every decoded bitmap.
 * The adapter loads each page on a background thread, and the result goes back to the UI thread
 * through updatePhoto. Share and save buttons, the page counter and the caption are shown or
 * hidden together by the single-tap listener and updateCurrentNumber. Save and share act on the
 * current item's cache file.
 */
package com.leaf.common.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;
import com.leaf.common.view.MyActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;

/*
 * Shows one or more photos in a swipeable pager.
 *
 * Intent extras:
 * "theurl": photo urls joined into one string (split with LeafUtility.splitStringToArrayList).
 * "cacheFile": cache file paths joined the same way.
 * "caption": optional caption shown with the photos.
 * "initial_photo_index": optional index of the first photo to show.
 * "save_and_share": whether the save and share buttons may be shown (default true).
 */
public class ViewPhotoActivity extends MyActivity {

    /**
     * Counts the updatePhoto calls that found a decoded bitmap and a cache path. Only the first
     * such call, while the count is still 0, reveals the share and save buttons.
     */
    private int photoLoadedCnt = 0;

    /**
     * One entry per pager page, in pager order. Its length is the larger of the two intent lists.
     */
    private ArrayList<ViewPhotoItem> items;

    /**
     * From the "save_and_share" extra. When false, the buttons are never shown and single taps do
     * nothing, so the back button and caption keep whatever visibility they start with.
     */
    private boolean canSaveAndShare = true;

    // one photo shown in the pager
    private class ViewPhotoItem {
        public String photoUrl;
        public String cacheFile;
        /**
         * Set by the loader thread. It stays null if the download or decode fails, or if the item
         * has neither an existing cache file nor a URL.
         */
        public Bitmap bitmap;
        /**
         * True once a load attempt has finished. updatePhoto sets it back to false when no bitmap
         * came out, so the next time the page is created it loads again.
         */
        public boolean done;
        /**
         * Name used for the saved copy, built from the index and epoch seconds. For example, item
         * 2 created at 1700000000 s becomes "download_2_1700000000.jpg".
         */
        public String randomUniqueFileName;
        public String caption;
        /**
         * Guards against starting a second loader thread while one is still running. It is cleared
         * on the UI thread just before the result is applied.
         */
        public boolean loading;

        public ViewPhotoItem() {
            done = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_viewphoto);

        this.canSaveAndShare = getIntent().getBooleanExtra("save_and_share", true);

        viewPager = this.findViewById(R.id.viewPager);

        items = new ArrayList<ViewPhotoItem>();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // check if list is valid
        ArrayList<String> urlList = LeafUtility.splitStringToArrayList(getIntent().getStringExtra("theurl"));
        // The two lists are matched by position, so entry i of each describes the same photo.
        ArrayList<String> cacheFileList = LeafUtility.splitStringToArrayList(getIntent().getStringExtra("cacheFile"));
        if (urlList.size() == 0 && cacheFileList.size() == 0) {
            LeafUtility.log("ViewPhotoActivity no file/url to display. finishing.");
            this.finish();
            return;
        }

        // prepare the items
        for (int i = 0; i < Math.max(urlList.size(), cacheFileList.size()); i++) {
            ViewPhotoItem item = new ViewPhotoItem();
            item.photoUrl = urlList.size() > i ? urlList.get(i) : null;
            item.cacheFile = cacheFileList.size() > i ? cacheFileList.get(i) : null;
            item.randomUniqueFileName = "download_" + i + "_" + ((System.currentTimeMillis() / 1000L)) + ".jpg";

            // caption display
            if (i == 0) {
                // Only the first item gets the caption, and updateCurrentNumber always reads it
                // from item 0, so the same caption shows on every page.
                item.caption = getIntent().getStringExtra("caption");
            }

            items.add(item);
        }

        // wait for viewpager ready
        LeafUI.onSizeReady(this, viewPager, new LeafUI.SizeReadyCallback() {
            @Override
            public void sizeReady(View view) {
                // Width comes from the screen, but height comes from the measured pager. Both are
                // known before the adapter exists, so instantiateItem never decodes with zero
                // sizes.
                width = LeafUI.getScreenWidth(ViewPhotoActivity.this);

                height = view.getHeight();

                viewPager.setAdapter(new CustomPagerAdapter(ViewPhotoActivity.this));

                // The counter is refreshed from onPageScrolled, which fires repeatedly during a
                // swipe. The label therefore changes as soon as getCurrentItem changes, not only
                // once the page settles.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                        updateCurrentNumber();
                    }

                    @Override
                    public void onPageSelected(int i) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                // Page 0 is the pager's default, so setCurrentItem is only called for a different
                // index.
                int initialIndex = getIntent().getIntExtra("initial_photo_index", 0);
                if (initialIndex != 0) {
                    viewPager.setCurrentItem(initialIndex);
                }

                updateCurrentNumber();
            }
        });


        // All controls start hidden. The buttons appear only after a photo with a cache file has
        // loaded, and the counter appears through updateCurrentNumber.
        this.findViewById(R.id.sharebtn).setVisibility(View.GONE);
        this.findViewById(R.id.savebtn).setVisibility(View.GONE);
        // current number display
        this.findViewById(R.id.currentNumTextView).setVisibility(View.GONE);

        this.findViewById(R.id.sharebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a file on disk, so items loaded straight from a URL without a
                // cache path cannot be shared.
                ViewPhotoItem item = items.get(viewPager.getCurrentItem());
                if (item.cacheFile != null && new File(item.cacheFile).exists())
                    LeafUtility.sharePhoto(ViewPhotoActivity.this, item.cacheFile);
            }
        });
        this.findViewById(R.id.savebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LeafUtility.log("save button clicked");

                ViewPhotoItem item = items.get(viewPager.getCurrentItem());
                if (item.cacheFile == null || !new File(item.cacheFile).exists()) {
                    return;
                }

                // On API 29 and above, a MediaStore row is inserted first. Its file path is
                // resolved, and the cached file is copied there. If the path cannot be resolved or
                // the copy fails, the row is deleted so no empty entry is left behind. The error
                // toasts carry " 2" or " 3" to tell these two failures apart.
                if (LeafUtility.apiAtLeast(29)) {
                    LeafUtility.log("use new download method");

                    ContentResolver resolver = ctx.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, LeafUtility.getFilenameFromPath(item.randomUniqueFileName));
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // If a string resource named "appspecific_folder_name" exists, the image goes
                    // into a subfolder of Pictures with that name. Otherwise it goes directly into
                    // Pictures.
                    int fid = LeafUtility.getStringResourceIdByString(ctx, "appspecific_folder_name");
                    if (fid > 0) {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ctx.getString(fid));
                    } else {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    }
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        String destPath = LeafUtility.getFilePathFromContentResolver(ctx, uri);
                        if (destPath != null) {
                            if (LeafUtility.copyFile(new File(item.cacheFile), new File(destPath))) {
                                LeafUtility.toastLong(ViewPhotoActivity.this, getString(R.string.saved) + destPath);

                                // scan new file so that users can find it
                                try {
                                    MediaScannerConnection.scanFile(ViewPhotoActivity.this, new String[]{destPath}, null, null);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }

                            } else {
                                resolver.delete(uri, null, null);
                                LeafUtility.toast(ViewPhotoActivity.this, getString(R.string.error) + " 2");
                            }
                        } else {
                            resolver.delete(uri, null, null);
                            LeafUtility.toast(ViewPhotoActivity.this, getString(R.string.error) + " 3");
                        }
                    } else {
                        LeafUtility.toast(ViewPhotoActivity.this, R.string.error);
                    }
                    
                } else {
                    // older API levels: copy into the public downloads directory
                    LeafUtility.log("use old download method");

                    // The Downloads directory is created when missing, before the copy that writes
                    // into it.
                    File dm = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!dm.exists())
                        dm.mkdirs();

                    File destination = new File(dm, item.randomUniqueFileName);
                    if (LeafUtility.copyFile(new File(item.cacheFile), destination)) {
                        LeafUtility.toastLong(ViewPhotoActivity.this, getString(R.string.saved) + ": " + destination.getAbsolutePath());

                        // scan new file so that users can find it
                        MediaScannerConnection.scanFile(ViewPhotoActivity.this, new String[]{destination.getAbsolutePath()}, null, null);

                    } else {
                        LeafUtility.toast(ViewPhotoActivity.this, R.string.error);
                    }
                }
            }
        });

        this.__setFullScreen(false);

        this.findViewById(R.id.backbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewPhotoActivity.this.finish();
            }
        });

    }

    /**
     * Syncs the counter and the caption with the current page and the current control visibility.
     * With a single item, the counter is disabled as well as hidden. The tap listener checks
     * isEnabled, so it never brings that counter back.
     */
    private void updateCurrentNumber() {
        if (items.size() == 1) {
            findViewById(R.id.currentNumTextView).setVisibility(View.GONE);
            findViewById(R.id.currentNumTextView).setEnabled(false);
        } else {
            // follows the back button so a tap that hid the controls stays in effect
            findViewById(R.id.currentNumTextView).setVisibility(findViewById(R.id.backbtn).getVisibility());
            ((TextView) findViewById(R.id.currentNumTextView)).setText((viewPager.getCurrentItem() + 1) + "/" + (items.size()));
        }

        // The caption is shown only while the back button is visible, so a refresh during a swipe
        // does not undo a tap that hid the controls. An empty caption disables the view so taps
        // keep it hidden.
        if (items.get(0).caption != null && items.get(0).caption.length() > 0) {
            if (findViewById(R.id.backbtn).getVisibility() == View.VISIBLE) this.__show(R.id.captionTV);
            this.__setText(R.id.captionTV, items.get(0).caption);
            findViewById(R.id.captionTV).setEnabled(true);
        } else {
            this.__hide(R.id.captionTV);
            findViewById(R.id.captionTV).setEnabled(false);
        }
    }

    // Single tap toggles the controls
    private ImageViewTouch.OnImageViewTouchSingleTapListener singleTap = new ImageViewTouch.OnImageViewTouchSingleTapListener() {
        @Override
        public void onSingleTapConfirmed() {
            // The share button's visibility stands for the state of all the controls. The counter
            // and caption come back only if updateCurrentNumber left them enabled.
            if (!canSaveAndShare) return;

            if (findViewById(R.id.sharebtn).getVisibility() == View.VISIBLE) {
                findViewById(R.id.backbtn).setVisibility(View.GONE);
                findViewById(R.id.sharebtn).setVisibility(View.GONE);
                findViewById(R.id.savebtn).setVisibility(View.GONE);
                findViewById(R.id.currentNumTextView).setVisibility(View.GONE);
                findViewById(R.id.captionTV).setVisibility(View.GONE);
            } else {
                findViewById(R.id.backbtn).setVisibility(View.VISIBLE);
                findViewById(R.id.sharebtn).setVisibility(View.VISIBLE);
                findViewById(R.id.savebtn).setVisibility(View.VISIBLE);
                if (findViewById(R.id.currentNumTextView).isEnabled()) findViewById(R.id.currentNumTextView).setVisibility(View.VISIBLE);
                if (findViewById(R.id.captionTV).isEnabled()) findViewById(R.id.captionTV).setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Creates one ImageViewTouch per page and tags it with its position string, so updatePhoto can
     * find it again later through the pager.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;

        public CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final ViewPhotoItem item = items.get(position);

            ImageViewTouch theView = new ImageViewTouch(mContext);
            theView.setTag(position + "");

            theView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  // 宽
                    RelativeLayout.LayoutParams.MATCH_PARENT); // 高
            theView.setLayoutParams(params1);

            // The view has to be in the container before updatePhoto runs, because updatePhoto
            // finds it through viewPager.findViewWithTag and returns early when that lookup fails.
            container.addView(theView);
            updatePhoto(position, item);
            return theView;
        }

        /**
         * Applies the item's state to its page view. It runs once when the page is created and
         * again on the UI thread after the loader finishes. If the page was destroyed in between,
         * the lookup returns null and nothing is drawn. The bitmap remains on the item, so the
         * next time the page is created it is shown without loading again.
         */
        private void updatePhoto(final int position, final ViewPhotoItem item) {

            ImageViewTouch theView = (ImageViewTouch) viewPager.findViewWithTag(position + "");
            if (theView == null) return;

            if (item.done) {
                // Tapping to toggle the controls is only wired up after loading, and the loading
                // branch clears it.
                theView.setSingleTapListener(singleTap);
                if (item.bitmap != null)
                    theView.setImageBitmap(item.bitmap);
                else {
                    theView.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.horizontal_3dots_white, width, height));
                    item.done = false;
                }

                // Buttons are hidden only when the page being updated is the current one, so a
                // failed neighbour page does not hide them for the page on screen.
                if (item.bitmap != null && item.cacheFile != null) {
                    if (photoLoadedCnt == 0 && canSaveAndShare) { // set sharebtn visibility here
                        findViewById(R.id.sharebtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.savebtn).setVisibility(View.VISIBLE);
                    }
                    photoLoadedCnt++;
                } else if (position == viewPager.getCurrentItem()) {
                    findViewById(R.id.sharebtn).setVisibility(View.GONE);
                    findViewById(R.id.savebtn).setVisibility(View.GONE);
                }
            } else {

                theView.setSingleTapListener(null);

                // placeholder while the photo loads in the background
                theView.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.horizontal_3dots_white, width, height));
                if (position == viewPager.getCurrentItem()) {
                    findViewById(R.id.sharebtn).setVisibility(View.GONE);
                    findViewById(R.id.savebtn).setVisibility(View.GONE);
                }
                // only one loader per item at a time
                if (item.loading) return;
                item.loading = true;
                // The loader chooses its source in order: an existing cache file, then a download
                // into the cache file, then decoding straight from the URL. The flag is 2 below
                // Honeycomb and 0 otherwise, and it is passed unchanged to both decode helpers.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 2 : 0;

                        if (item.cacheFile != null && new File(item.cacheFile).exists()) {
                            item.bitmap = LeafUI.decodeSampledBitmapFromFile(item.cacheFile, width, height, flag);
                        } else if (item.photoUrl != null && item.photoUrl.length() > 0) {
                            // download to the cache file when one is given
                            if (item.cacheFile != null) {
                                if (LeafHttp.downloadFile(item.photoUrl, new File(item.cacheFile))) {
                                    item.bitmap = LeafUI.decodeSampledBitmapFromFile(item.cacheFile, width, height, flag);
                                } else {
                                    item.bitmap = null;
                                    LeafUtility.toast(ViewPhotoActivity.this, R.string.failedtoconnect);
                                }
                            } else {
                                item.bitmap = LeafUI.decodeSampledBitmapFromUrl(item.photoUrl, width, height, flag);
                            }
                        }

                        // done is set even when the bitmap is null, so updatePhoto takes its
                        // finished branch, shows the placeholder and clears done again so a later
                        // visit retries.
                        item.done = true;

                        // update
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item.loading = false;
                                updatePhoto(position, item);
                            }
                        });
                    }
                }).start();

            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * This is a callback method. The ViewPager component needs this method
         * to compare two page - whether the first page used to create a View
         * for us represents the second page. It needs us simply returns "true"
         * or "false"
         */
        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view itself as the key, so comparing references is
            // enough.
            return v == o;
        }

        /**
         * Here we just define a title of page
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed. The item keeps its bitmap and flags for when the page is
            // created again.
            container.removeView((View) object);
        }
    }

    /**
     * Set once in the size callback. Both are used as the target size for every decoded bitmap and
     * placeholder.
     */
    private int width, height;
    private ViewPager viewPager;


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
