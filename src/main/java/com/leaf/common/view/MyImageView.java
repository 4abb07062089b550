/*
 * Loads a bitmap into this ImageView and scales it to the view's size. The source can be an app
 * resource, a file path or a URL. A setup call stores the source and target size in public fields,
 * increments setupCount and usually calls regenerate. regenerate applies the visibility checks,
 * sets isShowingImage, and then _regenerate chooses a loader by sourceType. Loaders decode on
 * shared single-thread executors and hand the bitmap back through the overridden post, which holds
 * runnables while the view is detached. loadedAction then applies the click, hide and color-filter
 * options, and recycle releases the bitmap again.
 */
package com.leaf.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyImageView extends ImageView {
    // shared executor for resources, files and urls with an existing local file
    protected final static ExecutorService tpe = Executors.newSingleThreadExecutor();
    // separate executor for url downloads
    protected final static ExecutorService tpe_url = Executors.newSingleThreadExecutor();
    /**
     * Holds runnables posted while the view is detached. This list and attached are only read or
     * written while synchronized on postQueue, so attach, detach and post from a worker thread
     * cannot interleave.
     */
    private List<Runnable> postQueue = new ArrayList<Runnable>();
    private boolean attached;

    /**
     * Blend mode used with filterColor when loadedAction builds the PorterDuffColorFilter.
     */
    public PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_ATOP;

    /**
     * Target decode size in pixels, taken from getWidth()/getHeight() once the view has been laid
     * out, or passed in by the caller.
     */
    public int widthPx;
    public int heightPx;

    // resource id, file path, or full url, depending on sourceType
    public String sourceType;
    /**
     * For RESOURCE this holds the id as a decimal string, which _regenerate reads back with
     * Integer.parseInt.
     */
    public String sourceContent;
    /**
     * Stored as a string and parsed with Integer.parseInt for FILE and URL loads. Only the file
     * loader shows it itself, and only when the id is above 0 and decoding returned null.
     */
    public String sourceDefaultResId;
    /**
     * When non-empty, the URL is cached in ctx.getCacheDir() under this prefix followed by the
     * URL's filename.
     */
    public String sourceCachePrefix;
    /**
     * Set to "" when no local file was given.
     */
    public String sourceLocalFilePath;
    /**
     * Incremented by every setup call. The file and URL loaders drop their result if this count
     * changes while they decode.
     */
    public int setupCount = 0;

    /**
     * Set by every setup call, and required by regenerateIfNeeded and regenerateOnResume, so
     * neither one loads before a source exists.
     */
    public boolean canRegenerate = false;
    /**
     * Set by regenerate before decoding starts, so it is also true while a load is still in
     * flight. recycle and every setup call clear it.
     */
    public boolean isShowingImage = false;
    /**
     * When false, a resource decodes on the calling thread. A URL also decodes inline when a
     * cached or local copy already exists. File loads always go to tpe.
     */
    public boolean runAsync = true;
    /**
     * regenerate turns runAsync on for one dispatch, and _regenerate then sets both flags to
     * false, so later loads run inline.
     */
    public boolean runAsyncOnce = false;
    /**
     * Non-zero means this color is painted as the background after recycle clears the image.
     */
    public int backgroundColor = 0;
    /**
     * Extra sampling passed to every decode call. Larger values give a smaller, coarser bitmap.
     */
    public int sampleAdd = 0;
    /**
     * When true, a failure while setting the bitmap raises sampleAdd and tries again, as traced in
     * autoIncreaseSampleAddAndRegenerate.
     */
    public boolean autoIncreaseSamplingOnError = false;
    /**
     * Zero means no filter, so a fully transparent filter color cannot be used.
     */
    public int filterColor = 0;
    /**
     * One-shot flag: the next measure with a bitmap present sizes the view to the full given width
     * and the bitmap's aspect ratio.
     */
    public boolean isFullWidthFloatHeightMode = false;
    /**
     * Set by a pause-triggered recycle and read by regenerateOnResume.
     */
    public boolean regenOnResume = false;
    /**
     * When true, a pause-triggered recycle swaps in a heavily sampled copy instead of clearing the
     * image.
     */
    public boolean blurOnPause = false;

    /**
     * When set, regenerate waits until the view has a screen position and only loads while this
     * scroll view reports it in range. It is cleared once a load starts.
     */
    public MyScrollView containingScrollView;
    /**
     * regenerate skips loading while this view is not VISIBLE. The field is never cleared, so the
     * check applies to every load.
     */
    public View containerToCheckVisibilityBeforeDisplaying;
    /**
     * Set to GONE by loadedAction after the first successful load, then cleared.
     */
    public View viewToHideAfterDone;
    public boolean setClickableOnLoad = false;

    protected Context ctx;

    public MyImageView(Context ctx){
        super(ctx);
        this.ctx = ctx;
    }
    public MyImageView(Context ctx, AttributeSet attrs){
        super(ctx,attrs);
        this.ctx = ctx;
        parseAttrs(attrs);
    }
    public MyImageView(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        this.ctx = ctx;
        parseAttrs(attrs);
    }

    /**
     * Reads the res-auto attributes colorfilter, src and regen. colorfilter may be a color
     * resource reference, which is checked first, or a color string for Color.parseColor, which
     * throws on a malformed value.
     */
    private void parseAttrs(AttributeSet attrs){
        int colorfilterRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto","colorfilter", 0);
        String colorfilter = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "colorfilter");
        int srcRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto","src", 0);
        boolean regen = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "regen", true);

        if(colorfilterRes > 0){
            filterColor = getResources().getColor(colorfilterRes);
        }else if(colorfilter != null){
            filterColor = Color.parseColor(colorfilter);
        }

        if(srcRes > 0){
            // getWidth() is 0 before layout, so during inflation this normally defers through
            // LeafUI.onSizeReady. regen, which defaults to true, decides whether the load starts
            // then or waits for a later regenerate.
            setupResourcePhoto(srcRes, regen);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marks the view attached and hands every queued runnable to View.post in the order it was
        // queued, emptying the queue under the same lock that post uses.
        synchronized (postQueue) {
            attached = true;
            for (Iterator<Runnable> iterator = postQueue.iterator(); iterator.hasNext();) {
                Runnable r = iterator.next();
                super.post(r);
                iterator.remove();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super runs, so anything posted from here on is queued rather than passed
        // to the detaching view.
        synchronized (postQueue) {
            attached = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        // Height is ceil(width / bitmapWidth * bitmapHeight). For example, width 1080 with a
        // 540x300 bitmap gives 2 * 300 = 600. If the drawable is not a BitmapDrawable the cast
        // fails and is caught, and normal measuring runs.
        if(isFullWidthFloatHeightMode){
            Bitmap b = null;
            try{
                b = ((BitmapDrawable) getDrawable()).getBitmap();
            } catch (Exception e) {}
            if(b != null){
                int width = View.MeasureSpec.getSize(measureSpecWidth);
                int height = (int) Math.ceil(((float) width / (float) b.getWidth()) * (float) b.getHeight());
                setMeasuredDimension(width, height);
                // Written into the layout params as well, so the size holds after the flag is
                // cleared.
                getLayoutParams().height = height;
                getLayoutParams().width = width;
                isFullWidthFloatHeightMode = false;
                return;
            }
        }
        super.onMeasure(measureSpecWidth, measureSpecHeight);
    }

    @SuppressWarnings("NewApi")
    @Override
    public void setImageAlpha(int alpha) {
        // Below API 16 (JELLY_BEAN) this falls back to ImageView.setAlpha(int), which is the older
        // equivalent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            super.setImageAlpha(alpha);
        } else {
            setAlpha(alpha);
        }
    }

    /**
     * Post runnable immediately if attached to window, otherwise queue up the runnable until attached to window
     *
     * @see android.view.View#post(java.lang.Runnable)
     */
    @Override
    public boolean post(Runnable action) {
        synchronized (postQueue) {
            // Background loaders call this from worker threads. While detached it queues the
            // runnable and reports true, and onAttachedToWindow later posts it.
            if (attached) {
                return super.post(action);
            } else {
                postQueue.add(action);
                return true;
            }
        }
    }

    public void setupResourcePhoto(final int resId) {
        setupResourcePhoto(resId, true);
    }
    /**
     * With no width yet, this registers a size-ready callback that repeats the same call, which
     * checks the width again. The file and URL setups defer the same way.
     */
    public void setupResourcePhoto(final int resId, boolean createnow) {
        int imgdpWidth = getWidth();
        int imgdpHeight = getHeight();

        if (imgdpWidth == 0) {
            // too early, not yet rendered. call later
            LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback() {
                @Override
                public void sizeReady(View v) {
                    setupResourcePhoto(resId, createnow);
                }
            });
        } else {
            setupResourcePhoto(resId, imgdpWidth, imgdpHeight, createnow);
        }
    }
    public void setupResourcePhoto(int resId, int imgdpWidth, int imgdpHeight) {
        setupResourcePhoto(resId, imgdpWidth, imgdpHeight, true);
    }
    public void setupResourcePhoto(int resId, int imgdpWidth, int imgdpHeight, boolean createnow) {
        // Incrementing setupCount makes any load still running for an older source drop its
        // result. Clearing isShowingImage lets regenerate run again even if an image is shown.
        setupCount++;
        isShowingImage = false;
        canRegenerate = true;
        sourceType = SourceType.RESOURCE;
        sourceContent = resId+"";
        widthPx = imgdpWidth;
        heightPx = imgdpHeight;
        // With createnow false only the source is stored, and a later regenerate,
        // regenerateIfNeeded or regenerateIfNoImage starts the load.
        if(createnow){
            regenerate();
        }
    }


    public void setupFilePhoto(final String filepath, final int defaultResId) {
        int imgdpWidth = getWidth();
        int imgdpHeight = getHeight();

        if (imgdpWidth == 0) {
            // too early, not yet rendered. call later
            LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback() {
                @Override
                public void sizeReady(View v) {
                    setupFilePhoto(filepath, defaultResId);
                }
            });
        } else {
            setupFilePhoto(filepath, defaultResId, imgdpWidth, imgdpHeight);
        }
    }
    public void setupFilePhoto(final String filepath, final int defaultResId, int imgdpWidth, int imgdpHeight) {
        setupFilePhoto(filepath, defaultResId, imgdpWidth, imgdpHeight, true);
    }
    public void setupFilePhoto(final String filepath, final int defaultResId, int imgdpWidth, int imgdpHeight, boolean createnow) {
        setupCount++;
        isShowingImage = false;
        canRegenerate = true;
        sourceType = SourceType.FILE;
        sourceContent = filepath;
        sourceDefaultResId = defaultResId+"";
        widthPx = imgdpWidth;
        heightPx = imgdpHeight;
        if(createnow){
            regenerate();
        }
    }


    /**
     * Unlike the public setups this always loads at once. The cache-only and local-only forms
     * differ only in passing a prefix or a file, with null for the other.
     */
    private void setupUrlPhoto(final String fileurl, final int defaultResId, final String cacheprefix, final File localFile, int imgdpWidth, int imgdpHeight) {
        setupCount++;
        isShowingImage = false;
        canRegenerate = true;
        sourceType = SourceType.URL;
        sourceContent = fileurl;
        sourceDefaultResId = defaultResId+"";
        sourceCachePrefix = cacheprefix;
        sourceLocalFilePath = localFile!=null ? localFile.getAbsolutePath() : "";
        widthPx = imgdpWidth;
        heightPx = imgdpHeight;
        regenerate();
    }


    /**
     * Image will be cached at ctx.getCacheDir() by using the filename from the fileurl
     *
     * @param fileurl source url of the image
     * @param defaultResId resource id of the image to display if failed
     * @param cachePrefix prefix used for cache filename, to differentiate easily, and manage deletion of cache
     */
    public void setupUrlPhoto_CacheOnly(final String fileurl, final int defaultResId, final String cachePrefix) {
        int imgdpWidth = getWidth();
        int imgdpHeight = getHeight();

        if (imgdpWidth == 0) {
            LeafUtility.log("not ready");
            // too early, not yet rendered. call later
            LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback() {
                @Override
                public void sizeReady(View v) {
                    setupUrlPhoto_CacheOnly(fileurl, defaultResId, cachePrefix);
                }
            });
        } else {
            setupUrlPhoto(fileurl, defaultResId, cachePrefix, null, imgdpWidth, imgdpHeight);
        }
    }
    public void setupUrlPhoto_CacheOnly(final String fileurl, final int defaultResId, final String cachePrefix, int imgdpWidth, int imgdpHeight) {
        setupUrlPhoto(fileurl, defaultResId, cachePrefix, null, imgdpWidth, imgdpHeight);
    }


    /**
     * Image will be saved locally to the given file
     *
     * @param fileurl source url of the image
     * @param defaultResId resource id of the image to display if failed
     * @param localFile local file for the image
     */
    public void setupUrlPhoto_LocalOnly(final String fileurl, final int defaultResId, final File localFile) {
        int imgdpWidth = getWidth();
        int imgdpHeight = getHeight();

        if (imgdpWidth == 0) {
            // too early, not yet rendered. call later
            LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback() {
                @Override
                public void sizeReady(View v) {
                    setupUrlPhoto_LocalOnly(fileurl, defaultResId, localFile);
                }
            });
        } else {
            setupUrlPhoto(fileurl, defaultResId, null, localFile, imgdpWidth, imgdpHeight);
        }
    }
    public void setupUrlPhoto_LocalOnly(final String fileurl, final int defaultResId, final File localFile, int imgdpWidth, int imgdpHeight) {
        setupUrlPhoto(fileurl, defaultResId, null, localFile, imgdpWidth, imgdpHeight);
    }


    /**
     * Makes this view visible, tells the scroll view to hide images out of range, and makes the
     * next regenerate wait for a screen position and visible range, as described on
     * containingScrollView.
     */
    public void checkScrollViewPositionBeforeFirstRegen(MyScrollView containingScrollView) {
        this.setVisibility(View.VISIBLE);
        containingScrollView.setHideNonVisibleImages(true);
        this.containingScrollView = containingScrollView;
    }



    /**
     * Check the visibility of a container view before finally setting the image.
     *
     * @param container the containing view
     */
    public void checkContainerVisibilityBeforeRegen(View container) {
        this.containerToCheckVisibilityBeforeDisplaying = container;
    }

    /**
     * This view will be hidden after the image is loaded
     *
     * @param viewToHide the view to hide
     */
    public void setViewToHideAfterDone(View viewToHide) {
        this.viewToHideAfterDone = viewToHide;
    }

    public void setClickableOnLoad(boolean setClickable) {
        setClickableOnLoad = setClickable;
    }

    public void recycle() {
        recycle(false);
    }

    public void recycle(boolean isCauseByOnPause) {
        // On API 11 (HONEYCOMB) and above a pause-triggered call does nothing, so all pause
        // handling below applies to older versions only.
        if(isCauseByOnPause && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return;

        // Returns at once when nothing is shown or loading, so repeated calls are harmless.
        if(!isShowingImage) return;
        isShowingImage = false;

        if(isCauseByOnPause){
            regenOnResume = true;
        }

        // Redecodes with sampleAdd 40 and runAsync off, so a resource or an existing local URL
        // copy is replaced inline, then restores both values.
        if(isCauseByOnPause && blurOnPause){
            boolean oldrunasync = this.runAsync;
            int oldSampleAdd = sampleAdd;
            this.runAsync = false;
            this.sampleAdd = 40;
            regenerate();
            // regenerate set isShowingImage to true. Clearing it marks the coarse copy as not the
            // real image, so regenerateOnResume will reload the image.
            isShowingImage = false;
            this.runAsync = oldrunasync;
            this.sampleAdd = oldSampleAdd;
        } else {
            recycleAction();
            if(backgroundColor != 0){
                setBackgroundColor(backgroundColor);
            }
        }
    }

    public void recycleAction(){
        // Recycles the displayed bitmap only when the current source is FILE or URL. A missing or
        // non-bitmap drawable throws inside the try and is ignored. The drawable is then cleared
        // in every case.
        if(sourceType != null && !sourceType.equals(SourceType.RESOURCE)) {
            try{
                Bitmap b = ((BitmapDrawable) getDrawable()).getBitmap();
                if(!b.isRecycled()) b.recycle();
            } catch (Exception e) {}
        }
        setImageDrawable(null);
    }

    // can check if needed generate here in adapter.getview
    public void regenerateIfNeeded() {
        // Loads only when a source has been set up, nothing is shown or loading, and the view has
        // no drawable.
        if(canRegenerate && !isShowingImage) regenerateIfNoImage();
    }
    // or just call this method instead
    public void regenerateIfNoImage(){
        if(getDrawable()==null){
            regenerate();
        }
    }
    // only acts below API 11
    public void regenerateOnResume(){
        // Runs only after a pause recycle on API levels below 11. It reloads when the coarse pause
        // copy is shown or the view has no image at all.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !isShowingImage && canRegenerate) {
            if(regenOnResume && (blurOnPause || getDrawable() == null)) {
                regenerate();
            }
        }
    }
    public void regenerate() {
        // Checks run in order: already loading or shown, scroll-view position and range, then
        // container visibility. Any failed check returns with isShowingImage still false, so a
        // later call can try again.
        if(isShowingImage) return;

        if(containingScrollView != null){
            int[] location = new int[]{0, 0};
            getLocationOnScreen(location);
            // A y position of 0 is taken to mean the view has not been placed yet, so this call
            // waits for the size-ready callback and runs again.
            if(location[1] == 0){
                // not yet positioned on screen, try again later
                LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback() {
                    @Override
                    public void sizeReady(View v) {
                        regenerate();
                    }
                });
                return;
            }else{
                if(!containingScrollView.isViewInVisibleRange(this)) {
                    return;
                }
            }
        }

        if(containerToCheckVisibilityBeforeDisplaying != null){
            if(containerToCheckVisibilityBeforeDisplaying.getVisibility() != View.VISIBLE){
                return;
            }
        }

        // The scroll-view check applies only until a load starts; later regenerates skip it.
        containingScrollView = null;

        isShowingImage = true;
        if(runAsyncOnce){
            runAsync = true;
        }

        _regenerate();
    }
    /**
     * Sends the load to the matching loader and does nothing while no source type is set. The
     * resource path decodes here; files and URLs use the two loaders below.
     */
    protected void _regenerate(){
        if(sourceType == null) return;
        if (sourceType.equals(SourceType.RESOURCE)) {
            final Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    // Runs on tpe, or on the caller's thread when runAsync is false. The result
                    // still goes through post, so it is applied on the UI thread once the view is
                    // attached.
                    final Bitmap b = LeafUI.decodeSampledBitmapFromResource(getResources(), Integer.parseInt(sourceContent), widthPx, heightPx, sampleAdd);
                    post(new Runnable(){
                        @Override
                        public void run() {
                            try{
                                recycleAction();
                                setVisibility(View.VISIBLE);
                                setImageBitmap(b);
                                loadedAction();
                            } catch (Exception e) {
                                autoIncreaseSampleAddAndRegenerate();
                            }
                        }
                    });

                }
            };
            // Only this resource runnable is run inline when runAsync is false.
            if(runAsync) {
                tpe.submit(runnable);
            }else{
                runnable.run();
            }
        } else if (sourceType.equals(SourceType.FILE)) {
            // File loads always use the asynchronous loader, whatever runAsync says.
            loadPhotoFromFileToImageViewAsync(ctx, sourceContent, this, widthPx, heightPx, Integer.parseInt(sourceDefaultResId), sampleAdd);
        } else if (sourceType.equals(SourceType.URL)) {
            String fileurl = sourceContent;
            String filename = LeafUtility.getFilenameFromPath(fileurl);
            String cacheprefix = sourceCachePrefix;
            String localFilepath = sourceLocalFilePath;
            // The cache file is named from the prefix plus the filename taken from the URL. It is
            // used only when a prefix was given.
            File cachedLocalFile = (cacheprefix!=null && cacheprefix.length() > 0) ? new File(ctx.getCacheDir(), cacheprefix+filename) : null;
            File localFile = (localFilepath!=null && localFilepath.length() > 0) ? new File(localFilepath) : null;

            boolean isLocalFileExists = (cachedLocalFile!=null && cachedLocalFile.exists()) || (localFile!=null && localFile.exists());

            // Decodes inline only when a copy already exists, so the calling thread does not wait
            // on the network.
            if(isLocalFileExists && !runAsync){
                recycleAction();
                setImageBitmap(LeafUI.decodeSampledBitmapFromUrlSaveLocal(ctx, fileurl, cacheprefix, new File(localFilepath), widthPx, heightPx, Integer.parseInt(sourceDefaultResId), sampleAdd));
                loadedAction();
            }else{
                loadPhotoFromUrlToImageViewAsync(ctx, fileurl, cacheprefix, new File(localFilepath), this, widthPx, heightPx, Integer.parseInt(sourceDefaultResId), sampleAdd);
            }
        }

        // Ends the one asynchronous dispatch that regenerate enabled for runAsyncOnce.
        if(runAsyncOnce){
            runAsync = false;
            runAsyncOnce = false;
        }

    }

    /**
     * Called after a bitmap is set. A missing drawable during the filter step throws and is
     * printed rather than passed on.
     */
    protected void loadedAction(){
        try {
            if(setClickableOnLoad) setClickable(true);
            if(this.viewToHideAfterDone != null){
                this.viewToHideAfterDone.setVisibility(GONE);
                // to prevent doing it twice
                this.viewToHideAfterDone = null;
            }
            if(filterColor != 0){
                PorterDuffColorFilter filter = new PorterDuffColorFilter(filterColor, filterMode);
                getDrawable().setColorFilter(filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a URL image off the UI thread and posts it to iv.
     */
    private void loadPhotoFromUrlToImageViewAsync(final Context ctx, final String fileurl, final String cacheprefix, final File localFile, final MyImageView iv, final int imgdpWidth, final int imgdpHeight, final int defaultImgResId, final int sampleadd) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Records setupCount when the task starts, before decoding. A setup call made
                // while the decode runs changes the count, and the result is then logged and
                // discarded.
                int myCount = -1;
                if(iv instanceof MyImageView) {
                    myCount = iv.setupCount;
                }

                final Bitmap bmp = LeafUI.decodeSampledBitmapFromUrlSaveLocal(ctx, fileurl, cacheprefix, localFile, imgdpWidth, imgdpHeight, defaultImgResId, sampleadd);

                // A null bitmap ends the task and nothing is posted, so the view is left as it
                // was.
                if (ctx == null || bmp == null) {
                    return;
                }

                // a newer setup has replaced this request
                if(myCount > -1 && (iv instanceof MyImageView) && myCount != iv.setupCount){
                    LeafUtility.log("request outdated. setupCount "+myCount);
                    return;
                }

                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            iv.recycleAction();
                            iv.setVisibility(View.VISIBLE);
                            iv.setImageBitmap(bmp);
                        } catch (Exception e) {
                            autoIncreaseSampleAddAndRegenerate();
                        }
                        // Runs even when setting the bitmap threw, after the sampling retry has
                        // been started.
                        iv.loadedAction();
                    }
                });
            }
        };

        // Only localFile decides the executor. Without an existing local file, the task goes to
        // the download executor tpe_url.
        if (localFile != null && localFile.exists()) {
            tpe.submit(runnable);
        } else {
            tpe_url.submit(runnable);
        }

    }

    /**
     * Decodes a file image on tpe and posts it to iv, first checking setupCount as the URL loader
     * does.
     */
    private void loadPhotoFromFileToImageViewAsync(final Context ctx, final String filepath, final MyImageView iv, final int imgdpWidth, final int imgdpHeight, final int defaultImgResId, final int sampleadd) {
        tpe.submit(new Runnable() {
            @Override
            public void run() {
                int myCount = -1;
                if(iv instanceof MyImageView) {
                    myCount = iv.setupCount;
                }

                final Bitmap bmp = LeafUI.decodeSampledBitmapFromFile(filepath, imgdpWidth, imgdpHeight, sampleadd);

                if (iv == null) return;

                // If a newer setup ran during the decode, the bitmap is discarded without being
                // shown.
                if(myCount > -1 && (iv instanceof MyImageView) && myCount != iv.setupCount){
                    return;
                }

                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            recycleAction();
                            // For a null bitmap the default resource, if its id is above 0, is
                            // decoded on the UI thread at the same size and sampling. loadedAction
                            // is not run for it.
                            if(bmp != null) {
                                iv.setVisibility(View.VISIBLE);
                                iv.setImageBitmap(bmp);
                                iv.loadedAction();
                            }else if(defaultImgResId > 0){
                                iv.setVisibility(View.VISIBLE);
                                iv.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(ctx.getResources(), defaultImgResId, imgdpWidth, imgdpHeight, sampleadd));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            autoIncreaseSampleAddAndRegenerate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Example with the flag on: sampleAdd 0 becomes 2 and the image reloads. A second failure sets
     * it to 4, turns the flag off and reloads once more. After that, a failure no longer triggers
     * a reload.
     */
    protected void autoIncreaseSampleAddAndRegenerate(){
        if(autoIncreaseSamplingOnError){
            if(sampleAdd == 0){
                this.sampleAdd = 2;
            }else if(sampleAdd <= 2){
                this.sampleAdd = 4;
                autoIncreaseSamplingOnError = false;
            }
            _regenerate();
        }
    }

    /**
     * String constants for sourceType, compared with equals throughout this class.
     */
    public class SourceType {
        public static final String URL = "url";
        public static final String FILE = "file";
        public static final String RESOURCE = "resource";

        protected SourceType() {}
    }
}
