package com.leaf.common.uiobject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.leaf.common.LeafUI;

/**
 * Multi-line text editor in a dialog, shown as soon as it is constructed. OK passes the text to
 * onSave; cancel leaves everything unchanged.
 */
public class EditTextDialog {

    public interface OnSave {
        void onSave(String result);
    }

    public EditTextDialog(Context ctx, String title, String text, final OnSave onSave) {
        final EditText et = new EditText(ctx);
        et.setMinLines(3);
        et.setText(text);
        int p = LeafUI.convertDpToPx(ctx, 16);
        et.setPadding(p, p, p, p);
        new AlertDialog.Builder(ctx).setTitle(title).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onSave != null) onSave.onSave(et.getText().toString());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
