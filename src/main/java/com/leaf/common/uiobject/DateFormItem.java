package com.leaf.common.uiobject;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Form row showing a date, or a date and time, picked with the system pickers when tapped. The
 * value is kept as a Date and read or written as SQL text ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss").
 */
public class DateFormItem {
    private ViewGroup root;
    private Activity ctx;
    private ViewGroup parent;
    private String title;
    private String desc;
    private boolean withTime;
    private boolean noMarginBtm;
    private Date date;
    private OnDateChangeListener listener;
    /**
     * Set when the user picks a value; setValue and setDate leave it alone.
     */
    public boolean isEdited;

    public interface OnDateChangeListener {
        void OnDateChanged(Date date);
    }

    public DateFormItem(Activity ctx, ViewGroup parent, String title, String desc, String defaultSql) {
        this(ctx, parent, title, desc, defaultSql, false);
    }

    public DateFormItem(Activity ctx, ViewGroup parent, String title, String desc, String defaultSql, boolean withTime) {
        this.ctx = ctx;
        this.parent = parent;
        this.title = title;
        this.desc = desc;
        this.withTime = withTime;
        this.date = parseSql(defaultSql);
    }

    /**
     * Accepts a date with seconds, with minutes, or without time. Anything else gives null.
     */
    private static Date parseSql(String sql) {
        if (sql == null || sql.length() == 0) return null;
        Date d = LeafUtility.convertSqlDateTimeToDate(sql);
        if (d == null) d = LeafUtility.convertStringToDate(sql, "yyyy-MM-dd HH:mm");
        if (d == null) d = LeafUtility.convertStringToDate(sql, "yyyy-MM-dd");
        return d;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    public DateFormItem setNoMarginBottom() {
        noMarginBtm = true;
        if (root != null) root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        return this;
    }

    /**
     * Null while no date is set.
     */
    public Date getDate() {
        return date;
    }

    /**
     * The SQL text of the date, with time when the item has time, or "" when unset.
     */
    public String getValue() {
        if (date == null) return "";
        return withTime ? LeafUtility.dateformatter_sqldatetime.format(date) : LeafUtility.dateformatter_sqldate.format(date);
    }

    public void setValue(String sql) {
        setDate(parseSql(sql));
    }

    public void setDate(Date date) {
        this.date = date;
        updateText();
    }

    public void setEnabled(boolean enabled) {
        toView().findViewById(R.id.datetv).setEnabled(enabled);
    }

    public boolean isEdited() {
        return isEdited;
    }

    private void updateText() {
        if (root == null) return;
        TextView tv = root.findViewById(R.id.datetv);
        if (date == null) tv.setText("");
        else tv.setText((withTime ? LeafUtility.dateformatter_nicedatetime_withday : LeafUtility.dateformatter_nicedate_withday).format(date));
    }

    /**
     * Opens the date picker at the current value, or today, then the time picker when the item has
     * time. The new value is stored, marked as edited and passed to the listener.
     */
    public void promptDate() {
        final Calendar cal = Calendar.getInstance();
        if (date != null) cal.setTime(date);
        LeafUI.selectDateDialog(ctx, cal, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                cal.set(year, month, dayOfMonth);
                if (!withTime) {
                    picked(cal);
                    return;
                }
                LeafUI.selectTimeDialog(ctx, cal, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);
                        picked(cal);
                    }
                });
            }
        });
    }

    private void picked(Calendar cal) {
        if (!withTime) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
        }
        cal.set(Calendar.MILLISECOND, 0);
        isEdited = true;
        setDate(cal.getTime());
        if (listener != null) listener.OnDateChanged(date);
    }

    /**
     * Builds the row once; it holds descTV, so callers may change the description through it.
     */
    public ViewGroup toView() {
        if (root != null) return root;
        root = (ViewGroup) LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_edittext_formitem, parent, false);
        TextView titleTV = root.findViewById(R.id.titleTV);
        titleTV.setText(title);
        titleTV.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
        TextView descTV = root.findViewById(R.id.descTV);
        descTV.setText(desc);
        descTV.setVisibility(desc != null && desc.length() > 0 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.et).setVisibility(View.GONE);
        root.findViewById(R.id.etRightTV).setVisibility(View.GONE);
        root.findViewById(R.id.see_pwd_img).setVisibility(View.GONE);
        TextView tv = root.findViewById(R.id.datetv);
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDate();
            }
        });
        if (noMarginBtm) root.findViewById(R.id.marginbtm).setVisibility(View.GONE);
        updateText();
        return root;
    }
}
