/*
 * Adapts the shared text-and-thumbnail view to this app: one constructor inflates its own layout
 * and builds the view holder, the other wraps a view and holder supplied by the caller. The image
 * getters narrow the base return type to MyImageView.
 */
package com.leaf.app.uiobject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.uiobject.CommonTextAndThumbnailView;
import com.leaf.common.viewholder.TextAndThumbnailViewHolderItem;

public class TextAndThumbnailView extends CommonTextAndThumbnailView{

    public TextAndThumbnailView(Context ctx, ViewGroup parent){
        super();
        // With the no-argument super, the fields are assigned here, and initial_ui is called only
        // after ctx, view and viewHolder are set.
        this.ctx = ctx;
        // Passing false keeps the inflated view out of parent; parent only supplies layout
        // parameters, and the caller adds the view itself.
        this.view = LayoutInflater.from(ctx).inflate(R.layout.infl_text_thumbnail_view, parent, false);
        this.viewHolder = new TextAndThumbnailViewHolderItem(view);
        initial_ui();
    }

    public TextAndThumbnailView(Context ctx, View view,TextAndThumbnailViewHolderItem viewHolder){
        super(ctx, view, viewHolder);
    }


    @Override
    public MyImageView getLeftImageView() {
        // The cast throws ClassCastException if the layout's view is not a MyImageView; the two
        // getters below work the same way.
        return (MyImageView)super.getLeftImageView();
    }

    @Override
    public MyImageView getRightImageView() {
        return (MyImageView)super.getRightImageView();
    }

    @Override
    public MyImageView getTopLeftCornerImageView() {
        return (MyImageView)super.getTopLeftCornerImageView();
    }
}
