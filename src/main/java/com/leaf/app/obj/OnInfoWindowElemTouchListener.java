package com.leaf.app.obj;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a map info window. The map shows the info window as a
 * picture, so MapWrapperLayout hands the touches on to the window's views; a press released
 * inside the view is a click on the marker set last.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
    private final View view;
    private Marker marker;
    private boolean pressed = false;

    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean inside = event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight();
        if (!inside || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && pressed) {
            setPressed(false);
            onClickConfirmed(view, marker);
        }
        return false;
    }

    /**
     * The window's picture is redrawn so the pressed state shows.
     */
    private void setPressed(boolean p) {
        if (pressed == p) return;
        pressed = p;
        view.setPressed(p);
        if (marker != null && marker.isInfoWindowShown()) marker.showInfoWindow();
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
