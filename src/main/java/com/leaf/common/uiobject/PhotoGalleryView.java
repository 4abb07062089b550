/*
 * Shows a list of photos in a ViewPager inside an inflated or supplied RelativeLayout, which stays
 * hidden until a non-empty list is set. A public setter records where the photos live and then
 * calls _setPhotoUrls. The location can be the cache directory with a prefix, a local folder, or
 * resource ids turned into strings. _setPhotoUrls copies the list, builds or refreshes the
 * fragment adapter and, when there is more than one photo, starts a background task that fetches
 * each photo after the first. The task's first ready report starts auto-advance, a main-looper
 * Handler runnable that moves on only to pages that photoDownloaded marks ready. Page changes
 * update currImgIndex and the bullet text.
 */
package com.leaf.common.uiobject;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;
import com.leaf.common.view.MyActivity;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class PhotoGalleryView {
    private MyActivity ctx;
    public RelativeLayout view;
    /**
     * Applied to the pager height only when positive, and only when the adapter is first created
     * in _setPhotoUrls, so set it before the first list.
     */
    public int customHeightPx = -1;
    public ViewPager awesomePager;
    private ArrayList<String> photoUrls;
    private ArrayList<String> filePaths;
    private String cachePrefix;
    private String folderPath;
    private ImagePagerAdapter mAdapter;
    private int currImgIndex;
    private Handler handler;
    private Runnable switchPhotoRunnable;
    /**
     * One ready flag per photo, reallocated for every new list; index 0 is set directly and the
     * others by the background task.
     */
    private boolean[] photoDownloaded;
    /**
     * Overwritten by startGallery(int); zero or a negative value turns auto-advance off.
     */
    public int switchPhotoDelayMs = 3000;
    public PhotoGalleryView.PhotoGalleryViewOnPhotoClick onPhotoClickListener;
    public ImageView.ScaleType imageScaleType = null;
    public int sampleAdd = -1;

    public PhotoGalleryView(MyActivity ctx, ViewGroup parent){
        this(ctx, parent, -1);
    }

    /**
     * An index of -1 appends the view to parent; any other value inserts it at that child
     * position.
     */
    public PhotoGalleryView(MyActivity ctx, ViewGroup parent, int index){
        this.ctx = ctx;
        view = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.infl_photo_gallery, parent, false);
        view.setVisibility(View.GONE);
        if(index == -1) {
            parent.addView(view);
        }
        else{
            parent.addView(view, index);
        }
    }

    /**
     * If this view comes from xml
     * @param ctx
     * @param view
     */
    public PhotoGalleryView(MyActivity ctx, RelativeLayout view){
        this.ctx = ctx;
        this.view = view;
        // Kept hidden until _setPhotoUrls receives a non-empty list.
        view.setVisibility(View.GONE);
    }

    public interface PhotoGalleryViewOnPhotoClick{
        public void onPhotoClick(int currPhotoIndex, String photoUrl);
    }

    public void setPhotoUrlsToCache(ArrayList<String> photoUrls, String cachePrefix){
        this.cachePrefix = cachePrefix;
        this.folderPath = null;
        _setPhotoUrls(photoUrls);
    }

    public void setPhotoUrlsToLocalFile(ArrayList<String> photoUrls, String folderPath){
        setPhotoUrlsToLocalFile(photoUrls, folderPath, null);
    }

    /**
     * fileNames is optional; the adapter passes the entry for each position, or null when the list
     * is too short.
     */
    public void setPhotoUrlsToLocalFile(ArrayList<String> photoUrls, String folderPath, ArrayList<String> fileNames){
        this.cachePrefix = null;
        this.folderPath = folderPath;
        this.filePaths = fileNames;
        _setPhotoUrls(photoUrls);
    }

    /**
     * Resource ids become decimal strings; the background task recognises them with parseIntOrZero
     * and marks them ready without any download.
     */
    public void setPhotosFromResource(ArrayList<Integer> photoUrls){
        this.cachePrefix = null;
        this.folderPath = null;
        ArrayList<String> urls = new ArrayList<>();
        for(Integer u: photoUrls) urls.add(u.toString());
        _setPhotoUrls(urls);
    }

    @Deprecated
    public void setPhotoUrls(ArrayList<String> photoUrls, String cachePrefix){
        setPhotoUrlsToCache(photoUrls, cachePrefix);
    }

    public void _setPhotoUrls(ArrayList<String> photoUrls){
        if(handler == null) handler = new Handler(Looper.getMainLooper());
        // Pending auto-advance is cancelled before the list and the flag array are replaced.
        stopGallery();
        if(photoUrls == null || photoUrls.size() <= 0) {
            this.photoUrls = null;
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        if(this.photoUrls == null) this.photoUrls = new ArrayList<>();
        else this.photoUrls.clear();
        this.photoUrls.addAll(photoUrls);

        photoDownloaded = new boolean[this.photoUrls.size()];

        // The first call creates the adapter and finds the pager; later calls notify the adapter,
        // whose POSITION_NONE rebuilds every page, and rewind to page 0.
        if(mAdapter == null) {
            mAdapter = new ImagePagerAdapter(ctx.getSupportFragmentManager());

            awesomePager = (ViewPager) view.findViewById(R.id.imgVP);

            if(customHeightPx > 0) awesomePager.getLayoutParams().height = customHeightPx;
            awesomePager.setAdapter(mAdapter);
            awesomePager.setOnPageChangeListener(awesomeOnchange);
        }
        else{
            mAdapter.notifyDataSetChanged();
            awesomePager.setCurrentItem(0);
        }

        currImgIndex = 0;
        updateBulletTv();

        // A single photo gets no download task and no auto-advance, because startGallery also
        // refuses lists with fewer than two photos. Photo 0 is marked ready here because the task
        // starts at index 1.
        if(this.photoUrls.size() > 1){
            photoDownloaded[0] = true;
            // download photo at background
            GalleryDownloadPhotoAsyncTask tvt = new GalleryDownloadPhotoAsyncTask();
            // On API 11 and above the task runs on the thread pool rather than the default serial
            // executor.
            if(Build.VERSION.SDK_INT >= 11) {
                tvt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                tvt.execute();
            }
        }
    }

    public void startGallery(){
        startGallery(switchPhotoDelayMs);
    }

    /**
     * The delay is stored even when the method then returns without scheduling anything.
     */
    public void startGallery(int delayMs){
        switchPhotoDelayMs = delayMs;
        if(photoUrls == null || photoUrls.size() <= 1) return;
        if(switchPhotoDelayMs <= 0) return;

        // The old runnable is removed before it is replaced, so only one advance chain is ever
        // queued.
        if(switchPhotoRunnable != null) handler.removeCallbacks(switchPhotoRunnable);
        switchPhotoRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning without reposting ends the chain once the activity is finished.
                    if(ctx == null || ctx.finished) return;

                    int nextIndex;
                    // The index wraps around: with 3 photos, page 2 is followed by page 0.
                    if(currImgIndex + 1 < photoUrls.size()) nextIndex = currImgIndex + 1;
                    else nextIndex = 0;

                    // If the next photo is not ready yet, the pager stays put and the check
                    // repeats after another delay.
                    if (photoDownloaded[nextIndex]) {
                        currImgIndex = nextIndex;
                        awesomePager.setCurrentItem(currImgIndex, true);
                    }
                    // The runnable reposts itself, looping until stopGallery or _setPhotoUrls
                    // removes it.
                    handler.removeCallbacks(switchPhotoRunnable);
                    handler.postDelayed(switchPhotoRunnable, (long) switchPhotoDelayMs);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        try {
            handler.removeCallbacks(switchPhotoRunnable);
            handler.postDelayed(switchPhotoRunnable, (long) switchPhotoDelayMs);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stopGallery(){
        if(handler != null && switchPhotoRunnable != null){
            handler.removeCallbacks(switchPhotoRunnable);
        }
    }

    /**
     * Reads the outer fields at call time, so pages built after a new list is set use the new
     * source settings.
     */
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            if (photoUrls == null) return 0;
            return photoUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            String filePath = null;
            if(filePaths != null && filePaths.size() > position){
                filePath = filePaths.get(position);
            }
            return GalleryPhotoFragment.newInstance(position
                    , photoUrls.get(position)
                    , cachePrefix
                    , folderPath
                    , filePath
                    , onPhotoClickListener
                    , imageScaleType
                    , sampleAdd);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        // forces all pages to be recreated on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private ViewPager.OnPageChangeListener awesomeOnchange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currImgIndex = position;
            updateBulletTv();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch(state){
                // A manual drag reschedules the timer, so the next automatic move comes a full
                // delay after the user swipes.
                case ViewPager.SCROLL_STATE_DRAGGING : startGallery(switchPhotoDelayMs); break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };

    private class GalleryDownloadPhotoAsyncTask extends AsyncTask<Void, Integer, Void>{
        /**
         * Ensures that only the first ready photo starts the gallery; later progress updates do
         * nothing.
         */
        boolean started = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(photoUrls == null) return null;
                // Loads sequentially from index 1, setting a flag and publishing progress for each
                // photo that becomes available.
                for(int i = 1; i < photoUrls.size(); i++) {
                    String photoUrl = photoUrls.get(i);
                    String fileName = LeafUtility.getFilenameFromPath(photoUrl);
                    File file;
                    // A cache prefix takes precedence over a folder path; the file name comes from
                    // the last path part of the URL.
                    if(cachePrefix != null) {
                        file = new File(ctx.getCacheDir(), cachePrefix+fileName);
                    }
                    else if(folderPath != null){
                        file = new File(folderPath, fileName);
                    }
                    else if(LeafUtility.parseIntOrZero(photoUrl) > 0){
                        photoDownloaded[i] = true;
                        publishProgress(i);
                        continue;
                    }
                    else continue;
                    // An existing file counts as ready without a download; a failed download
                    // leaves the flag false.
                    if(!file.exists()) {
                        boolean success = LeafHttp.downloadFile(photoUrl, file);
                        if(success){
                            photoDownloaded[i] = true;
                            publishProgress(i);
                        }
                    }
                    else{
                        photoDownloaded[i] = true;
                        publishProgress(i);
                    }
                }
            }
            catch(Exception e){
                // An exception ends the loop, and every photo after the failing one stays not
                // ready.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(started) return;
            started = true;

            // Starts auto-advance with the stored switchPhotoDelayMs.
            if(ctx == null) return;
            startGallery();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * The bullet text comes from LeafUI.getBullet with the photo count and the current index; it
     * is hidden when there are fewer than two photos.
     */
    private void updateBulletTv(){
        if(photoUrls != null && photoUrls.size() > 1) {
            view.findViewById(R.id.imgCountTV).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.imgCountTV)).setText(LeafUI.getBullet(photoUrls.size(), currImgIndex));
        }
        else view.findViewById(R.id.imgCountTV).setVisibility(View.GONE);
    }

    /**
     * Detaches the page listener and releases the pager, urls and adapter
     */
    public void destroy(){
        if(awesomePager != null){
            // Removing the listener stops later page events from reaching this object.
            awesomePager.setOnPageChangeListener(null);
            awesomePager = null;
        }
        photoUrls = null;
        mAdapter = null;
    }
}
