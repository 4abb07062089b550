// Stand-in for Vitamio's player (io.vov.vitamio.MediaPlayer): with no native decoder here, a
// stream can't be opened, so prepareAsync() reports an error, as the player does for a stream it
// can't play.
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public class MediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private SurfaceHolder display;
    private boolean released = false;
    private OnErrorListener onErrorListener;

    public MediaPlayer(Context ctx) {
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
    }

    public void setOnCompletionListener(OnCompletionListener l) {
    }

    /**
     * The listener is dropped in this stub, so onPrepared never fires; the real player calls it
     * once preparation completes.
     */
    public void setOnPreparedListener(OnPreparedListener l) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void prepareAsync() {
        if (path == null) throw new IllegalStateException("no data source");
        handler.post(new Runnable() {
            public void run() {
                if (!released && onErrorListener != null)
                    onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
            }
        });
    }

    /**
     * This stub always throws and never plays, whereas the real player starts playback of a
     * prepared stream.
     */
    public void start() {
        throw new IllegalStateException("not prepared");
    }

    public boolean isPlaying() {
        return false;
    }

    public void release() {
        released = true;
        display = null;
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }
}
