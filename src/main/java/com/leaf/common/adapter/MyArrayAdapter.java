/*
 * Adds asynchronous bitmap loading keyed by list position to an ArrayAdapter. URL images are
 * downloaded and saved under a cache name or to a file on one single-thread executor, and resource
 * images are decoded on another. A shared set of in-flight positions stops a position being queued
 * twice. Each result goes to onBitmapLoaded on the worker thread.
 */
package com.leaf.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import com.leaf.common.LeafUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * Static, so every adapter instance shares this one worker, and resource decodes from all
     * adapters run one at a time in submission order.
     */
    protected static final ExecutorService tpe = Executors.newSingleThreadExecutor();
    /**
     * URL downloads get their own worker, so a slow fetch does not hold up resource decodes queued
     * on the other executor.
     */
    protected static final ExecutorService tpe_url = Executors.newSingleThreadExecutor();
    /**
     * Positions with a load queued or running. The list is created on first request and is only
     * read or changed while holding this adapter's monitor, from callers and workers alike.
     */
    protected ArrayList<Integer> imageDownloadStarted;

    public MyArrayAdapter(Context con, int layout) {
        super(con, layout);
    }

    public MyArrayAdapter(Context con, int layout, List<T> list) {
        super(con, layout, list);
    }

    /**
     * When toPrefCache is true the path goes on as a cache name and the file slot gets null. When
     * false it is wrapped in a File and the cache-name slot gets null, so exactly one destination
     * reaches the decoder.
     */
    private void _loadUrlImageAsync(final boolean toPrefCache, final String viewTag, final int position,
                                    final String dest_url, final String cache_name_or_filepath,
                                    final int width, final int height, final int defaultImgResId,
                                    final int maxWidth) {
        synchronized (this) {
            if (imageDownloadStarted == null)
                imageDownloadStarted = new ArrayList<Integer>();
            if (imageDownloadStarted.contains(position))
                return;
            imageDownloadStarted.add(position); // prevent duplicate image download
        }

        tpe_url.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap output = LeafUI.decodeSampledBitmapFromUrlSaveLocal(
                            getContext(), dest_url, toPrefCache ? cache_name_or_filepath : null,
                            !toPrefCache ? new File(cache_name_or_filepath) : null,
                            width, height, defaultImgResId, maxWidth);
                    // This runs on the executor thread, so implementations must post any view update
                    // to the UI thread. The position is freed only after this returns or throws, so it
                    // can be requested again.
                    onBitmapLoaded(viewTag, position, output);
                } finally {
                    // remove from download list
                    synchronized (MyArrayAdapter.this) {
                        // The cast makes List.remove take its object overload. With a bare int,
                        // position 3 would remove the element at index 3 instead of the value 3.
                        if (imageDownloadStarted != null && imageDownloadStarted.contains(position))
                            imageDownloadStarted.remove((Integer) position);
                    }
                }
            }
        });
    }

    public void loadUrlImageToCacheAsync(final String viewTag, final int position,
                                         final String dest_url, final String cache_name,
                                         final int width, final int height,
                                         final int defaultImgResId, final int maxWidth) {
        _loadUrlImageAsync(true, viewTag, position, dest_url, cache_name,
                width, height, defaultImgResId, maxWidth);
    }

    public void loadUrlImageToFileAsync(final String viewTag, final int position,
                                        final String dest_url, final File file,
                                        final int width, final int height,
                                        final int defaultImgResId, final int maxWidth) {
        _loadUrlImageAsync(false, viewTag, position, dest_url, file.getAbsolutePath(),
                width, height, defaultImgResId, maxWidth);
    }

    /**
     * Uses the same duplicate check and callback as the URL loaders, but decodes a drawable
     * resource on the resource executor, passing the requested size and defaultResId to the
     * decoder.
     */
    public void loadResourceImageAsync(final String viewTag, final int position, final int reqResId, final int reqWidth, final int reqHeight, final int defaultResId) {
        synchronized (this) {
            if (imageDownloadStarted == null)
                imageDownloadStarted = new ArrayList<Integer>();
            if (imageDownloadStarted.contains(position))
                return;
            imageDownloadStarted.add(position); // prevent duplicate image download
        }

        tpe.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap ret = LeafUI.decodeSampledBitmapFromResource(getContext().getResources(), reqResId, reqWidth, reqHeight, defaultResId);
                onBitmapLoaded(viewTag, position, ret);

                // remove from download list
                synchronized (MyArrayAdapter.this) {
                    if (imageDownloadStarted != null && imageDownloadStarted.contains(position))
                        imageDownloadStarted.remove((Integer) position);
                }
            }
        });
    }

    /**
     * Runs on an executor thread once per finished load, with viewTag and position echoed from the
     * request. The base version does nothing, so a subclass must override it to see any result.
     */
    protected void onBitmapLoaded(String viewTag, int position, Bitmap bmp) {
        // should Notify dataSetChanged/setTag to imageView with specified position here
        // override this method for your implementation
    }
}
