/*
 * Wraps one EditText row whose widgets are found by id, either in an inflated
 * infl_edittext_formitem layout or in a group supplied through setViewGroupFromXml. Builder-style
 * setters only record choices in fields, and toView reads those fields when it first builds the
 * row. Every accessor reaches the widgets through getEditText, which calls toView, so the first
 * accessor call fixes the configuration. setDesc and showCustomRightImage also act on a row that
 * is already built. A TextWatcher added after the default text sets isEdited, and password mode
 * turns the right image into a show/hide toggle.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;

/**
 * Form row around a plain EditText with a title, a description, right-hand text and an optional
 * right image. Input-type setters only take effect if called before the view is built; toView and
 * getEditText build it once.
 */
public class EditTextFormItem {
    protected ViewGroup root;
    protected ViewGroup parent;
    protected Activity ctx;
    protected ViewGroup xmlView;
    protected String title;
    protected String desc;
    private String defaultvalue;
    protected String rightText;
    /**
     * The default Text matches none of the branches in toView, so the EditText keeps whatever
     * input type the layout gives it.
     */
    private AutoCompleteEditTextFormItem.MyInputType myInputType = AutoCompleteEditTextFormItem.MyInputType.Text;
    /**
     * When true, the title is shown as a separate label above the field. When false, the title
     * becomes the field's hint.
     */
    public boolean disableHint = false;
    /**
     * Only toView reads this, so calling setNoMarginBottom after the row is built leaves the
     * margin visible.
     */
    protected boolean noMarginBtm;
    /**
     * Set by any change of the text after the default value is in place.
     */
    public boolean isEdited;

    /**
     * Only stores values and inflates nothing, so setters called before the first toView or
     * accessor call still take effect.
     */
    public EditTextFormItem(Activity ctx, ViewGroup parent, String title, String desc, String defaultvalue) {
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
        this.desc = desc;
        this.defaultvalue = defaultvalue;
    }

    /**
     * Uses a row that already exists (holding the ids of infl_edittext_formitem) instead of
     * inflating one.
     */
    public void setViewGroupFromXml(ViewGroup xml) {
        // Must come before any call that builds the row; once root exists, toView returns it and
        // xml is ignored. It applies all settings at once, so setters must be called before it.
        xmlView = xml;
        toView();
    }

    /**
     * Like the input-type setters, this only takes effect if called before the row is built.
     */
    public EditTextFormItem setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public EditTextFormItem setPhoneInput() {
        myInputType = AutoCompleteEditTextFormItem.MyInputType.PhoneNumber;
        return this;
    }

    public EditTextFormItem setEmailInput() {
        myInputType = AutoCompleteEditTextFormItem.MyInputType.EmailAddress;
        return this;
    }

    public EditTextFormItem setDecimalInput() {
        myInputType = AutoCompleteEditTextFormItem.MyInputType.Decimal;
        return this;
    }

    public EditTextFormItem setIntegerInput() {
        myInputType = AutoCompleteEditTextFormItem.MyInputType.Integer;
        return this;
    }

    public EditTextFormItem setPasswordInput() {
        myInputType = AutoCompleteEditTextFormItem.MyInputType.Password;
        return this;
    }

    public EditTextFormItem setNoMarginBottom() {
        noMarginBtm = true;
        return this;
    }

    public void focus() {
        getEditText().requestFocus();
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
    }

    public EditText getEditText() {
        return toView().findViewById(R.id.et);
    }

    public void setEnabled(boolean en) {
        getEditText().setEnabled(en);
    }

    /**
     * Once the row is built, this fires the TextWatcher, so setting the text from code also sets
     * isEdited to true.
     */
    public void setValue(String value) {
        getEditText().setText(value);
    }

    public String getValue() {
        return getEditText().getText().toString();
    }

    public boolean isEdited() {
        return isEdited;
    }

    /**
     * The text stays selectable but can no longer be changed.
     */
    public void readonly() {
        EditText et = getEditText();
        // A null key listener blocks typing, and making the field unfocusable keeps the keyboard
        // from opening on tap.
        et.setKeyListener(null);
        et.setFocusable(false);
        et.setCursorVisible(false);
    }

    public void makeMultipleLine(int minLines, int maxLines) {
        EditText et = getEditText();
        et.setSingleLine(false);
        // This replaces the input type chosen in toView, so a number, email or password item loses
        // that type after this call.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        et.setMinLines(minLines);
        et.setMaxLines(maxLines);
        et.setGravity(Gravity.TOP | Gravity.START);
    }

    /**
     * A resource id of 0 or less hides the image. The click listener is attached either way.
     */
    public void showCustomRightImage(int myimgres, View.OnClickListener onClickListener) {
        // The same image serves as the password toggle, so calling this on a password item
        // replaces the toggle's click listener and alpha.
        MyImageView rightimg = toView().findViewById(R.id.see_pwd_img);
        if (myimgres > 0) {
            rightimg.setImageResource(myimgres);
            rightimg.setImageAlpha(255);
            rightimg.setVisibility(View.VISIBLE);
        } else {
            rightimg.setVisibility(View.GONE);
        }
        rightimg.setOnClickListener(onClickListener);
    }

    public void setDesc(String desc) {
        this.desc = desc;
        // Before the row is built, only the field is stored; toView calls this method again to
        // apply it.
        if (root == null) {
            return;
        }
        TextView descTV = root.findViewById(R.id.descTV);
        if (desc != null && desc.length() > 0) {
            descTV.setVisibility(View.VISIBLE);
            descTV.setText(desc);
        } else {
            descTV.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the view once. Later calls return the same root without reapplying any settings.
     */
    public ViewGroup toView() {
        if (root != null) {
            return root;
        }
        if (xmlView != null) {
            root = xmlView;
        } else {
            // The parent is passed so layout params are resolved, but the view is not attached;
            // the caller must add root to a parent.
            root = (ViewGroup) LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_edittext_formitem, parent, false);
        }
        setDesc(desc);
        TextView rightTV = root.findViewById(R.id.etRightTV);
        rightTV.setVisibility(rightText != null && rightText.length() > 0 ? View.VISIBLE : View.GONE);
        rightTV.setText(rightText);
        final EditText et = root.findViewById(R.id.et);
        TextView titleTV = root.findViewById(R.id.titleTV);
        // The title becomes a label only if disableHint was set before building and the title is
        // non-empty. Otherwise it becomes the hint, and a null title clears the hint.
        if (disableHint && title != null && title.length() > 0) {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
            et.setHint(null);
        } else {
            titleTV.setVisibility(View.GONE);
            et.setHint(title);
        }
        View date = root.findViewById(R.id.datetv);
        // datetv is null-checked because a group from xml may lack it; see_pwd_img has no such
        // check, so it must exist.
        if (date != null) date.setVisibility(View.GONE);
        root.findViewById(R.id.see_pwd_img).setVisibility(View.GONE);
        et.setVisibility(View.VISIBLE);
        // With the text set before the watcher is attached, isEdited is still false right after
        // the row is built.
        et.setText(defaultvalue);
        // Added after the default is set, so only later changes count as edits.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isEdited = true;
            }
        });
        if (myInputType == AutoCompleteEditTextFormItem.MyInputType.Integer) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (myInputType == AutoCompleteEditTextFormItem.MyInputType.EmailAddress) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (myInputType == AutoCompleteEditTextFormItem.MyInputType.Decimal) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (myInputType == AutoCompleteEditTextFormItem.MyInputType.PhoneNumber) {
            et.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (myInputType == AutoCompleteEditTextFormItem.MyInputType.Password) {
            // Kept in a variable so the toggle can compare the current input type against exactly
            // this combination.
            final int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            et.setInputType(hidden);
            final MyImageView seepwd = root.findViewById(R.id.see_pwd_img);
            seepwd.setVisibility(View.VISIBLE);
            seepwd.setImageAlpha(120);
            // Each tap switches between hidden and plain text; full alpha marks plain text.
            seepwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, the first tap finds the type equal to hidden, switches to plain
                    // text with no suggestions and sets alpha to 255. The next tap finds the type
                    // no longer equals hidden, so it restores hidden and sets alpha to 120.
                    boolean show = et.getInputType() == hidden;
                    et.setInputType(show ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : hidden);
                    seepwd.setImageAlpha(show ? 255 : 120);
                }
            });
        }
        if (noMarginBtm) {
            root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        }
        return root;
    }
}
