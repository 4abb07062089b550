/*
 * Subclass of MyDialog with no added behaviour; each constructor passes its arguments unchanged to
 * the matching MyDialog constructor.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.content.DialogInterface;

import com.leaf.common.view.MyDialog;

public class LeafDialog extends MyDialog{
    public LeafDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LeafDialog(Context context, int theme) {
        super(context, theme);
    }

    public LeafDialog(Context context) {
        super(context);
    }
}
