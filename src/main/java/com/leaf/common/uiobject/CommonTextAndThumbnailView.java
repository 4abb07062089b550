/*
 * Drives a list-style row through a TextAndThumbnailViewHolderItem. The row has a main text block,
 * a centred text, side boxes, images, a left marker, a button and a bottom border, and the setters
 * show or hide each part. The row either inflates its own layout or wraps a view and holder
 * supplied by the caller, and both of those constructors then run initial_ui. setText and
 * setCenterText are opposite modes: each hides the other's text views. The int overloads resolve
 * strings through ctx, and most setters return this for chaining.
 */
package com.leaf.common.uiobject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;
import com.leaf.common.viewholder.TextAndThumbnailViewHolderItem;

public class CommonTextAndThumbnailView {
    public TextAndThumbnailViewHolderItem viewHolder;
    protected View view;
    protected Context ctx;

    /**
     * Leaves ctx, view and viewHolder null and skips initial_ui, so they must be assigned before
     * any other method is used.
     */
    public CommonTextAndThumbnailView() {

    }

    public CommonTextAndThumbnailView(Context ctx, ViewGroup root) {
        this.ctx = ctx;
        view = LayoutInflater.from(ctx).inflate(R.layout.common_infl_text_thumbnail_view, root, false);
        viewHolder = new TextAndThumbnailViewHolderItem(view);
        initial_ui();
    }

    /**
     * Wraps an existing view and holder and makes the view non-clickable. Calling
     * setOnClickListener or setClickable makes it clickable again.
     */
    public CommonTextAndThumbnailView(Context ctx, View view, TextAndThumbnailViewHolderItem viewHolder) {
        this.ctx = ctx;
        this.viewHolder = viewHolder;
        this.view = view;
        this.view.setClickable(false);
        initial_ui();

    }

    /**
     * Starts every row with the bottom border shown and the top-right date hidden until
     * setTopRightMiniText is called.
     */
    protected void initial_ui() {
        viewHolder.borderbtm.setVisibility(View.VISIBLE);
        viewHolder.date.setVisibility(View.GONE);
    }

    /**
     * A null text leaves the main line's visibility unchanged, whereas a null text2 or text3 hides
     * that line.
     */
    public CommonTextAndThumbnailView setText(String text, String text2, String text3) {
        viewHolder.centertext.setVisibility(View.GONE);
        if (text != null) {
            viewHolder.text.setVisibility(View.VISIBLE);
            viewHolder.text.setText(text);
        }
        if (text2 != null) {
            viewHolder.text2.setText(text2);
            viewHolder.text2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.text2.setVisibility(View.GONE);
        }
        if (text3 != null) {
            viewHolder.text3.setVisibility(View.VISIBLE);
            viewHolder.text3.setText(text3);
        } else {
            viewHolder.text3.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * The int overloads call ctx.getString, so they need a non-null ctx.
     */
    public CommonTextAndThumbnailView setCenterText(int stringid) {
        return setCenterText(ctx.getString(stringid));
    }

    public CommonTextAndThumbnailView setCenterText(String text) {
        viewHolder.text.setVisibility(View.GONE);
        viewHolder.text2.setVisibility(View.GONE);
        viewHolder.text3.setVisibility(View.GONE);
        viewHolder.centertext.setVisibility(View.VISIBLE);
        viewHolder.centertext.setText(text);
        return this;
    }

    public CommonTextAndThumbnailView setCenterRightText(String text) {
        viewHolder.centerrighttext.setVisibility(View.VISIBLE);
        viewHolder.centerrighttext.setText(text);
        return this;
    }

    public CommonTextAndThumbnailView setTopRightMiniText(int stringid) {
        return setTopRightMiniText(ctx.getString(stringid));
    }

    public CommonTextAndThumbnailView setTopRightMiniText(String text) {
        viewHolder.date.setVisibility(View.VISIBLE);
        viewHolder.date.setText(text);
        return this;
    }

    public CommonTextAndThumbnailView setRightBoxText(int stringid) {
        return setRightBoxText(ctx.getString(stringid));
    }

    /**
     * An empty or null text hides the box, unlike setLeftBoxText, which always shows it.
     */
    public CommonTextAndThumbnailView setRightBoxText(String text) {
        if (text == null || text.length() == 0) {
            viewHolder.boxright.setVisibility(View.GONE);
        } else {
            viewHolder.boxright.setVisibility(View.VISIBLE);
            viewHolder.boxright.setText(text);
        }
        return this;
    }

    public CommonTextAndThumbnailView setLeftBoxText(int stringid) {
        return setLeftBoxText(ctx.getString(stringid));
    }

    public CommonTextAndThumbnailView setLeftBoxText(String text) {
        viewHolder.boxleft.setVisibility(View.VISIBLE);
        viewHolder.boxleft.setText(text);
        return this;
    }

    public CommonTextAndThumbnailView setBorderBtm(boolean isshow) {
        viewHolder.borderbtm.setVisibility(isshow ? View.VISIBLE : View.GONE);
        return this;
    }

    public CommonTextAndThumbnailView showLeftMarker(boolean isshow) {
        viewHolder.leftMarker.setVisibility(isshow ? View.VISIBLE : View.GONE);
        // A non-null tag means the marker was recoloured red; restore the primary colour
        if (isshow && viewHolder.leftMarker.getTag() != null) {
            viewHolder.leftMarker.setTag(null);
            // If getBackground() returns null or the filter call throws, the catch paints a plain
            // background colour instead.
            try {
                viewHolder.leftMarker.getBackground()
                        .setColorFilter(ctx.getResources().getColor(R.color.appPrimaryColor), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ex) {
                viewHolder.leftMarker.setBackgroundColor(ctx.getResources().getColor(R.color.appPrimaryColor));
            }
        }
        return this;
    }

    /**
     * The "red" tag records the recolour so that showLeftMarker can restore the primary colour
     * later. Hiding the marker here leaves the tag in place.
     */
    public CommonTextAndThumbnailView showLeftMarkerRed(boolean isshow) {
        viewHolder.leftMarker.setVisibility(isshow ? View.VISIBLE : View.GONE);
        if (isshow) {
            try {
                viewHolder.leftMarker.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ex) {
                viewHolder.leftMarker.setBackgroundColor(Color.RED);
            }
            viewHolder.leftMarker.setTag("red");
        }
        return this;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        view.setOnClickListener(onClickListener);
    }

    public void setClickable(boolean clickable) {
        view.setClickable(clickable);
    }

    public View toView() {
        return view;
    }

    public void setTag(Object tag) {
        view.setTag(tag);
    }

    public void setPadding(int l, int t, int r, int b) {
        view.setPadding(l, t, r, b);
    }

    /**
     * Sets only the bottom padding of the first two text lines to zero and keeps their other
     * sides.
     */
    public CommonTextAndThumbnailView setTightTextMargin() {
        viewHolder.text.setPadding(viewHolder.text.getPaddingLeft(), viewHolder.text.getPaddingTop(),
                viewHolder.text.getPaddingRight(), 0);
        viewHolder.text2.setPadding(viewHolder.text2.getPaddingLeft(), viewHolder.text2.getPaddingTop(),
                viewHolder.text2.getPaddingRight(), 0);
        return this;
    }

    public CommonTextAndThumbnailView setRightButton(String text, View.OnClickListener onClickListener) {
        viewHolder.btnright.setVisibility(View.VISIBLE);
        viewHolder.btnright.setText(text);
        viewHolder.btnright.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Returning the image also makes it visible; the matching hide methods undo this.
     */
    public MyImageView getLeftImageView() {
        viewHolder.img.setVisibility(View.VISIBLE);
        return viewHolder.img;
    }

    public MyImageView getRightImageView() {
        viewHolder.imgright.setVisibility(View.VISIBLE);
        return viewHolder.imgright;
    }

    public MyImageView getTopLeftCornerImageView() {
        viewHolder.imgTopLeftCorner.setVisibility(View.VISIBLE);
        return viewHolder.imgTopLeftCorner;
    }

    public void hideLeftImageView() {
        viewHolder.img.setVisibility(View.GONE);
    }

    public void hideTopLeftCornerImageView() {
        viewHolder.imgTopLeftCorner.setVisibility(View.GONE);
    }

    public void hideRightImageView() {
        viewHolder.imgright.setVisibility(View.GONE);
    }
}
