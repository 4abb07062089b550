// Stand-in for MultiSelectionSpinner (com.guna.libmultispinner, not served): a Spinner whose click
// opens a multiple-choice dialog; each (un)tick is reported at once, the full selection when the
// dialog closes or the selection is set; the spinner shows the selected items joined by ", ".
package com.guna.libmultispinner;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionSpinner extends Spinner {
    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(MultiSelectionSpinner spinner, List<Integer> indices);

        void selectedStrings(MultiSelectionSpinner spinner, List<String> strings);

        void justSelectedIndex(MultiSelectionSpinner spinner, int selectedIndex);

        void justDeselectedIndex(MultiSelectionSpinner spinner, int deselectedIndex);
    }

    private final ArrayAdapter<String> display;
    private List<String> items = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private OnMultipleItemsSelectedListener listener;
    private AlertDialog dialog;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        display = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(display);
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selected = new boolean[items.size()];
        refresh();
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) if (selected[i]) l.add(i);
        return l;
    }

    @Override
    public void setSelection(int index) {
        if (selected == null || index < 0 || index >= selected.length) return;
        for (int i = 0; i < selected.length; i++) modifyCheckBoxAt(i, i == index);
        notifySelection();
    }

    public void modifyCheckBoxAt(int index, boolean checked) {
        selected[index] = checked;
        if (dialog != null) dialog.getListView().setItemChecked(index, checked);
        refresh();
    }

    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public boolean performClick() {
        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), selected, (d, which, isChecked) -> {
                    selected[which] = isChecked;
                    refresh();
                    if (listener == null) return;
                    if (isChecked) listener.justSelectedIndex(this, which);
                    else listener.justDeselectedIndex(this, which);
                })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> {
                    dialog = null;
                    notifySelection();
                })
                .show();
        for (int i = 0; i < selected.length; i++) dialog.getListView().setItemChecked(i, selected[i]);
        return true;
    }

    private void notifySelection() {
        if (listener == null) return;
        List<Integer> indices = getSelectedIndices();
        List<String> strings = new ArrayList<>();
        for (int i : indices) strings.add(items.get(i));
        listener.selectedIndices(this, indices);
        listener.selectedStrings(this, strings);
    }

    private void refresh() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) if (selected[i]) sb.append(sb.length() > 0 ? ", " : "").append(items.get(i));
        display.clear();
        display.add(sb.toString());
    }
}
