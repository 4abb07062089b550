/*
 * Builds a form row with a title, an optional description and a checkbox, and inflates it lazily
 * on the first call to toView or getCheckBox. The public style flags and setNoMarginBottom are
 * read only during that build, so they must be set first. The checked state from the constructor
 * is applied before the caller's listener is attached. Depending on clickCheckBoxToToggle, either
 * the checkbox itself or the whole row toggles it.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.common.R;

public class CheckBoxFormItem {
    private RelativeLayout root;
    private Activity ctx;
    private ViewGroup parent;
    private String title;
    private String desc;
    private boolean checked;
    private CompoundButton.OnCheckedChangeListener listener;
    private boolean noMarginBtm;
    /**
     * Chooses the layout in toView: true uses the _ttv layout, false the plain one.
     */
    public boolean isTextThumbnailViewStyle = true;
    public boolean clickCheckBoxToToggle = false;

    public CheckBoxFormItem(Activity ctx, ViewGroup parent, String title, String desc, boolean checked,
                            CompoundButton.OnCheckedChangeListener listener) {
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
        this.desc = desc;
        this.checked = checked;
        this.listener = listener;
    }

    public CheckBox getCheckBox() {
        if (root == null) {
            toView();
        }
        return ((CheckBox) root.findViewById(R.id.cb));
    }

    public CheckBoxFormItem setNoMarginBottom() {
        noMarginBtm = true;
        return this;
    }

    public RelativeLayout toView() {
        if (root != null) {
            return root;
        }
        int layoutid=R.layout.infl_checkbox_formitem_ttv;
        if(!isTextThumbnailViewStyle){
            layoutid=R.layout.infl_checkbox_formitem;
        }
        root = (RelativeLayout) LayoutInflater.from(ctx.getBaseContext()).inflate(
                layoutid, parent, false);
        TextView tv = root.findViewById(R.id.titleTV);
        tv.setText(title);
        if (desc != null && desc.length() > 0) {
            TextView tv2 = root.findViewById(R.id.descTV);
            tv2.setText(desc);
            root.findViewById(R.id.descTV).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.descTV).setVisibility(View.GONE);
        }
        CheckBox cb = root.findViewById(R.id.cb);
        // The initial state is set before the listener is attached, so it does not notify the
        // listener. Later toggles, including those from a row click, do.
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(listener);

        if (clickCheckBoxToToggle) {
            cb.setClickable(true);
        } else {
            // The whole row toggles the checkbox instead of the checkbox itself
            cb.setClickable(false);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb.toggle();
                }
            });
        }
        // The margin view is checked for null before it is hidden.
        if (noMarginBtm&&(root.findViewById(R.id.marginbtm)!=null)) {
            root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        }
        return root;
    }

}
