/*
 * Builds a form row with a title, an optional description and a spinner, either inflating its own
 * layout or filling one supplied from XML. toView builds the row once and caches it in rootView.
 * Every getter calls toView first, so any of them may be called before the view exists. isEdited
 * becomes true once a selection differs from the last recorded position, and every selection event
 * is also forwarded to the external listener.
 */
package com.leaf.common.uiobject;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;

import java.util.Arrays;

/**
 * Form item with a title, an optional description and a spinner
 */
public class SpinnerFormItem {
    private Activity ctx;
    private ViewGroup parent;
    private ViewGroup rootView;
    protected ViewGroup xmlView;
    private String title;
    private String desc;
    private String[] items;
    private String defaultvalue;
    public boolean isEdited;
    private AdapterView.OnItemSelectedListener listener;
    private boolean noMarginBtm;
    /**
     * Holds -1 until setSpinnerItems records the spinner's initial selection.
     */
    private int lastPosition = -1;

    public SpinnerFormItem(Activity ctx, ViewGroup parent, String title, String desc, String[] items, String defaultvalue){
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
        this.desc = desc;
        this.items = items;
        this.defaultvalue = defaultvalue;
    }

    /**
     * This only takes effect if toView has not already cached an inflated view.
     */
    public void setViewGroupFromXml(ViewGroup v){
        this.xmlView = v;
        toView();
    }

    public SpinnerFormItem show(boolean show){
        if(rootView == null) toView();
        rootView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public Spinner getSpinner(){
        if(rootView == null) toView();
        return (Spinner) rootView.findViewById(R.id.spinner);
    }

    public void setEnabled(boolean enabled){
        getSpinner().setEnabled(enabled);
    }

    /**
     * This takes effect only if called before toView builds the row.
     */
    public SpinnerFormItem setNoMarginBottom(){
        noMarginBtm = true;
        return this;
    }

    public boolean isEdited(){
        return isEdited;
    }

    public MyImageView getRightImageView(){
        if(rootView == null) toView();
        return (MyImageView)rootView.findViewById(R.id.rightimg);
    }

    public ViewGroup toView(){
        if(rootView != null) return rootView;
        if(xmlView != null) rootView = xmlView;
        else rootView = (ViewGroup) LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_spinner_formitem, parent, false);
        if(title != null && title.length() > 0) ((TextView)rootView.findViewById(R.id.titleTV)).setText(title);
        else rootView.findViewById(R.id.titleTV).setVisibility(View.GONE);
        if(desc != null && desc.length() > 0){
            rootView.findViewById(R.id.descTV).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.descTV)).setText(desc);
        }
        else rootView.findViewById(R.id.descTV).setVisibility(View.GONE);
        // setSpinnerItems calls getSpinner, which calls toView again; because rootView is already
        // set, that call returns at once.
        setSpinnerItems(items);

        final Spinner sp = (Spinner) rootView.findViewById(R.id.spinner);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The callback for the preset selection matches lastPosition, so it does not count
                // as an edit; only a changed position does.
                if(position != lastPosition){
                    isEdited = true;
                }
                lastPosition = position;
                if(listener != null) listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(listener != null) listener.onNothingSelected(parent);
            }
        });

        if(noMarginBtm) rootView.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        return rootView;
    }

    public void setSpinnerItems(String[] items){
        Spinner spinner = getSpinner();
        spinner.setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, items));
        if(defaultvalue != null){
            // The default is found by equality; for example, items {"A","B"} with default "B"
            // selects index 1. A missing default leaves the spinner's own initial selection.
            int i = Arrays.asList(items).indexOf(defaultvalue);
            if(i >= 0){
                spinner.setSelection(i);
            }
        }
        // Records the current selection so that the first callback is not taken as a user edit.
        lastPosition = spinner.getSelectedItemPosition();
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        this.listener = listener;
    }
}
