/*
 * Fills one LinearLayout with demonstration widgets in four titled sections: form inputs, custom
 * views and dialogs, date formatting, and network calls. onCreate inflates the layout, looks up
 * mainContent, and then runs the four section builders in order. Each builder appends its views to
 * that shared container, so the order of the calls is the order on screen. Form items are kept in
 * fields, and the remark field carries text from the popup editor's save callback to the next time
 * the popup is opened. The network section shows a loading indicator before each asynchronous
 * request and hides it from the completion callbacks.
 */
package com.leaf.common.sample;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.R;
import com.leaf.common.uiobject.ButtonFormItem;
import com.leaf.common.uiobject.CheckBoxFormItem;
import com.leaf.common.uiobject.CommonTextAndThumbnailView;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextDialog;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;
import com.leaf.common.view.MyActivity;
import com.leaf.common.view.MyImageView;

import java.io.File;
import java.util.Date;

public class SampleFunctionActivity extends MyActivity {

    /**
     * Assigned in onCreate and used by every demo section to add its views, so it must be set
     * before any builder runs.
     */
    private LinearLayout mainContent;

    private EditTextFormItem nameFormItem;
    private EditTextFormItem passwordFormItem;
    private EditTextFormItem quantityFormItem;
    private EditTextFormItem phoneFormItem;
    private CheckBoxFormItem checkBoxFormItem;
    private DateFormItem dateFormItem;
    private DateFormItem dateTimeFormItem;
    private SpinnerFormItem spinnerFormItem;
    private ButtonFormItem remarkBtnFormItem;
    private ButtonFormItem submitBtnFormItem;
    /**
     * The latest text saved from the remark popup. It starts empty, is passed as the starting text
     * each time the popup is built, and is replaced on each save.
     */
    private String remark = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById; otherwise there is no view hierarchy to
        // search and the lookup returns null.
        setContentView(R.layout.layout_linearlayout);

        mainContent = (LinearLayout) findViewById(R.id.mainContent);

        // Sections are appended in this order, so reordering these calls reorders the screen.
        form_demo();
        ui_demo();
        date_demo();
        network_demo();

    }

    /**
     * Each braced block creates one form item bound to ctx and mainContent, configures it, and
     * appends its toView() result to the container.
     */
    private void form_demo() {
        __addDarkGrayTitleTextView(mainContent, "form_demo()");
        {
            nameFormItem = new EditTextFormItem(ctx, mainContent, "Name", "Small description text", "default value here");
            nameFormItem.getEditText();
            mainContent.addView(nameFormItem.toView());
        }
        {
            passwordFormItem = new EditTextFormItem(ctx, mainContent, "Password", "", "");
            passwordFormItem.setPasswordInput();
            mainContent.addView(passwordFormItem.toView());
        }
        {
            // Starts at "1" and is restricted to integer input, with "pcs" set as its right-hand
            // text.
            quantityFormItem = new EditTextFormItem(ctx, mainContent, "Quantity", "", "1");
            quantityFormItem.setIntegerInput();
            quantityFormItem.setRightText("pcs");
            mainContent.addView(quantityFormItem.toView());
        }
        {
            phoneFormItem = new EditTextFormItem(ctx, mainContent, "Phone Number", "Will show numeric keyboard", "");
            phoneFormItem.setPhoneInput();
            mainContent.addView(phoneFormItem.toView());
        }
        {
            checkBoxFormItem = new CheckBoxFormItem(ctx, mainContent, "Tick To Agree", "", false, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
            checkBoxFormItem.getCheckBox();
            mainContent.addView(checkBoxFormItem.toView());
        }
        {
            // The initial value is a date-only string. The booking item below passes a date-time
            // string plus true, so the two items are given differently shaped text.
            dateFormItem = new DateFormItem(ctx, mainContent, "Date of Birth", "", "2000-02-05");
            dateFormItem.setOnDateChangeListener(new DateFormItem.OnDateChangeListener() {
                @Override
                public void OnDateChanged(Date date) {

                }
            });
            mainContent.addView(dateFormItem.toView());
        }
        {
            dateTimeFormItem = new DateFormItem(ctx, mainContent, "Booking Time", "Select time as well", "2000-02-05 09:30:00", true);
            dateTimeFormItem.setOnDateChangeListener(new DateFormItem.OnDateChangeListener() {
                @Override
                public void OnDateChanged(Date date) {

                }
            });
            mainContent.addView(dateTimeFormItem.toView());
        }
        {
            String[] arr = new String[]{"Category1", "Category2", "Category3"};
            // The default "Category2" matches the second entry of arr.
            spinnerFormItem = new SpinnerFormItem(ctx, mainContent, "Category Dropdown", "", arr, "Category2");
            spinnerFormItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mainContent.addView(spinnerFormItem.toView());
        }
        {
            remarkBtnFormItem = new ButtonFormItem(ctx, mainContent, "Edit Remark In Popup");
            remarkBtnFormItem.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click builds a new dialog seeded with the current remark. The save
                    // callback writes the result back to the field, so a later click starts from
                    // the last saved text.
                    new EditTextDialog(ctx, "Remark", remark, new EditTextDialog.OnSave() {
                        @Override
                        public void onSave(String result) {
                            remark = result;
                        }
                    });
                }
            });
            mainContent.addView(remarkBtnFormItem.toView());
        }
        {
            submitBtnFormItem = new ButtonFormItem(ctx, mainContent, "Submit");
            submitBtnFormItem.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Your logic here
                }
            });
            mainContent.addView(submitBtnFormItem.toView());
        }
    }

    private void ui_demo() {
        __addDarkGrayTitleTextView(mainContent, "ui_demo()");
        {
            CommonTextAndThumbnailView obj = new CommonTextAndThumbnailView(ctx, mainContent);
            // Three strings are passed; the third contains a newline to add a further line. The
            // left marker is then turned on and the left image hidden.
            obj.setText("2 of more lines of text", "Left blue", "No Icon\nCan add more line like this");
            obj.showLeftMarker(true);
            obj.hideLeftImageView();
            obj.setTopRightMiniText("mini text");
            mainContent.addView(obj.toView());
        }
        {
            CommonTextAndThumbnailView obj = new CommonTextAndThumbnailView(ctx, mainContent);
            // Uses the single centred text instead of the three-string form and fills both side
            // images from the same drawable.
            obj.setCenterText("Vertically Center Text. With left and right icons.");
            obj.getLeftImageView().setupResourcePhoto(R.drawable.icon_save);
            obj.getRightImageView().setupResourcePhoto(R.drawable.icon_save);
            mainContent.addView(obj.toView());
        }
        __addCenterTextView(mainContent, "Center Text View (for simple description)");
        {
            Button btn = new Button(ctx);
            btn.setText("Show Confirm Popup");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Arguments run title, message, "Yes" label, "No" label, then one listener per
                    // button. Each listener only reports which choice was made in a message box.
                    LeafUI.showPrompt(ctx, "Confirmation", "Confirm submit?", "Yes", "No",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    LeafUI.showMessageBox(ctx, "Title", "Yes Clicked", null);
                                }
                            },
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    LeafUI.showMessageBox(ctx, "Title", "No Clicked", null);
                                }
                            });
                }
            });
            mainContent.addView(btn);
        }
        {
            TextView tv = new TextView(ctx);
            tv.setText("Make me bold. Make me smaller by 20%. Make me red. Make me strikethrough.");
            // Each styling call receives a phrase copied verbatim from the text set above, so
            // setText must run first and the phrases must stay in sync with it. The 0.8f factor
            // gives 80 percent size, the 20 percent reduction the text describes.
            LeafUI.textviewMakeBold(tv, "Make me bold.");
            LeafUI.textviewSetColor(tv, "Make me red.", Color.RED);
            LeafUI.textviewSetRelativeSize(tv, "Make me smaller by 20%.", 0.8f);
            LeafUI.textviewMakeStrikethrough(tv, "Make me strikethrough.");
            mainContent.addView(tv);
        }
        {
            // The same pixel size drives both the layout params and the decode request, so the
            // bitmap is requested at the size it is shown. At a density of 2.0, a 50 dp square is
            // 100 by 100 px.
            int dimensionInPixels = LeafUI.convertDpToPx(ctx, 50);
            ImageView iv = new ImageView(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimensionInPixels, dimensionInPixels);
            iv.setLayoutParams(lp);
            iv.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), R.drawable.icon_share, dimensionInPixels, dimensionInPixels));
            mainContent.addView(iv);
        }
        {
            int dimensionInPixels = LeafUI.convertDpToPx(ctx, 50);
            MyImageView imageView = new MyImageView(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimensionInPixels, dimensionInPixels);
            imageView.setLayoutParams(lp);
            // Besides the remote URL and 0, a file named test001.jpg in the public Downloads
            // directory is passed.
            imageView.setupUrlPhoto_LocalOnly("http://cloud.sample-vendor.example/web/images/ic_launcher.png", 0, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test001.jpg"));
            mainContent.addView(imageView);
        }
    }

    private void date_demo() {
        __addDarkGrayTitleTextView(mainContent, "date_demo()");
        {
            // One Date is captured so that every format below renders the same instant; nowStr is
            // reused for each label.
            Date now = new Date();

            String nowStr = LeafUtility.dateformatter_nicedate_withday.format(now);
            __addCenterTextView(mainContent, "Nice Date With Day Format\n" + nowStr);

            nowStr = LeafUtility.dateformatter_nicedatetime.format(now);
            __addCenterTextView(mainContent, "Nice Date Time Format\n" + nowStr);

            nowStr = LeafUtility.dateformatter_nicedatetimesecond_withday.format(now);
            __addCenterTextView(mainContent, "Nice Date Time Second With Day Format\n" + nowStr);

            nowStr = LeafUtility.dateformatter_nicemonthyear.format(now);
            __addCenterTextView(mainContent, "Nice Month Year Format\n" + nowStr);

            nowStr = LeafUtility.dateformatter_sqldatetime.format(now);
            __addCenterTextView(mainContent, "Sql date time Format\n" + nowStr);

            // Epoch seconds come from a separate LeafUtility call rather than from now, so this
            // value can differ slightly from the formatted times.
            nowStr = String.valueOf(LeafUtility.getEpochSeconds());
            __addCenterTextView(mainContent, "Epoch second\n" + nowStr);
        }
    }

    private void network_demo() {
        __addDarkGrayTitleTextView(mainContent, "network_demo()");
        {
            Button btn = new Button(ctx);
            btn.setText("Load html source of sample-vendor.example");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadLeafHtmlSource();
                }
            });
            mainContent.addView(btn);
        }

        {Button btn = new Button(ctx);
            btn.setText("Download Photo Asynchrously");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declared final so the success runnable can delete it. It uses the same
                    // Downloads directory as the image demo but a different file name.
                    final File downloadToFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test002.jpg");
                    // The indicator is shown before the download starts, and both the success and
                    // error runnables hide it, so it is cleared whichever runnable runs.
                    __showLoadingIndicator(false);
                    Runnable success = new Runnable() {
                        @Override
                        public void run() {
                            __hideLoadingIndicator();
                            LeafUtility.toast(ctx, "Success!!!!! Deleting downloaded file..");
                            // The file is deleted right after the success toast, so a successful
                            // run leaves nothing behind in Downloads.
                            downloadToFile.delete();
                        }
                    };
                    Runnable error = new Runnable() {
                        @Override
                        public void run() {
                            __hideLoadingIndicator();
                            LeafUtility.toast(ctx, "Error!!!!!");
                        }
                    };
                    // The success and error runnables are passed last, after the target file and a
                    // null argument.
                    LeafHttp.downloadFileAsync(ctx, "https://cloud.sample-vendor.example/web/images/ic_launcher.png", downloadToFile, null, success, error);
                }
            });
            mainContent.addView(btn);
        }




    }

    /**
     * Posts the body abc=1 and shows the reply. A retry calls this same method again, which
     * re-shows the loading indicator before sending the new request.
     */
    private void loadLeafHtmlSource() {
        __showLoadingIndicator(false);
        LeafHttp.postAsync(ctx, "http://sample-vendor.example", "abc=1", new LeafHttp.PostResponse() {
            @Override
            public void processResponse(String str) {
                // finished is checked before any UI work, so a reply that arrives after the
                // activity has closed returns without touching its views.
                if (finished) {
                    //Activity had closed
                    return;
                }
                __hideLoadingIndicator();
                // The exact reply "-99" takes the retry branch: instead of a message box, a centre
                // button is shown whose runnable repeats the whole request.
                if (str.equals("-99")) {
                    __showCenterButton(new Runnable() {
                        @Override
                        public void run() {
                            loadLeafHtmlSource();
                        }
                    });
                } else {
                    // Any other reply is shown in full as the message-box text.
                    LeafUI.showMessageBox(ctx, "html source", str, null);
                }
            }
        });
    }

}
