/*
 * Draws a GIF file decoded with android.graphics.Movie and schedules its own redraw every
 * animation frame while playing. setMovieFile chooses or downloads the file, then loadMovie
 * decodes it and resets timing. onMeasure sizes the view to the movie plus padding, and onDraw
 * turns elapsed uptime into a frame position. The paused and visible flags both freeze
 * currentTime; setPaused and inVisibleRange move movieStart so playback continues from the frozen
 * frame.
 */
package com.leaf.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.leaf.common.LeafHttp;

import java.io.File;

/**
 * Plays an animated GIF file, scaled to fit inside the padding. Animation stops while paused or
 * while a scroll view reports it out of the visible range.
 */
public class GifMovieView extends View {

    /**
     * Holds the file of the latest setMovieFile call; a finished download is loaded only if its
     * file is still this one.
     */
    public File movieFile;
    private Movie movie;
    /**
     * Zero means the clock has not started; the first onDraw sets it.
     */
    private long movieStart;
    private int currentTime;
    private boolean paused = false;
    private boolean visible = true;

    public GifMovieView(Context ctx) {
        super(ctx);
    }

    public GifMovieView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Plays file. When it does not exist yet and url is given, it is downloaded to file first.
     */
    public void setMovieFile(Context ctx, final File file, final String url) {
        movieFile = file;
        // With no url and a missing file, loadMovie sets movie to null and the view draws nothing.
        if (file.exists() || url == null) {
            loadMovie();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (LeafHttp.downloadFile(url, file)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The check is by reference, so a later call with another File object,
                            // even for the same path, skips this load.
                            if (file == movieFile) loadMovie();
                        }
                    });
                }
            }
        }).start();
    }

    private void loadMovie() {
        movie = movieFile.exists() ? Movie.decodeFile(movieFile.getAbsolutePath()) : null;
        movieStart = 0;
        currentTime = 0;
        requestLayout();
        invalidate();
    }

    /**
     * A paused movie keeps showing its current frame and goes on from it when resumed.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        // For example, paused at currentTime 400 and resumed at uptime 10000, movieStart becomes
        // 9600, and the next frame continues from 400.
        if (!paused) movieStart = SystemClock.uptimeMillis() - currentTime;
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    public void inVisibleRange() {
        // movieStart is adjusted only when coming back from hidden, so repeated calls while
        // visible do not make playback jump.
        if (!visible) movieStart = SystemClock.uptimeMillis() - currentTime;
        visible = true;
        invalidate();
    }

    public void notInVisibleRange() {
        // No invalidate here; the frame loop stops because the next onDraw skips
        // postInvalidateOnAnimation.
        visible = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = movie.width() + getPaddingLeft() + getPaddingRight();
        int h = movie.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now - currentTime;
        // A duration of 0 falls back to 1000 ms so the modulo below never divides by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // For example, movieStart 5000, now 7300 and duration 1000 give currentTime 300.
        if (!paused && visible) currentTime = (int) ((now - movieStart) % duration);
        movie.setTime(currentTime);
        int aw = getWidth() - getPaddingLeft() - getPaddingRight();
        int ah = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller ratio fits the whole movie: a 100x50 movie in a 300x300 area scales by 3 to
        // 300x150 and is shifted 75 px down to center it.
        float scale = Math.min((float) aw / movie.width(), (float) ah / movie.height());
        canvas.save();
        canvas.translate(getPaddingLeft() + (aw - movie.width() * scale) / 2f, getPaddingTop() + (ah - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused && visible) postInvalidateOnAnimation();
    }
}
