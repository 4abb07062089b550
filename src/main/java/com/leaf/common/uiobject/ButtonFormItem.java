/*
 * Wraps a single button from an inflated layout. The layout is inflated on the first call to show,
 * getButton or toView, and then reused. setNoMarginBottom only takes effect if it is called before
 * that first call, and a null or empty title hides the button.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.leaf.common.R;

public class ButtonFormItem {

    private ViewGroup root;
    private Activity ctx;
    private ViewGroup parent;
    private String title;
    private boolean noMarginBtm = false;

    public ButtonFormItem(Activity ctx, ViewGroup parent, String title) {
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
    }

    /**
     * Builds the view on demand, so this works even before toView has been called.
     */
    public ButtonFormItem show(boolean show) {
        if (root == null) {
            toView();
        }
        root.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public Button getButton() {
        if (root == null) {
            toView();
        }
        return root.findViewById(R.id.btn);
    }

    public ButtonFormItem setNoMarginBottom() {
        noMarginBtm = true;
        return this;
    }

    public ViewGroup toView() {
        if (root != null) {
            return root;
        }
        root = (ViewGroup) LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_button_formitem, parent,
                false);
        if (title != null && title.length() > 0) {
            ((Button) root.findViewById(R.id.btn)).setText(title);
        } else {
            root.findViewById(R.id.btn).setVisibility(View.GONE);
        }
        if (noMarginBtm) {
            root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        }
        return root;
    }

}
