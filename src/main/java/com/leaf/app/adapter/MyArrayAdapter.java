package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.leaf.app.util.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds user and group photo loading on a background executor, with at most one pending load per
 * key.
 */
public class MyArrayAdapter<T> extends com.leaf.common.adapter.MyArrayAdapter<T>
{
    /**
     * Keys whose download is in flight. A key is added before submitting and removed after its
     * callback, so repeated binds do not queue duplicate loads.
     */
    protected ArrayList<Integer> imageDownloadStarted;

    public MyArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public MyArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
    }

    public synchronized void loadUserPhotoThumbnailAsync(final String type, final int key, final int id_user, final int widthPx, final int heightPx)
    {
        if (imageDownloadStarted==null) {
            imageDownloadStarted = new ArrayList<>();
        }

        // A key already loading is skipped.
        if (imageDownloadStarted.contains(key))
            return;

        imageDownloadStarted.add(key);

        tpe.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap b = UI.getProfilePhotoBitmap((Activity)getContext(), id_user, widthPx,false);
                // The callback runs on the executor thread, so subclasses must move UI work to the
                // main thread.
                onBitmapLoaded(type, key, b);
                synchronized (MyArrayAdapter.this) {
                    if (imageDownloadStarted!=null && imageDownloadStarted.contains(key))
                        imageDownloadStarted.remove(Integer.valueOf(key));
                }
            }
        });
    }

    public synchronized void loadGroupPhotoThumbnailAsync(final String type, final int key, final int id_group,final int widthPx,final int heightPx)
    {
        if (imageDownloadStarted==null) {
            imageDownloadStarted = new ArrayList<>();
        }

        if (imageDownloadStarted.contains(key))
            return;

        imageDownloadStarted.add(key);

        tpe.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap b = UI.getGroupPhotoBitmap(getContext(), id_group, widthPx, heightPx, false, true, false);
                onBitmapLoaded(type, key, b);
                synchronized (MyArrayAdapter.this) {
                    if (imageDownloadStarted!=null && imageDownloadStarted.contains(key))
                        imageDownloadStarted.remove(Integer.valueOf(key));
                }
            }
        });
    }
}
