/*
 * Builds a labelled form row around an autocomplete text field and keeps a reference to the row so
 * the value can be read and written later. The setters only store flags. toView reads them once,
 * when it inflates or adopts the root view, and that single pass sets the label, hint, input type,
 * width, margin and clear button. After that, getEditText, getValue and setValue work on the
 * cached root. setSuggestions attaches a dropdown adapter on its first call and replaces the list
 * on every call. A dropdown click passes its position and the entry of originalObjects at that
 * same index to selectedCallback.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteEditTextFormItem {
    protected ViewGroup root;
    protected ViewGroup parent;
    protected Activity ctx;
    protected ViewGroup xmlView;
    protected String title;
    protected String desc;
    /**
     * Initial text that toView applies, and the baseline that isEdited is measured against; null
     * is compared as "".
     */
    private String defaultvalue;
    protected String rightText;
    private int etWidth;
    private MyInputType myInputType = MyInputType.Text;
    /**
     * Read only inside toView. When true, the title goes into a separate label and the hint is
     * cleared. When false, the label is hidden and a non-empty title becomes the hint. Set it
     * before the view is built.
     */
    public boolean disableHint = true;
    private AutoSuggestAdapter autoSuggestAdapter;
    protected boolean noMarginBtm;
    private boolean showClearBtn = false;
    public AutoCompleteSelectedCallback selectedCallback;
    /**
     * Parallel to the suggestion strings: index i here belongs to dropdown row i. setSuggestions
     * replaces it on each call and substitutes an empty list for null.
     */
    public ArrayList<Object> originalObjects;
    /**
     * Set to true by the watcher in toView once the text differs from defaultvalue; nothing in
     * this class sets it back to false.
     */
    public boolean isEdited;

    public enum MyInputType {
        Text, Integer, Decimal, PhoneNumber, EmailAddress, Password
    }

    public AutoCompleteEditTextFormItem(Activity ctx, ViewGroup parent, String title, String desc, String defaultvalue) {
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
        this.desc = desc;
        this.defaultvalue = defaultvalue;
    }

    /**
     * The given layout is used instead of inflating one, and toView runs at once, so setters
     * called after this no longer affect the layout.
     */
    public void setViewGroupFromXml(ViewGroup xml) {
        xmlView = xml;
        toView();
    }

    /**
     * Like the other setters, this only stores the value. toView applies it once, so calling it
     * after the view exists changes nothing.
     */
    public AutoCompleteEditTextFormItem setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    public AutoCompleteEditTextFormItem setPhoneInput() {
        myInputType = MyInputType.PhoneNumber;
        return this;
    }

    public AutoCompleteEditTextFormItem setEmailInput() {
        myInputType = MyInputType.EmailAddress;
        return this;
    }

    public AutoCompleteEditTextFormItem setDecimalInput() {
        myInputType = MyInputType.Decimal;
        return this;
    }

    public AutoCompleteEditTextFormItem setIntegerInput() {
        myInputType = MyInputType.Integer;
        return this;
    }


    public AutoCompleteEditTextFormItem showClearBtn() {
        showClearBtn = true;
        return this;
    }
    public AutoCompleteEditTextFormItem setPasswordInput() {
        myInputType = MyInputType.Password;
        return this;
    }

    public AutoCompleteEditTextFormItem setEditTextWidth(int px) {
        etWidth = px;
        return this;
    }

    /**
     * Has no effect until toView has created root.
     */
    public AutoCompleteEditTextFormItem show(boolean show) {
        if (root != null) {
            root.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * Needs the view to be built, since both calls go through getEditText.
     */
    public void focus() {
        getEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getEditText(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns null until toView or setViewGroupFromXml has set root.
     */
    public AppCompatAutoCompleteTextView getEditText() {
        if(root==null){
            return null;
        }
        return root.findViewById(R.id.et);
    }

    /**
     * toView hides this view and shows the edit text instead.
     */
    public TextView getDateTextView() {
        if(root==null){
            return null;
        }
        return root.findViewById(R.id.datetv);
    }

    public void setEnabled(boolean en) {
        getEditText().setEnabled(en);
    }

    public void setValue(String value) {
        setValue(value,false);
    }

    /**
     * setText already triggers the toView watcher, which applies the same clear-button rule.
     * Passing true applies the rule here as well, directly.
     */
    public void setValue(String value,boolean setClearBtn) {
        AppCompatAutoCompleteTextView et = getEditText();
        if (et != null) {
            et.setText(value);
            if (setClearBtn) {
                if (showClearBtn && value.length() > 0) {
                    root.findViewById(R.id.clearBtn).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.clearBtn).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns "" rather than null before the view exists.
     */
    public String getValue() {
        AppCompatAutoCompleteTextView et = getEditText();
        if (et != null) {
            return et.getText().toString();
        }
        return "";
    }

    public AutoCompleteEditTextFormItem setNoMarginBottom() {
        noMarginBtm = true;
        return this;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void readonly() {
        // Remember the current value in the tag and restore it whenever the text changes
        getEditText().setTag(getValue());
        getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restoring the text through setText fires this watcher again, but the text then
                // equals the tag, so the loop stops after one round. For example, with tag "abc",
                // typing "abcd" resets the text to "abc" and the second pass does nothing. The
                // toView watcher also sees both changes.
                if (!s.toString().equals(getEditText().getTag().toString())) {
                    getEditText().setText(getEditText().getTag().toString());
                }
            }
        });
    }

    /**
     * Uses the same image slot as the password toggle. A resource id of 0 or less hides the image
     * but still attaches the listener. Needs root to be built.
     */
    public void showCustomRightImage(int myimgres, View.OnClickListener onClickListener) {
        MyImageView rightimg = root.findViewById(R.id.see_pwd_img);
        if (myimgres > 0) {
            rightimg.setImageResource(myimgres);
            rightimg.setVisibility(View.VISIBLE);
        } else {
            rightimg.setVisibility(View.GONE);
        }
        rightimg.setOnClickListener(onClickListener);
    }

    /**
     * A null or empty desc hides the label instead of showing empty text.
     */
    public void setDesc(String desc) {
        if(root==null){
            return;
        }
        if (desc != null && desc.length() > 0) {
            root.findViewById(R.id.descTV).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.descTV)).setText(desc);
        } else {
            root.findViewById(R.id.descTV).setVisibility(View.GONE);
        }
    }

    /**
     * Builds only once. Later calls return the cached root and do not reapply settings changed in
     * between.
     */
    public ViewGroup toView() {
        if (root != null) {
            return root;
        }
        if (xmlView != null) {
            root = xmlView;
        } else {
            root = (ViewGroup) LayoutInflater.from(ctx.getBaseContext()).inflate(
                    R.layout.infl_autocomplete_edittext_formitem, parent, false);
        }
        setDesc(desc);
        if (rightText != null && rightText.length() > 0) {
            root.findViewById(R.id.etRightTV).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.etRightTV)).setText(rightText);
        } else {
            root.findViewById(R.id.etRightTV).setVisibility(View.GONE);
        }
        AppCompatAutoCompleteTextView et = root.findViewById(R.id.et);
        TextView date = root.findViewById(R.id.datetv);
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        if (disableHint) {
            root.findViewById(R.id.titleTV).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.titleTV)).setText(title);
            et.setHint(null);
        } else {
            root.findViewById(R.id.titleTV).setVisibility(View.GONE);
            if (title != null && title.length() > 0) {
                et.setHint(title);
            }
        }

        date.setVisibility(View.GONE);
        et.setVisibility(View.VISIBLE);
        // The watcher is attached before setText(defaultvalue), so it also runs for the initial
        // text. That text equals the default, so isEdited stays false. For example, with
        // defaultvalue null the field shows "", which matches the "" that null is compared as.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(defaultvalue == null ? "" : defaultvalue)) {
                    isEdited = true;
                }
                if (showClearBtn && s.toString().length() > 0) {
                    root.findViewById(R.id.clearBtn).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.clearBtn).setVisibility(View.GONE);
                }
            }
        });
        et.setText(defaultvalue);
        // Integer and Password call setInputType. The other types call setRawInputType, which
        // changes the keyboard type without replacing the key listener. Text leaves whatever the
        // layout defines.
        if (myInputType == MyInputType.Integer) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (myInputType == MyInputType.EmailAddress) {
            et.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
        } else if (myInputType == MyInputType.Decimal) {
            et.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
        } else if (myInputType == MyInputType.PhoneNumber) {
            et.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else if (myInputType == MyInputType.Password) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            MyImageView seepwd = root.findViewById(R.id.see_pwd_img);
            seepwd.setVisibility(View.VISIBLE);
            // Alpha 120 marks the hidden-password state, and the click handler switches it to 255
            // when the password is revealed.
            seepwd.setImageAlpha(120);
            seepwd.setTag("0");
            // Toggles between hidden ("0") and visible ("1") password text
            seepwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (seepwd.getTag().equals("0")) {
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        seepwd.setTag("1");
                        seepwd.setImageAlpha(255);
                    } else {
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        seepwd.setTag("0");
                        seepwd.setImageAlpha(120);
                    }
                }
            });
        }
        // Only a positive width is applied; the default of 0 keeps the layout's width.
        if (etWidth > 0) {
            et.getLayoutParams().width = etWidth;
        }
        if (noMarginBtm) {
            root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        }
        // Clearing goes through setText, so the watcher hides the clear button and sets isEdited
        // if the default was non-empty.
        root.findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEditText().setText("");
            }
        });
        return root;
    }

    public void clearSuggestions() {
        setSuggestions(null, null);
    }

    /**
     * For example, with suggestions ["A","B"] and originals [o1,o2], choosing "B" reports position
     * 1 and o2. Null for either list is treated as an empty list.
     */
    public void setSuggestions(ArrayList<String> suggestions, ArrayList<Object> originalObject) {
        ArrayList<String> suggestions2=suggestions;
        if (suggestions2 == null) {
            suggestions2 = new ArrayList<>();
        }
        originalObjects = originalObject;
        if (originalObject == null) {
            originalObjects = new ArrayList<Object>();
        }
        // The adapter and click listener are created once and reused by later calls. A threshold
        // of 1 opens the dropdown after the first typed character.
        if (autoSuggestAdapter == null) {
            autoSuggestAdapter = new AutoSuggestAdapter(ctx, android.R.layout.simple_dropdown_item_1line);
            getEditText().setThreshold(1);
            getEditText().setAdapter(autoSuggestAdapter);
            getEditText().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // If originalObjects is shorter than the suggestion list, for instance empty
                    // because null was passed, get throws IndexOutOfBoundsException. It is caught
                    // and printed, and the callback is skipped.
                    try {
                        if (selectedCallback != null) {
                            selectedCallback.OnSelected(position, originalObjects.get(position));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        autoSuggestAdapter.setData(suggestions2);
        autoSuggestAdapter.notifyDataSetChanged();
    }

    public interface AutoCompleteSelectedCallback {
        void OnSelected(int selected, Object originalObject);
    }

    /**
     * getCount and getItem read mlistData rather than ArrayAdapter's own storage, so setData is
     * the only way items reach the dropdown.
     */
    public class AutoSuggestAdapter extends ArrayAdapter<String> implements Filterable {

        private List<String> mlistData = new ArrayList<>();

        public AutoSuggestAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Copies the elements, so later changes to the caller's list do not appear until the next
         * setData.
         */
        public void setData(List<String> list) {
            mlistData.clear();
            mlistData.addAll(list);
        }

        @Override
        public int getCount() {
            return mlistData.size();
        }

        @Override
        public String getItem(int position) {
            return mlistData.get(position);
        }

        public String getObject(int position) {
            return mlistData.get(position);
        }

        @Override
        public Filter getFilter() {
            // No filtering: the full suggestion list is always offered
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        filterResults.values = mlistData;
                        filterResults.count = mlistData.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }
}
