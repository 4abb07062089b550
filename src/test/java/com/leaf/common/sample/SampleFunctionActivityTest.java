package com.leaf.common.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.common.LeafUI;
import com.leaf.common.R;
import com.leaf.common.uiobject.ButtonFormItem;
import com.leaf.common.uiobject.CheckBoxFormItem;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.leaf.app.AppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class SampleFunctionActivityTest {

    private SampleFunctionActivity activity;

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = SampleFunctionActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(activity);
    }

    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        // The demo image already on disk keeps the screen from downloading it.
        File demo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test001.jpg");
        demo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(demo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        activity = Robolectric.buildActivity(SampleFunctionActivity.class).setup().get();
    }

    @Test
    public void formShowsItsItemsAndReadsBackWhatIsEntered() throws Exception {
        LinearLayout main = activity.findViewById(R.id.mainContent);
        assertEquals("form_demo()", ((TextView) main.getChildAt(0)).getText().toString());

        EditTextFormItem name = field("nameFormItem");
        assertEquals("default value here", name.getValue());
        assertFalse(name.isEdited());
        name.getEditText().setText("Aisha");
        assertEquals("Aisha", name.getValue());
        assertTrue(name.isEdited());

        EditTextFormItem quantity = field("quantityFormItem");
        assertEquals("pcs", ((TextView) quantity.toView().findViewById(R.id.etRightTV)).getText().toString());
        quantity.getEditText().setText("12");
        assertEquals("12", quantity.getValue());

        CheckBoxFormItem agree = field("checkBoxFormItem");
        agree.toView().performClick();
        assertTrue(agree.getCheckBox().isChecked());

        SpinnerFormItem category = field("spinnerFormItem");
        assertEquals("Category2", category.getSpinner().getSelectedItem());
        category.getSpinner().setSelection(2);
        assertEquals("Category3", category.getSpinner().getSelectedItem());

        DateFormItem dob = field("dateFormItem");
        assertEquals("2000-02-05", dob.getValue());
        dob.toView().findViewById(R.id.datetv).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        datePicker.updateDate(1999, 11, 31);
        ok(datePicker);
        assertEquals("1999-12-31", dob.getValue());
        assertTrue(dob.isEdited());

        DateFormItem booking = field("dateTimeFormItem");
        assertEquals("2000-02-05 09:30:00", booking.getValue());
        booking.promptDate();
        ok(((DatePickerDialog) latestDialog()));
        TimePickerDialog timePicker = (TimePickerDialog) latestDialog();
        timePicker.updateTime(14, 5);
        ok(timePicker);
        assertEquals("2000-02-05 14:05:00", booking.getValue());

        ButtonFormItem remarkBtn = field("remarkBtnFormItem");
        remarkBtn.getButton().performClick();
        AlertDialog remarkDialog = (AlertDialog) latestDialog();
        EditText remarkEt = (EditText) LeafUI.getViewsByClass((ViewGroup) remarkDialog.getWindow().getDecorView(), EditText.class).get(0);
        remarkEt.setText("Leave at the guard house");
        ok(remarkDialog);
        assertEquals("Leave at the guard house", field("remark"));
    }

    @Test
    public void requiredTextPromptRefusesAnEmptyAnswer() {
        final String[] got = {null};
        LeafUI.showPromptRequiredText(activity, "Late", "Enter the reason", "", "OK", new LeafUI.PromptInputTextCallback() {
            @Override
            public void getText(String text) {
                got[0] = text;
            }
        }, false);
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText et = (EditText) LeafUI.getViewsByClass((ViewGroup) dialog.getWindow().getDecorView(), EditText.class).get(0);
        et.setText("   ");
        ok(dialog);
        assertTrue(dialog.isShowing());
        assertNull(got[0]);
        assertEquals("Enter the reason", et.getError().toString());

        et.setText("Traffic jam");
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals("Traffic jam", got[0]);
    }
}
