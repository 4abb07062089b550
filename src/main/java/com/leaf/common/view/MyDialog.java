package com.leaf.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Dialog that keeps its context in ctx, a main-thread handler, and getString like an Activity.
 */
public class MyDialog extends Dialog {

    protected Context ctx;
    /**
     * Posts to the main thread, for delayed work of the dialog.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public MyDialog(Context context) {
        super(context);
        ctx = context;
        if (context instanceof Activity) setOwnerActivity((Activity) context);
    }

    public MyDialog(Context context, int theme) {
        super(context, theme);
        ctx = context;
        if (context instanceof Activity) setOwnerActivity((Activity) context);
    }

    public MyDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        ctx = context;
        if (context instanceof Activity) setOwnerActivity((Activity) context);
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * For the owning screen to call from its own onResume. Does nothing here.
     */
    public void onResume() {

    }
}
