/*
 * Lets a resident create, view, update, extend or delete one season pass request tied to a unit,
 * along with the holders listed on it. setupPage posts to iwantto/seasonpass.php.
 * loadFormResponseHandler stores the houses array and form_values, derives canEdit, canDelete and
 * canExtend, and calls processJson. processJson fills the unit spinner, and each selection on it
 * runs buildCopyShareUrl, buildForm and updateFieldsAndRequiredAfterChangeHouse. buildForm creates
 * each form item once and only refreshes it on later calls, while addNewSeasonPassHolder appends a
 * holder view to holderLL and a SeasonPassHolderInfo to holderInfos at the same index. A photo
 * pick records the holder index and slot before leaving the screen, and onActivityResult then
 * stores the resized file into that slot through gotImageSuccess; saveForm checks the selected
 * unit's rules and uploads fields and new photos in one request.
 */
package com.leaf.app.iwantto.seasonpass;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.ButtonFormItem;
import com.leaf.common.uiobject.CheckBoxFormItem;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the loaded JSON and every form item in fields so buildForm can run again after a unit
 * change, a save or an extension and reuse the existing views instead of adding a second copy of
 * each.
 */
public class RequestSeasonPassActivity extends LeafActivity {

    /**
     * Snapshot of one entry of housesJsonArray, built afresh by getSeasonPassHouseObject from the
     * unit selected at call time. Nothing updates it later, so code that may run after the
     * selection changed fetches a new one.
     */
    protected class SeasonPassHouse {
        protected String url;
        protected String unitid;
        protected String group_name;
        protected int id_group;
        protected int id_house;
        protected int id_house_member;
        /**
         * typesArray holds display labels and typesKeyArray the server keys, filled in the same
         * loop, so position i in the type spinner always maps to typesKeyArray.get(i).
         */
        protected ArrayList<String> typesArray;
        protected ArrayList<String> typesKeyArray;
        /**
         * Field keys such as name, ic, phone_number, email, vehicle_number, vehicle_model,
         * face_photo, ic_photo and other_file; the first list adds a star and a save check, the
         * second hides the input.
         */
        protected ArrayList<String> requiredFieldsArray;
        protected ArrayList<String> hideFieldsArray;
        /**
         * getSeasonPassHouseObject overwrites this from max_days on every object it returns. The
         * value is read as days, and as whole months when divisible by 31: 186 gives 186 % 31 ==
         * 0, shown as 6 months.
         */
        protected long maxDays = 186;
        /**
         * Upper bound on holder rows, enforced by the add-holder click and by
         * refreshAddNewHolderTti.
         */
        protected int maxHolder = 1;
        /**
         * Tested as == 0 to hide the third upload slot and as == 1 to require and post it;
         * other_file_upload_purpose is then shown as that slot's label and used in the
         * required-file message.
         */
        protected int other_file_upload_enabled = 0;
        protected String other_file_upload_purpose = "";
        protected String sample_face_photo_url = "";
        protected String sample_ic_photo_url = "";
        /**
         * Each entry carries type (a list split by splitStringToArrayList), text, button_text and
         * button_url; refreshConfirmBox reads it to decide whether an agreement checkbox is
         * needed.
         */
        protected JSONArray confirmBoxArr;
    }
    /**
     * Per-holder state the row views don't carry. Entry i always describes the i-th child of
     * holderLL, because addNewSeasonPassHolder appends to both lists and the delete handler
     * removes from both at the same index.
     */
    protected class SeasonPassHolderInfo {
        /**
         * 0 for a row added on this screen; a positive id comes from season_pass_member, is posted
         * as holder_id, and is queued in idSeasonPassMemberToDelete when the row is removed.
         */
        protected int idSeasonPassMember;
        protected File photoFile;
        protected File icPhotoFile;
        protected File otherFileFile;
        /**
         * Set only by gotImageSuccess after a new capture. saveForm uploads a file only when its
         * flag is true and otherwise posts just the existing filename.
         */
        protected boolean photoHasNew;
        protected boolean icPhotoHasNew;
        protected boolean otherFileHasNew;
        protected String digitalPassUrl;
        /**
         * A non-empty value makes the row's share button visible and is the text it shares.
         */
        protected String smsContent;
    }
    /**
     * Says which of a holder's three slots a pick fills; name() is written to the saved state and
     * valueOf restores it after recreation.
     */
    private enum ImageRequestFor {
        FacePhoto, IcPhoto, OtherFile,
    }

    /**
     * Destination of the pick in progress. Each pick creates a new file, and gotImageSuccess hands
     * this same File object to the holder rather than copying it, so one holder slot never shares
     * its file with the next pick.
     */
    private File captureOrSelectPhotoTempFile;
    private LinearLayout formLL, holderLL;
    private TextAndThumbnailView applicantTti, statusTti, addHolderTti;

    /**
     * Both arrays and formValues are replaced each time loadFormResponseHandler succeeds, so
     * anything built from them must be rebuilt through processJson or buildForm.
     */
    private JSONArray housesJsonArray, memberJsonArray;
    private JSONObject formValues;
    private int id_season_pass;
    /**
     * buildForm's status switch reads 0 as pending approval, 1 as approved and -1 as rejected; any
     * other value leaves the status text empty.
     */
    private int is_approved;
    /**
     * URL the request has already agreed to; when it equals the confirm box URL, refreshConfirmBox
     * shows the box checked and locks it.
     */
    private String is_agree_to_url;
    private String confirmBoxCurrentAgreeToUrl = "";
    private String confirmBoxCurrentAgreeToTitle = "";

    /**
     * Stays -1 until a take-photo or choose-photo option records the holder row it targets.
     */
    private int currentImageRequestForIndex = -1;
    private ArrayList<SeasonPassHolderInfo> holderInfos = new ArrayList<>();
    private ImageRequestFor currentImageRequestFor = ImageRequestFor.FacePhoto;
    /**
     * Grows as saved holders are removed and is only emptied after a successful save, so several
     * removals go to the server in one request.
     */
    private ArrayList<Integer> idSeasonPassMemberToDelete = new ArrayList<>();
    private boolean canEdit = true;
    private boolean canDelete = false;
    private boolean canExtend = false;
    /**
     * Marked by adding holders and by new photos, and cleared after loading, saving and extending;
     * onBackPressed combines it with the form items' own edit flags.
     */
    private boolean isEdited = false;

    private SpinnerFormItem housesFI;
    private SpinnerFormItem typeFI;
    private EditTextFormItem titleFI, extendReasonFI;
    private CheckBoxFormItem confirmBoxAboveSubmitFI;
    private DateFormItem startDateFI, endDateFI, extendEndDateFI;
    private ButtonFormItem submitBtnFI, extendBtnFI;
    private View deleteBtnView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_request_seasonpass);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(getString(R.string.request_season_pass));

        // 0 opens a blank request and locks nothing; a positive id loads that request and, later,
        // disables the unit spinner.
        id_season_pass = getIntent().getIntExtra("id_season_pass", 0);
        //clear the notification of this season pass
        if (id_season_pass > 0) {
            // Tag is built as seasonpass followed by the id, for example seasonpass42 for id 42.
            NotifyManager.cancel(ctx, "seasonpass"+id_season_pass);
        }
        // The camera or gallery may outlive this screen; its photo then comes back to the new one.
        if (savedInstanceState != null && savedInstanceState.getString("captureOrSelectPhotoTempFile") != null) {
            // onSaveInstanceState writes these three keys only together, so finding the file path
            // means the index and slot were saved too.
            captureOrSelectPhotoTempFile = new File(savedInstanceState.getString("captureOrSelectPhotoTempFile"));
            currentImageRequestForIndex = savedInstanceState.getInt("currentImageRequestForIndex");
            currentImageRequestFor = ImageRequestFor.valueOf(savedInstanceState.getString("currentImageRequestFor"));
        }

        __delaySetupPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first pick, because index and slot mean nothing without a
        // destination file.
        if (captureOrSelectPhotoTempFile != null) {
            outState.putString("captureOrSelectPhotoTempFile", captureOrSelectPhotoTempFile.getAbsolutePath());
            outState.putInt("currentImageRequestForIndex", currentImageRequestForIndex);
            outState.putString("currentImageRequestFor", currentImageRequestFor.name());
        }
    }
    /**
     * Sets the static method headings and then requests the form; the rest of the page is built
     * only when loadFormResponseHandler receives the response.
     */
    @Override
    protected void setupPage() {
        formLL = (LinearLayout) findViewById(R.id.formLL);
        ((TextView) findViewById(R.id.method1_title).findViewById(R.id.text)).setText(getString(R.string.method_x, "1") +": " +getString(R.string.share_your_submission_form));
        ((TextView) findViewById(R.id.method2_title).findViewById(R.id.text)).setText(getString(R.string.method_x, "2") +": " +getString(R.string.fill_up_submission_form));

        // An empty body asks for a new form; with an id the body names the request, and the
        // form_values returned are then used to prefill it.
        API.postAsyncWithRetryButton(ctx, "iwantto/seasonpass.php", (id_season_pass > 0)? "id_season_pass="+id_season_pass : "", loadFormResponseHandler);
    }

    /**
     * Uses currentImageRequestFor to pick the slot, which is what gotImageSuccess needs right
     * after a pick.
     */
    private File getHolderPhotoFile(int index) {
        return getHolderPhotoFile(index, null);
    }
    /**
     * An explicit slot wins over currentImageRequestFor, and null falls back to it. For example
     * (2, IcPhoto) returns holderInfos.get(2).icPhotoFile whatever the current slot is; FacePhoto
     * and the fallback both return photoFile. index must be below holderInfos.size().
     */
    private File getHolderPhotoFile(int index, ImageRequestFor alternative_imageRequestFor) {
        if ((alternative_imageRequestFor != null && alternative_imageRequestFor == ImageRequestFor.IcPhoto)
                || (alternative_imageRequestFor == null && currentImageRequestFor == ImageRequestFor.IcPhoto)) {
            return holderInfos.get(index).icPhotoFile;
        } else if ((alternative_imageRequestFor != null && alternative_imageRequestFor == ImageRequestFor.OtherFile)
                || (alternative_imageRequestFor == null && currentImageRequestFor == ImageRequestFor.OtherFile)) {
            return holderInfos.get(index).otherFileFile;
        } else {
            return holderInfos.get(index).photoFile;
        }
    }

    /**
     * Used for the first load and again for the save and extend responses, which are passed
     * straight to it, so those responses are re-read for houses and form_values the same way.
     */
    private API.APIResponseHandler loadFormResponseHandler = new API.APIResponseHandler() {
        @Override
        public void processResponse(API.APIResponse response) {
            // Drops responses that arrive after the screen was closed, when its views can no
            // longer be updated.
            if (ctx == null || finished) return;

            if (response.ok()) try {
                housesJsonArray = response.obj.getJSONArray("houses");
                formValues = F.getSingleJsonObjectByKey(response.obj, "form_values");
                // With no form_values an empty object is used, so every optX call below falls back
                // to its default: id 0, is_approved 0 and no members.
                if (formValues == null) formValues = new JSONObject();
                id_season_pass = formValues.optInt("id_season_pass", 0);
                is_approved = formValues.optInt("is_approved", 0);
                memberJsonArray = formValues.optJSONArray("season_pass_member");

                is_agree_to_url = formValues.optString("is_agree_to_url");

                // Server flags win when present. Without them, editing is allowed only while
                // pending, deleting follows editing, and extending is off. For example is_approved
                // 1 with no flags gives canEdit false, canDelete false and canExtend false.
                if (formValues.opt("can_edit") != null) {
                    canEdit = formValues.optBoolean("can_edit");
                } else {
                    canEdit = (is_approved == 0);
                }
                if (formValues.opt("can_delete") != null) {
                    canDelete = formValues.optBoolean("can_delete");
                } else {
                    canDelete = canEdit;
                }
                if (formValues.opt("can_extend") != null) {
                    canExtend = formValues.optBoolean("can_extend");
                } else {
                    canExtend = false;
                }

                processJson();
            } catch (JSONException e) {
                e.printStackTrace();
            } else if (response.statusCode(-2)) {
                LeafUI.showMessageBox(ctx, R.string.sorry, R.string.edit_is_not_allowed, null);
            }
        }
    };

    /**
     * Called after every successful load or reload. An empty unit list shows a message and closes
     * the screen on dismissal, and the return keeps any later step from indexing housesJsonArray.
     */
    private void processJson() throws JSONException {
        if (housesJsonArray.length() == 0) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.no_unit_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, false);
            return;
        }

        LinearLayout mainContent = (LinearLayout) findViewById(R.id.mainContent);
        mainContent.setVisibility(View.VISIBLE);

        // Each label reads unitid, a comma and group_name, for example A-1-2, Tower A; positions
        // match housesJsonArray so the spinner position indexes it directly.
        String[] housesFIlabelsArray = new String[housesJsonArray.length()];
        for(int i=0; i<housesJsonArray.length(); i++){
            JSONObject obj = housesJsonArray.getJSONObject(i);
            housesFIlabelsArray[i] = obj.getString("unitid") +", "+obj.getString("group_name");
        }
        // The spinner and its listener are created only once. Android delivers onItemSelected for
        // the first selection too, so the first buildForm normally comes through this listener
        // rather than a direct call.
        if (housesFI == null) {
            housesFI = new SpinnerFormItem(ctx, mainContent, getString(R.string.unit), null, housesFIlabelsArray, null);
            housesFI.setNoMarginBottom();
            // Index 0 puts the unit picker above everything else in mainContent.
            mainContent.addView(housesFI.toView(), 0);
            housesFI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    buildCopyShareUrl();

                    F.log("buildForm() after change house");
                    // Saved values are re-applied only for an existing request; on a new request
                    // the typed title and dates survive a unit change while the type list is
                    // replaced.
                    buildForm(id_season_pass > 0);

                    // Runs after buildForm so rows already on the form get the new unit's stars,
                    // hidden fields and third slot.
                    updateFieldsAndRequiredAfterChangeHouse();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            housesFI.getSpinner().setSelection(0);
        } else {
            // After a save or extension the same spinner gets the new labels and returns to the
            // first unit instead of a second spinner being added.
            housesFI.setSpinnerItems(housesFIlabelsArray);
            housesFI.getSpinner().setSelection(0);
        }
        // The unit can be chosen only while creating; an existing request stays on its unit.
        housesFI.setEnabled( (id_season_pass == 0)? true : false);

        buildCopyShareUrl();

        // The delay lets the selection callback and its setText and setValue calls run first,
        // since those may mark fields as edited. Clearing the flags afterwards stops the back
        // button from warning about values the code filled in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isEdited = false;
                if (titleFI != null) titleFI.isEdited = false;
                if (typeFI != null) typeFI.isEdited = false;
                if (startDateFI != null) startDateFI.isEdited = false;
                if (endDateFI != null) endDateFI.isEdited = false;
            }
        }, 800);
    }

    /**
     * Parses the selected unit entry on every call. A position of -1 (nothing selected) falls back
     * to the first unit. Missing url, unitid, group_name, the ids, required_fields, types,
     * max_days or max_holder throws inside the try and returns null; the other keys default to
     * empty, 0 or null.
     */
    private SeasonPassHouse getSeasonPassHouseObject() {
        F.log("getSeasonPassHouseObject()");
        try {
            int currentHouseIndex = housesFI.getSpinner().getSelectedItemPosition();
            if (currentHouseIndex == -1) {
                currentHouseIndex = 0;
            }
            JSONObject obj = housesJsonArray.getJSONObject(currentHouseIndex);
            SeasonPassHouse spHouseObj = new SeasonPassHouse();
            spHouseObj.url = obj.getString("url");
            spHouseObj.unitid = obj.getString("unitid");
            spHouseObj.group_name = obj.getString("group_name");
            spHouseObj.id_group = obj.getInt("id_group");
            spHouseObj.id_house = obj.getInt("id_house");
            spHouseObj.id_house_member = obj.getInt("id_house_member");

            spHouseObj.sample_face_photo_url = obj.optString("sample_face_photo_url");
            spHouseObj.sample_ic_photo_url = obj.optString("sample_ic_photo_url");
            // required_fields must be present, while hide_fields may be absent and then gives an
            // empty list, so contains() checks on either list are always safe.
            JSONArray requiredFieldsJsonArray = obj.getJSONArray("required_fields");
            spHouseObj.requiredFieldsArray = new ArrayList<>();
            for(int i=0; i<requiredFieldsJsonArray.length(); i++) {
                spHouseObj.requiredFieldsArray.add(requiredFieldsJsonArray.getString(i));
            }
            JSONArray hideFieldsJsonArray = obj.optJSONArray("hide_fields");
            spHouseObj.hideFieldsArray = new ArrayList<>();
            if (hideFieldsJsonArray != null) {
                for (int i = 0; i < hideFieldsJsonArray.length(); i++) {
                    spHouseObj.hideFieldsArray.add(hideFieldsJsonArray.getString(i));
                }
            }

            JSONArray typesJsonArray = obj.getJSONArray("types");
            spHouseObj.typesArray = new ArrayList<>();
            spHouseObj.typesKeyArray = new ArrayList<>();
            for(int i=0; i<typesJsonArray.length(); i++) {
                JSONObject objType = typesJsonArray.getJSONObject(i);
                String typeObjTypeName = objType.getString("type_name");
                String type_translate_key = objType.getString("translation_key");
                spHouseObj.typesKeyArray.add(type_translate_key);
                // A label comes from a string resource named by translation_key when one exists;
                // otherwise type_name is used with its first letter capitalized, so visitor
                // becomes Visitor.
                int resId = LeafUtility.getStringResourceIdByString(ctx, type_translate_key);
                String typeLabel;
                if (resId > 0) {
                    typeLabel = getString(resId);
                } else {
                    typeLabel = LeafUtility.capitalizeFirstChar(typeObjTypeName);
                }
                spHouseObj.typesArray.add(typeLabel);
            }
            spHouseObj.maxDays = obj.getLong("max_days");
            spHouseObj.maxHolder = obj.getInt("max_holder");
            spHouseObj.other_file_upload_enabled = obj.optInt("other_file_upload_enabled");
            spHouseObj.other_file_upload_purpose = obj.optString("other_file_upload_purpose");
            spHouseObj.confirmBoxArr = obj.optJSONArray("confirm_box");
            return spHouseObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Shows an agreement checkbox when the selected type needs one and removes it when not. Only
     * the first confirm_box entry that lists the type and has text, button_text and button_url all
     * non-empty is used. Returns early until both spinners exist.
     */
    private void refreshConfirmBox() {
        if (typeFI == null || housesFI == null) return;
        try {
            //check if the current selected type require confirm box
            SeasonPassHouse spHouseObj = getSeasonPassHouseObject();
            // Works because the type spinner's positions match typesKeyArray.
            String currentType = spHouseObj.typesKeyArray.get(typeFI.getSpinner().getSelectedItemPosition());

            boolean currentTypeNeedConfirmBox = false;
            JSONArray confirmBoxArr = spHouseObj.confirmBoxArr;
            if (confirmBoxArr != null && confirmBoxArr.length() > 0) {
                for(int i=0; i<confirmBoxArr.length(); i++) {
                    JSONObject obj = confirmBoxArr.getJSONObject(i);
                    ArrayList<String> typeArr = F.splitStringToArrayList(obj.optString("type"));
                    // Only the selected key is lowercased, so a confirm_box type list matches it
                    // only when written in lowercase; a key Visitor matches an entry listing
                    // visitor.
                    if (typeArr.contains(currentType.toLowerCase())) {
                        //yes, this is type need show confirm box
                        String confirmBoxText = obj.optString("text");
                        String confirmBoxButtonText = obj.optString("button_text");
                        String confirmBoxButtonUrl = obj.optString("button_url");

                        if (confirmBoxText.length() > 0 && confirmBoxButtonText.length() > 0 && confirmBoxButtonUrl.length() > 0) {
                            currentTypeNeedConfirmBox = true;
                            F.log("refreshConfirmBox() this type \"" +currentType +"\" need to show confirm box. text="+confirmBoxText);
                            final String buttonUrl = confirmBoxButtonUrl;
                            // Kept so saveForm can name the box in its error message and post the
                            // agreed URL.
                            confirmBoxCurrentAgreeToUrl = buttonUrl;
                            confirmBoxCurrentAgreeToTitle = confirmBoxText;

                            // This method runs several times per build and on every type change,
                            // so the old box is removed before a new one is made; otherwise each
                            // run would add another.
                            if (confirmBoxAboveSubmitFI != null) {
                                formLL.removeView(confirmBoxAboveSubmitFI.toView());
                                confirmBoxAboveSubmitFI = null;
                            }
                            boolean checked = false;
                            // A request that already agreed to this exact URL shows the box
                            // checked, and the check box is disabled further down so it cannot be
                            // unticked.
                            if (is_agree_to_url != null && is_agree_to_url.equals(buttonUrl)) {
                                checked = true;
                            }
                            confirmBoxAboveSubmitFI = new CheckBoxFormItem(ctx, formLL, confirmBoxText, confirmBoxButtonText, checked, null);
                            confirmBoxAboveSubmitFI.clickCheckBoxToToggle = true;
                            // Inserting two places from the end keeps the box ahead of the last
                            // two children of formLL, meant to land it above the submit button
                            // that buildForm adds near the end; without a visible submit button it
                            // is simply appended.
                            if (submitBtnFI != null && submitBtnFI.toView().getVisibility() == View.VISIBLE) {
                                formLL.addView(confirmBoxAboveSubmitFI.toView(), formLL.getChildCount() - 2);
                            } else {
                                formLL.addView(confirmBoxAboveSubmitFI.toView());
                            }
                            if (checked) {
                                confirmBoxAboveSubmitFI.getCheckBox().setEnabled(false);
                            }

                            // Tapping the title or description opens the agreement page, while
                            // clickCheckBoxToToggle is set on the item above.
                            confirmBoxAboveSubmitFI.toView().findViewById(R.id.titleTV).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    F.openURLWithInternalBrowser(ctx, buttonUrl);
                                }
                            });
                            confirmBoxAboveSubmitFI.toView().findViewById(R.id.descTV).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    F.openURLWithInternalBrowser(ctx, buttonUrl);
                                }
                            });

                            // Stops at the first usable entry, so an entry that comes later and
                            // lists the same type is ignored.
                            break;
                        }

                    }

                }
            }
            // Removing the box when no entry applies also stops saveForm from asking for
            // agreement.
            if (!currentTypeNeedConfirmBox && confirmBoxAboveSubmitFI != null) {
                formLL.removeView(confirmBoxAboveSubmitFI.toView());
                confirmBoxAboveSubmitFI = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the shareable link section only for a new request whose unit url is non-empty and is
     * not the text Disabled; otherwise all four parts are hidden and the method stops.
     */
    private void buildCopyShareUrl() {
        String thisHouseUrl = getSeasonPassHouseObject().url;
        boolean show = (id_season_pass == 0 && thisHouseUrl.length() > 0 && !thisHouseUrl.equals("Disabled"));
        findViewById(R.id.method1_title).setVisibility(show? View.VISIBLE : View.GONE);
        findViewById(R.id.method2_title).setVisibility(show? View.VISIBLE : View.GONE);
        findViewById(R.id.copyshareDescTV).setVisibility(show? View.VISIBLE : View.GONE);
        findViewById(R.id.one_seasonpass_url).setVisibility(show? View.VISIBLE : View.GONE);
        if (!show) return;

        final ViewGroup oneSeasonpassUrlViewGroup = (ViewGroup) findViewById(R.id.one_seasonpass_url);
        final String url = thisHouseUrl;
        ((TextView) oneSeasonpassUrlViewGroup.findViewById(R.id.tv)).setVisibility(View.GONE);
        final EditText et = ((EditText) oneSeasonpassUrlViewGroup.findViewById(R.id.et));
        // The tag is null only before the first call, so the watcher is added once. The tag holds
        // the current URL and the watcher puts it back after any edit, so the field cannot be
        // changed but can still be selected.
        if (et.getTag() == null) {
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!s.toString().equals(et.getTag().toString())) {
                        et.setText(et.getTag().toString());
                    }
                }
            });
        }
        // The tag must be set before setText, because the watcher compares the text against the
        // tag.
        et.setTag(url);
        et.setText(url);
        // Listeners are replaced on each call so copy and share use the URL of the unit now
        // selected.
        oneSeasonpassUrlViewGroup.findViewById(R.id.copyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUtility.copyText(RequestSeasonPassActivity.this.ctx, url);
                LeafUtility.toast(RequestSeasonPassActivity.this.ctx, R.string.copied);
            }
        });
        oneSeasonpassUrlViewGroup.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUtility.shareText(RequestSeasonPassActivity.this.ctx, url);
            }
        });
    }

    /**
     * Creates each form item on its first call and only updates it afterwards. haveSavedValues
     * decides whether values from formValues are written into the items and whether holder rows
     * are rebuilt. It is called from the unit listener and after save and extend.
     */
    private void buildForm(boolean haveSavedValues) {
        F.log("buildForm()");
        // On the first build typeFI is still null and this returns at once; the call below handles
        // the box once the type list exists.
        refreshConfirmBox();

        //status
        if (statusTti == null) {
            statusTti = new TextAndThumbnailView(ctx, formLL);
            statusTti.setBorderBtm(false);
            statusTti.setClickable(false);
            formLL.addView(statusTti.toView());
        }
        // Status reads like Approved @ followed by status_last_update. Below it comes the most
        // specific note: a translated custom message, else the raw custom message, else a
        // collection reminder for an approved pass. A not-editable note is added last.
        if (id_season_pass > 0) {
            String status_last_update = formValues.optString("status_last_update");
            String status = "";
            switch (is_approved) {
                case 0: status += getString(R.string.pending_approval); break;
                case 1: status += getString(R.string.approved) + " @ " +status_last_update; break;
                case -1: status += getString(R.string.rejected) + " @ " +status_last_update; break;
            }
            String customMessage = formValues.optString("custom_message", "");
            String customMessageTranstKey = formValues.optString("custom_message_transkey", "");
            int resId = 0;
            if (customMessageTranstKey.length() > 0) {
                resId = F.getStringResourceIdByString(ctx, customMessageTranstKey);
            }
            String newTextValue = "";
            if (resId > 0) {
                newTextValue += getString(resId)+"\n";
            } else if (customMessage.length() > 0) {
                newTextValue += customMessage+"\n";
            } else if (is_approved == 1) {
                // Defaults to -1, so without is_collected no reminder is shown; only an explicit 0
                // shows it.
                if (formValues.optInt("is_collected", -1) == 0) {
                    newTextValue += getString(R.string.please_collect_season_pass_at_management_office)+"\n";
                }
            }
            if (!canEdit) {
                newTextValue += getString(R.string.edit_is_not_allowed)+"\n";
            }
            statusTti.setText(getString(R.string.status), status, newTextValue);

            // Colors whichever status word appears in the second line: green for approved, red for
            // rejected, blue for pending.
            LeafUI.textviewSetColor(statusTti.viewHolder.text2, getString(R.string.approved), ctx.getResources().getColor(R.color.darkergreen));
            LeafUI.textviewSetColor(statusTti.viewHolder.text2, getString(R.string.rejected), Color.RED);
            LeafUI.textviewSetColor(statusTti.viewHolder.text2, getString(R.string.pending_approval), Color.BLUE);
        }
        statusTti.toView().setVisibility(id_season_pass > 0? View.VISIBLE : View.GONE);


        //the applicant who submitted this form
        if (formValues.optInt("is_from_applicant") == 1 && applicantTti == null) {
            applicantTti = new TextAndThumbnailView(ctx, formLL);
            String textValue = "";
            if (formValues.optString("applicant_name").length() > 0) textValue += formValues.optString("applicant_name") + "\n";
            if (formValues.optString("applicant_phone_number").length() > 0) textValue += formValues.optString("applicant_phone_number") + "\n";
            if (formValues.optString("applicant_email").length() > 0) textValue += formValues.optString("applicant_email") + "\n";
            if (formValues.optString("applicant_company").length() > 0) textValue += formValues.optString("applicant_company") + "\n";
            final int from_id_user = formValues.optInt("from_id_user");
            JSONObject from_user = F.getSingleJsonObjectByKey(formValues, "applicant_user");
            // The applicant_user object is wrapped in a one-item array for saveUserArray, and the
            // photo tap opens the user options only when that object was present.
            if (from_user != null) {
                JSONArray from_user_jsonarray = new JSONArray();
                from_user_jsonarray.put(from_user);
                DB.saveUserArray(ctx, from_user_jsonarray);

                applicantTti.getLeftImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UI.showUserOptionsPopup(ctx, from_id_user, false);
                    }
                });
            }

            applicantTti.getLeftImageView().setupProfilePhoto(from_id_user);
            applicantTti.setText(getString(R.string.applicant), textValue.trim(), "");
            applicantTti.setBorderBtm(false);
            applicantTti.setClickable(false);
            formLL.addView(applicantTti.toView());
        }


        //type list
        if (typeFI == null) {
            // Type items come from the unit selected now, so changing unit replaces the choices.
            typeFI = new SpinnerFormItem(ctx, formLL, getString(R.string.type)+" *", "", getSeasonPassHouseObject().typesArray.toArray(new String[0]), null);
            formLL.addView(typeFI.toView());
        } else {
            typeFI.setSpinnerItems(getSeasonPassHouseObject().typesArray.toArray(new String[0]));
        }
        // The saved key is looked up in typesKeyArray; for example keys visitor and contractor
        // with saved type contractor select position 1.
        if (haveSavedValues) {
            int indexIfUpdateForm = getSeasonPassHouseObject().typesKeyArray.indexOf(formValues.optString("type"));
            typeFI.getSpinner().setSelection(indexIfUpdateForm);
        }
        typeFI.setEnabled(canEdit);

        // Reassigned on every build; each new type choice refreshes the confirm box.
        typeFI.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                F.log("refreshConfirmBox() after type changed");
                refreshConfirmBox();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        F.log("refreshConfirmBox() in buildForm()");
        // Runs again now that the type list and selection match the current unit.
        refreshConfirmBox();


        //title
        if (titleFI == null) {
            titleFI = new EditTextFormItem(ctx, formLL, getString(R.string.title)+" / " +getString(R.string.purpose) + " *","", "");
            titleFI.disableHint = true;
            formLL.addView(titleFI.toView());
            titleFI.getEditText().setSingleLine(false);
            titleFI.getEditText().setLines(1);
            titleFI.getEditText().setMaxLines(3);
        }
        // Only saved values are written; on a new request the user's text stays when the form is
        // rebuilt.
        if (haveSavedValues) titleFI.getEditText().setText(formValues.optString("title"));
        titleFI.setEnabled(canEdit);

        //validity (start date)
        if (startDateFI == null) {
            startDateFI = new DateFormItem(ctx, formLL, getString(R.string.validity)+": "+getString(R.string.start_date)+" *", "", "", true);
            formLL.addView(startDateFI.toView());
        }
        // Date and time are joined with a space and trimmed, so a missing start_time leaves only
        // the date.
        if (haveSavedValues) startDateFI.setValue( (formValues.optString("start_date") + " " +formValues.optString("start_time")).trim() );
        startDateFI.setEnabled(canEdit);

        //validity (end date)
        long maxDays = getSeasonPassHouseObject().maxDays;
        // Limit label: max_days 186 gives 186 % 31 == 0 and so 6 months, while 100 stays 100 days.
        String maxValidityStr = getString(R.string.x_days, ""+maxDays);
        if (maxDays % 31 == 0) maxValidityStr = getString(R.string.x_months, ""+(maxDays/31));
        String current_end_datetime_value = (formValues.optString("end_date") + " " +formValues.optString("end_time")).trim();

        if (endDateFI == null) {
            // The hint set at creation leaves out the limit when extending is allowed, because the
            // extension field shows its own limit text.
            endDateFI = new DateFormItem(ctx, formLL, getString(R.string.validity)+": "+getString(R.string.end_date) + " *", canExtend? "" : getString(R.string.maximum_validity_is_x, maxValidityStr), "", true);
            formLL.addView(endDateFI.toView());
        }
        // The expired suffix is removed first so repeated builds never stack it, then added in red
        // again when the saved end is before now.
        if (current_end_datetime_value.length() > 0) {
            TextView descTV = ((TextView) endDateFI.toView().findViewById(R.id.descTV));
            descTV.setText(descTV.getText().toString().replace(" ("+getString(R.string.expired)+")", ""));
            Date endDateExpiry = LeafUtility.convertSqlDateTimeToDate(current_end_datetime_value);
            if (endDateExpiry != null && endDateExpiry.before(new Date())) {
                descTV.setText(descTV.getText() + " ("+getString(R.string.expired)+")");
                LeafUI.textviewSetColor(descTV, "("+getString(R.string.expired)+")", Color.RED);
            }
        }
        if (haveSavedValues) endDateFI.setValue(current_end_datetime_value);
        endDateFI.setEnabled(canEdit);

        //extend date
        if (canExtend) {
            if (extendEndDateFI == null) {
                extendEndDateFI = new DateFormItem(ctx, formLL, getString(R.string.request_to_extend_validity_until)+" *",
                        getString(R.string.maximum_extension_duration_is_x, maxValidityStr), "");
                formLL.addView(extendEndDateFI.toView());
            }
            if (haveSavedValues) {
                TextView descTV = ((TextView) extendEndDateFI.toView().findViewById(R.id.descTV));
                String updatedFieldValue = formValues.optString("extend_end_date");
                // A value other than empty or 0000-00-00 counts as an extension already requested,
                // shown as pending approval; otherwise the date is cleared and only the limit is
                // shown.
                if (updatedFieldValue.length() > 0 && !updatedFieldValue.equals("0000-00-00")) {
                    extendEndDateFI.setValue(updatedFieldValue);
                    descTV.setText(getString(R.string.maximum_extension_duration_is_x, maxValidityStr) +"\n" +getString(R.string.status)+": "+getString(R.string.pending_approval));
                } else {
                    extendEndDateFI.setValue("");
                    descTV.setText(getString(R.string.maximum_extension_duration_is_x, maxValidityStr));
                }
            }

            if (extendReasonFI == null) {
                extendReasonFI = new EditTextFormItem(ctx, formLL, getString(R.string.extend_validity_reason)+" *", "", "");
                extendReasonFI.disableHint = true;
                formLL.addView(extendReasonFI.toView());
                extendReasonFI.getEditText().setSingleLine(false);
                extendReasonFI.getEditText().setLines(1);
                extendReasonFI.getEditText().setMaxLines(3);
            }
            if (haveSavedValues) extendReasonFI.setValue(formValues.optString("extend_reason"));

            // The button calls submitExtend, which checks and posts only the extension fields and
            // not the main form.
            if (extendBtnFI == null) {
                extendBtnFI = new ButtonFormItem(ctx, formLL, getString(R.string.submit_request));
                formLL.addView(extendBtnFI.toView());
                extendBtnFI.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitExtend();
                    }
                });

            }
        }

        //holder
        if (holderLL == null) {
            // Holder rows live in their own vertical container so their child index matches
            // holderInfos and saveForm can walk them in order.
            holderLL = new LinearLayout(ctx);
            holderLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            holderLL.setOrientation(LinearLayout.VERTICAL);
            formLL.addView(holderLL);
        }
        if (addHolderTti == null) {
            addHolderTti = new TextAndThumbnailView(ctx, formLL);
            addHolderTti.setCenterText(getString(R.string.add_x, getString(R.string.season_pass_holder)));
            addHolderTti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps once the unit's maxHolder rows exist, even when the button is
                    // still visible.
                    if (holderLL.getChildCount() >= getSeasonPassHouseObject().maxHolder) return; //over maximum

                    addNewSeasonPassHolder(null);
                }
            });
            formLL.addView(addHolderTti.toView());
        }
        // Hidden when the request can't be edited; refreshAddNewHolderTti also hides it once the
        // holder limit is reached.
        addHolderTti.toView().setVisibility(canEdit? View.VISIBLE : View.GONE);

        //submit
        if (submitBtnFI == null) {
            submitBtnFI = new ButtonFormItem(ctx, formLL,getString(R.string.submit_for_approval));
            formLL.addView(submitBtnFI.toView());
            submitBtnFI.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveForm();
                }
            });
        }
        // The label switches to update once the request exists on the server.
        submitBtnFI.getButton().setText(getString((id_season_pass > 0)? R.string.update_submission : R.string.submit_for_approval));
        submitBtnFI.toView().setVisibility(canEdit? View.VISIBLE : View.GONE);

        //delete season pass
        if (deleteBtnView == null) {
            // Created once; the visibility is set again on every build further down.
            deleteBtnView = __addCenterTextView(formLL, getString(R.string.delete)+" "+getString(R.string.season_pass), "delete", false);
        }
        final View deleteBtnV = deleteBtnView;
        deleteBtnV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_delete, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        __showLoadingIndicator(false);
                        // The request names only the season pass; on success the list screen is
                        // told to refresh and this screen closes when the message is dismissed.
                        API.postAsync(ctx, "iwantto/seasonpass.php", "delete=1&id_season_pass="+id_season_pass, new API.APIResponseHandler() {
                            @Override
                            public void processResponse(API.APIResponse response) {
                                if (ctx == null || finished) return;
                                __hideLoadingIndicator();
                                if (response.ok()) {
                                    SeasonPassListActivity.needToRefreshList = true;
                                    LeafUI.showMessageBox(ctx, R.string.success, R.string.deleted, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }, false);
                                } else response.popupError(ctx);
                            }
                        });
                    }
                }, null);
            }
        });
        // Deleting needs both server permission and an existing request, so a new form never shows
        // it.
        deleteBtnV.setVisibility(canDelete && id_season_pass > 0? View.VISIBLE : View.GONE);

        // Views and holderInfos are cleared together before rebuilding from season_pass_member,
        // which keeps their indexes aligned. Without saved values, existing rows stay as they are.
        if (haveSavedValues) {
            holderLL.removeAllViews();
            holderInfos.clear();
            if (memberJsonArray != null) {
                for (int i = 0; i < memberJsonArray.length(); i++) {
                    JSONObject memberObj = memberJsonArray.optJSONObject(i);
                    addNewSeasonPassHolder(memberObj);
                }
            }
        }
    }

    /**
     * Checks in order that both extension fields are filled, that the new end is not before the
     * current end, that it is not already past, and that the extension fits within maxDays. It
     * then posts only the extension.
     */
    private void submitExtend() {
        if (extendReasonFI.getValue().length() == 0 || extendEndDateFI.getDate() == null) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
            return;
        }
        if (endDateFI.getDate().after(extendEndDateFI.getDate())) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.invalid_date_range, null);
            return;
        }
        if (extendEndDateFI.getDate().before(new Date())) {
            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.end_date) +" ("+extendEndDateFI.getValue()+"): " +getString(R.string.expired), null);
            return;
        }

        long maxDays = getSeasonPassHouseObject().maxDays;
        long extendMillis = extendEndDateFI.getDate().getTime() - endDateFI.getDate().getTime();
        // Milliseconds are computed in long: 186 days is 16,070,400,000 ms, beyond the int range,
        // so int arithmetic would wrap. The span counts from the current end date, not the start.
        if (extendMillis > 86400L * maxDays * 1000L) {
            String maxValidityStr = getString(R.string.x_days, "" + maxDays);
            if (maxDays % 31 == 0) {
                maxValidityStr = getString(R.string.x_months, "" + (maxDays / 31));
            }
            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.validity)+": "+getString(R.string.maximum_extension_duration_is_x, maxValidityStr), null);
            return;
        }

        __showLoadingIndicator(false);
        // Only the reason goes through urlEncode; the end date is sent as the item's text value.
        API.postAsync(ctx, "iwantto/seasonpass.php", "extend=1&id_season_pass="+id_season_pass+"&extend_end_date="+extendEndDateFI.getValue()+"&extend_reason="+F.urlEncode(extendReasonFI.getValue()), new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null || finished) return;
                __hideLoadingIndicator();
                if (response.ok()) {
                    // The extension response is fed to the load handler so the form reflects the
                    // new state, and the build that follows applies saved values.
                    loadFormResponseHandler.processResponse(response);
                    MyScrollView sv = (MyScrollView) findViewById(R.id.SV);
                    sv.scrollToTop();
                    LeafUtility.toast(ctx, R.string.saved);
                    F.log("buildForm() after extend");
                    buildForm(true);
                    isEdited = false;
                } else response.popupError(ctx);
            }
        });
    }
    /**
     * Checks run in order and the first failure shows a message and stops: basic fields, date
     * order, an end not already past, span within maxDays, at least one holder, each holder's
     * required fields and photos, then the confirm box. Only then does it upload.
     */
    private void saveForm() {
        if (titleFI.getValue().length() == 0 || typeFI.getSpinner().getSelectedItemPosition() == -1 || startDateFI.getDate() == null || endDateFI.getDate() == null) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
            return;
        }
        if (startDateFI.getDate().after(endDateFI.getDate())) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.invalid_date_range, null);
            return;
        }
        if (endDateFI.getDate().before(new Date())) {
            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.end_date) +": " +getString(R.string.expired), null);
            return;
        }

        SeasonPassHouse spHouseObj = getSeasonPassHouseObject();
        long maxDays = spHouseObj.maxDays;
        long diffInMillis = endDateFI.getDate().getTime() - startDateFI.getDate().getTime();
        // Span check example: with maxDays 31 the limit is 2,678,400,000 ms, so a start and end 32
        // days apart fail.
        if (diffInMillis > 86400L * maxDays * 1000L) {
            String maxValidityStr = getString(R.string.x_days, "" + maxDays);
            if (maxDays % 31 == 0) {
                maxValidityStr = getString(R.string.x_months, "" + (maxDays / 31));
            }
            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.validity)+": "+getString(R.string.maximum_validity_is_x, maxValidityStr), null);
            return;
        }

        if (holderLL.getChildCount() == 0) {
            LeafUI.showMessageBox(ctx, R.string.sorry, R.string.at_least_1_seasonpass_holder, null);
            return;
        }
        //check each holder required field
        for(int i=0; i<holderLL.getChildCount(); i++) {
            final ViewGroup holderOneLL = (ViewGroup) holderLL.getChildAt(i);

            ArrayList<String> requiredFields = spHouseObj.requiredFieldsArray;

            if ((requiredFields.contains("name") && ((EditText)holderOneLL.findViewById(R.id.nameET)).getText().length() == 0)
                    || (requiredFields.contains("ic") && ((EditText)holderOneLL.findViewById(R.id.icET)).getText().length() == 0)
                    || (requiredFields.contains("phone_number") && ((EditText)holderOneLL.findViewById(R.id.phoneET)).getText().length() == 0)
                    || (requiredFields.contains("vehicle_number") && ((EditText) holderOneLL.findViewById(R.id.vehicleNumberET)).getText().length() == 0)
                    || (requiredFields.contains("vehicle_model") && ((EditText) holderOneLL.findViewById(R.id.vehicleModelET)).getText().length() == 0)
                    || (requiredFields.contains("email") && ((EditText)holderOneLL.findViewById(R.id.emailET)).getText().length() == 0)) {
                LeafUI.showMessageBox(ctx, getString(R.string.season_pass_holder), getString(R.string.asterisk_required_fields), null);
                return;
            }
            if (requiredFields.contains("face_photo") && holderInfos.get(i).photoFile == null) {
                LeafUI.showMessageBox(ctx, getString(R.string.season_pass_holder), getString(R.string.x_is_required, getString(R.string.facephoto)), null);
                return;
            }
            if (requiredFields.contains("ic_photo") && holderInfos.get(i).icPhotoFile == null) {
                LeafUI.showMessageBox(ctx, getString(R.string.season_pass_holder), getString(R.string.x_is_required, getString(R.string.ic_passport_photo)), null);
                return;
            }
            // other_file is required only when the upload slot is enabled, because otherwise its
            // slot is hidden and can't be filled.
            if (spHouseObj.other_file_upload_enabled == 1 && requiredFields.contains("other_file") && holderInfos.get(i).otherFileFile == null) {
                LeafUI.showMessageBox(ctx, getString(R.string.season_pass_holder), getString(R.string.x_is_required, spHouseObj.other_file_upload_purpose), null);
                return;
            }
        }

        if (confirmBoxAboveSubmitFI != null && !confirmBoxAboveSubmitFI.getCheckBox().isChecked()) {
            LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.x_is_required, "\""+confirmBoxCurrentAgreeToTitle+"\""), null);
            return;
        }

        __showLoadingIndicator(false);

        HashMap<String,String> postData = new HashMap<>();
        postData.put("submit", "1");
        postData.put("id_season_pass", (id_season_pass > 0)? ""+id_season_pass : "0");
        // The id_house_member is taken from the selected unit entry, so the spinner position must
        // still match housesJsonArray.
        postData.put("id_house_member", housesJsonArray.optJSONObject(housesFI.getSpinner().getSelectedItemPosition()).optString("id_house_member"));
        postData.put("title", titleFI.getValue());
        postData.put("type", spHouseObj.typesKeyArray.get(typeFI.getSpinner().getSelectedItemPosition()));
        postData.put("start_date", F.dateformatter_sqldate.format(startDateFI.getDate()));
        postData.put("start_time", F.dateformatter_sqltime.format(startDateFI.getDate()));
        postData.put("end_date", F.dateformatter_sqldate.format(endDateFI.getDate()));
        postData.put("end_time", F.dateformatter_sqltime.format(endDateFI.getDate()));

        ArrayList<LeafHttp.UploadFileInfo> imageFiles = new ArrayList<>();

        //block for loop below to fill the values at holderLL one by one
        int childCount = holderLL.getChildCount();
        // Fields are posted as indexed arrays, e.g. holder_name[0] and holder_name[1], and row i's
        // state is read from holderInfos.get(i), which depends on the two lists staying aligned.
        for(int i=0; i<childCount; i++) {
            SeasonPassHolderInfo holderInfoObj = holderInfos.get(i);
            ViewGroup holderOneLL = (ViewGroup) holderLL.getChildAt(i);
            postData.put("holder_name["+i+"]", ((EditText)holderOneLL.findViewById(R.id.nameET)).getText().toString());
            postData.put("holder_ic["+i+"]", ((EditText)holderOneLL.findViewById(R.id.icET)).getText().toString());
            postData.put("holder_email["+i+"]", ((EditText)holderOneLL.findViewById(R.id.emailET)).getText().toString());
            postData.put("holder_phone["+i+"]", ((EditText)holderOneLL.findViewById(R.id.phoneET)).getText().toString());
            postData.put("holder_vehicle_number["+i+"]", ((EditText)holderOneLL.findViewById(R.id.vehicleNumberET)).getText().toString());
            postData.put("holder_vehicle_model["+i+"]", ((EditText)holderOneLL.findViewById(R.id.vehicleModelET)).getText().toString());
            postData.put("holder_id["+i+"]", ""+ holderInfoObj.idSeasonPassMember);
            F.log("submit: holder_id["+i+" = " +holderInfoObj.idSeasonPassMember);

            // The filename is always posted, empty when there is no file, while the file itself
            // goes up only when new. A row loaded with a face photo and left unchanged sends its
            // name with no upload.
            postData.put("holder_photo_filename["+i+"]", (holderInfoObj.photoFile != null)? holderInfoObj.photoFile.getName() : "");
            if (holderInfoObj.photoFile != null && holderInfoObj.photoHasNew) {
                LeafHttp.UploadFileInfo info = new LeafHttp.UploadFileInfo(holderInfoObj.photoFile, "photo[" + i + "]", "image/jpeg");
                imageFiles.add(info);
            }

            postData.put("holder_ic_photo_filename["+i+"]", (holderInfoObj.icPhotoFile != null)? holderInfoObj.icPhotoFile.getName() : "");
            if (holderInfoObj.icPhotoFile != null && holderInfoObj.icPhotoHasNew) {
                LeafHttp.UploadFileInfo info = new LeafHttp.UploadFileInfo(holderInfoObj.icPhotoFile, "ic_photo[" + i + "]", "image/jpeg");
                imageFiles.add(info);
            }

            if (spHouseObj.other_file_upload_enabled == 1) {
                postData.put("holder_other_file_filename["+i+"]", (holderInfoObj.otherFileFile != null)? holderInfoObj.otherFileFile.getName() : "");
                if (holderInfoObj.otherFileFile != null && holderInfoObj.otherFileHasNew) {
                    // The third slot is sent with the same image/jpeg type as the two photos.
                    LeafHttp.UploadFileInfo info = new LeafHttp.UploadFileInfo(holderInfoObj.otherFileFile, "other_file[" + i + "]", "image/jpeg");
                    imageFiles.add(info);
                }
            }
        }
        // Removed saved holders are posted as one joined list alongside the remaining rows.
        if (idSeasonPassMemberToDelete.size() > 0) {
            postData.put("delete_id_season_pass_member", F.joinList(idSeasonPassMemberToDelete));
        }

        // The agreed URL is sent only when a box is shown, ticked and has a URL.
        if (confirmBoxAboveSubmitFI != null && confirmBoxAboveSubmitFI.getCheckBox().isChecked() && confirmBoxCurrentAgreeToUrl != null && confirmBoxCurrentAgreeToUrl.length() > 0) {
            postData.put("agreed_to_url", confirmBoxCurrentAgreeToUrl);
        }

        API.uploadAsync(ctx, "iwantto/seasonpass.php", postData, imageFiles, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if (ctx == null || finished) return;
                __hideLoadingIndicator();
                if (response.ok()) {
                    SeasonPassListActivity.needToRefreshList = true;

                    // The queue is cleared before the reload so the same ids are not sent again on
                    // the next save.
                    idSeasonPassMemberToDelete.clear();
                    loadFormResponseHandler.processResponse(response);

                    MyScrollView sv = (MyScrollView) findViewById(R.id.SV);
                    sv.scrollToTop();
                    LeafUtility.toast(ctx, R.string.saved);

                    F.log("buildForm() after save");
                    buildForm(true);
                    isEdited = false;
                } else response.popupError(ctx);
            }
        }, null);

    }

    /**
     * Re-applies the selected unit's rules to rows already on the form, setting each label or hint
     * with or without a star. Returns when the unit can't be parsed or no rows exist yet. Name has
     * no hide rule here or when a row is added.
     */
    private void updateFieldsAndRequiredAfterChangeHouse() {
        F.log("updateFieldsAndRequiredAfterChangeHouse()");
        SeasonPassHouse spHouseObj = getSeasonPassHouseObject();
        if (spHouseObj == null) return;

        int childCount = holderLL.getChildCount();
        if (childCount <= 0) return; //no holders yet

        //update required field(s) per each holder
        for(int i=0; i<childCount; i++) {
            ViewGroup holderOneLL = (ViewGroup) holderLL.getChildAt(i);
            // The photo row's weight sum goes to 2 with the third slot hidden and 3 with it shown,
            // so the visible images share the width evenly.
            if (spHouseObj.other_file_upload_enabled == 0) {
                __hide(holderOneLL, R.id.other_imgLL);
                ((LinearLayout) holderOneLL.findViewById(R.id.photoLL)).setWeightSum(2f);
            } else {
                __show(holderOneLL, R.id.other_imgLL);
                ((LinearLayout) holderOneLL.findViewById(R.id.photoLL)).setWeightSum(3f);
                ((TextView) holderOneLL.findViewById(R.id.other_img_tv)).setText(spHouseObj.other_file_upload_purpose
                        + (spHouseObj.requiredFieldsArray.contains("other_file")? " *" : ""));
            }
            ((TextView) holderOneLL.findViewById(R.id.face_img_tv)).setText(getString(R.string.facephoto) + (spHouseObj.requiredFieldsArray.contains("face_photo")? " *" : ""));
            ((TextView) holderOneLL.findViewById(R.id.ic_img_tv)).setText(getString(R.string.ic_passport_photo) + (spHouseObj.requiredFieldsArray.contains("ic_photo")? " *" : ""));

            com.thebnich.floatinghintedittext.FloatingHintEditText nameET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.nameET);
            com.thebnich.floatinghintedittext.FloatingHintEditText icET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.icET);
            com.thebnich.floatinghintedittext.FloatingHintEditText phoneET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.phoneET);
            com.thebnich.floatinghintedittext.FloatingHintEditText emailET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.emailET);
            com.thebnich.floatinghintedittext.FloatingHintEditText vehicleModelET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.vehicleModelET);
            com.thebnich.floatinghintedittext.FloatingHintEditText vehicleNumberET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderOneLL.findViewById(R.id.vehicleNumberET);
            nameET.setHint(getString(R.string.name) + (spHouseObj.requiredFieldsArray.contains("name")? " *" : ""));
            icET.setHint(getString(R.string.ic_passport_number) + (spHouseObj.requiredFieldsArray.contains("ic")? " *" : ""));
            phoneET.setHint(getString(R.string.phone_number) + (spHouseObj.requiredFieldsArray.contains("phone_number")? " *" : ""));
            emailET.setHint(getString(R.string.email_address) + (spHouseObj.requiredFieldsArray.contains("email")? " *" : ""));
            vehicleNumberET.setHint(getString(R.string.carplate) + (spHouseObj.requiredFieldsArray.contains("vehicle_number")? " *" : ""));
            vehicleModelET.setHint(getString(R.string.vehicle_model) + (spHouseObj.requiredFieldsArray.contains("vehicle_model")? " *" : ""));

            icET.setVisibility(spHouseObj.hideFieldsArray.contains("ic")? View.GONE : View.VISIBLE);
            phoneET.setVisibility(spHouseObj.hideFieldsArray.contains("phone_number")? View.GONE : View.VISIBLE);
            emailET.setVisibility(spHouseObj.hideFieldsArray.contains("email")? View.GONE : View.VISIBLE);
            vehicleNumberET.setVisibility(spHouseObj.hideFieldsArray.contains("vehicle_number")? View.GONE : View.VISIBLE);
            vehicleModelET.setVisibility(spHouseObj.hideFieldsArray.contains("vehicle_model")? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null holderObj adds a blank row; otherwise the row is filled from the server entry.
     * childCount is taken before the view is added and a SeasonPassHolderInfo is appended first,
     * so holderInfos.get(childCount) is this row's entry; this relies on both lists having the
     * same size on entry.
     */
    private void addNewSeasonPassHolder(final JSONObject holderObj) {
        isEdited = true;
        final View holderView = LayoutInflater.from(ctx).inflate(R.layout.infl_one_seasonpass_holder, holderLL, false);
        int childCount = holderLL.getChildCount();
        holderView.setTag(childCount);
        holderInfos.add(new SeasonPassHolderInfo());

        if (canEdit) {
            holderView.findViewById(R.id.deleteimg).setVisibility(View.VISIBLE);
            holderView.findViewById(R.id.deleteimg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, because removing an earlier row
                    // shifts this one down.
                    int index = 0;
                    for (int i = 0; i < holderLL.getChildCount(); i++) {
                        if (holderLL.getChildAt(i) == holderView) {
                            index = i;
                            break;
                        }
                    }
                    SeasonPassHolderInfo holderInfo = holderInfos.get(index);
                    // Only rows that exist on the server are queued for deletion; new rows are
                    // just dropped.
                    if (holderInfo.idSeasonPassMember > 0) {
                        idSeasonPassMemberToDelete.add(holderInfo.idSeasonPassMember);
                    }
                    holderLL.removeView(holderView);
                    holderInfos.remove(index);

                    // Any local copies of this row's files are deleted along with the row.
                    if (holderInfo.photoFile != null && holderInfo.photoFile.exists()) {
                        holderInfo.photoFile.delete();
                    }
                    if (holderInfo.icPhotoFile != null && holderInfo.icPhotoFile.exists()) {
                        holderInfo.icPhotoFile.delete();
                    }
                    if (holderInfo.otherFileFile != null && holderInfo.otherFileFile.exists()) {
                        holderInfo.otherFileFile.delete();
                    }
                    refreshAddNewHolderTti();
                }
            });
        } else {
            holderView.findViewById(R.id.deleteimg).setVisibility(View.GONE);
        }
        ((TextView) holderView.findViewById(R.id.numberTV)).setText(getString(R.string.season_pass_holder)+" #"+(childCount+1));

        com.thebnich.floatinghintedittext.FloatingHintEditText nameET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.nameET);
        com.thebnich.floatinghintedittext.FloatingHintEditText icET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.icET);
        com.thebnich.floatinghintedittext.FloatingHintEditText phoneET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.phoneET);
        com.thebnich.floatinghintedittext.FloatingHintEditText emailET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.emailET);
        com.thebnich.floatinghintedittext.FloatingHintEditText vehicleModelET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.vehicleModelET);
        com.thebnich.floatinghintedittext.FloatingHintEditText vehicleNumberET = (com.thebnich.floatinghintedittext.FloatingHintEditText) holderView.findViewById(R.id.vehicleNumberET);

        MyImageView faceImg = (MyImageView) holderView.findViewById(R.id.face_img);
        MyImageView icImg = (MyImageView) holderView.findViewById(R.id.ic_img);
        MyImageView otherImg = (MyImageView) holderView.findViewById(R.id.other_img);
        Button shareBtn = (Button) holderView.findViewById(R.id.shareBtn);

        //update required field(s)
        SeasonPassHouse spHouseObj = getSeasonPassHouseObject();
        ArrayList<String> requiredFields = spHouseObj.requiredFieldsArray;
        if (spHouseObj.other_file_upload_enabled == 0) {
            __hide(holderView, R.id.other_imgLL);
            ((LinearLayout) holderView.findViewById(R.id.photoLL)).setWeightSum(2f);
        } else {
            __show(holderView, R.id.other_imgLL);
            ((LinearLayout) holderView.findViewById(R.id.photoLL)).setWeightSum(3f);
        }

        // Stars are only added here and never removed; updateFieldsAndRequiredAfterChangeHouse
        // sets the full labels when the unit changes.
        if (requiredFields.contains("name")) {
            nameET.setHint(getString(R.string.name)+" *");
        }
        if (requiredFields.contains("ic")) {
            icET.setHint(getString(R.string.ic_passport_number)+" *");
        }
        if (requiredFields.contains("phone_number")) {
            phoneET.setHint(getString(R.string.phone_number)+" *");
        }
        if (requiredFields.contains("email")) {
            emailET.setHint(getString(R.string.email_address)+" *");
        }
        if (requiredFields.contains("vehicle_number")) {
            vehicleNumberET.setHint(getString(R.string.carplate)+" *");
        }
        if (requiredFields.contains("vehicle_model")) {
            vehicleModelET.setHint(getString(R.string.vehicle_model)+" *");
        }
        if (requiredFields.contains("ic_photo")) {
            ((TextView)holderView.findViewById(R.id.ic_img_tv)).setText(getString(R.string.ic_passport_photo) + " *");
        }
        if (requiredFields.contains("face_photo")) {
            ((TextView)holderView.findViewById(R.id.face_img_tv)).setText(getString(R.string.facephoto) + " *");
        }
        if (spHouseObj.other_file_upload_enabled == 1) {
            ((TextView)holderView.findViewById(R.id.other_img_tv)).setText(spHouseObj.other_file_upload_purpose
                + (requiredFields.contains("other_file")? " *" : ""));
        }

        nameET.setEnabled(canEdit);
        icET.setEnabled(canEdit);
        phoneET.setEnabled(canEdit);
        emailET.setEnabled(canEdit);
        vehicleModelET.setEnabled(canEdit);
        vehicleNumberET.setEnabled(canEdit);
        icET.setVisibility(spHouseObj.hideFieldsArray.contains("ic")? View.GONE : View.VISIBLE);
        phoneET.setVisibility(spHouseObj.hideFieldsArray.contains("phone_number")? View.GONE : View.VISIBLE);
        emailET.setVisibility(spHouseObj.hideFieldsArray.contains("email")? View.GONE : View.VISIBLE);
        vehicleNumberET.setVisibility(spHouseObj.hideFieldsArray.contains("vehicle_number")? View.GONE : View.VISIBLE);
        vehicleModelET.setVisibility(spHouseObj.hideFieldsArray.contains("vehicle_model")? View.GONE : View.VISIBLE);

        if (holderObj != null) {
            nameET.setText(holderObj.optString("name"));
            icET.setText(holderObj.optString("ic"));
            phoneET.setText(holderObj.optString("phone_number"));
            emailET.setText(holderObj.optString("email"));
            vehicleModelET.setText(holderObj.optString("vehicle_model"));
            vehicleNumberET.setText(holderObj.optString("vehicle_number"));
            // A saved holder keeps its server id so saveForm posts it as holder_id and a removal
            // queues it for deletion.
            holderInfos.get(childCount).idSeasonPassMember = holderObj.optInt("id_season_pass_member");

            String photo_url = holderObj.optString("photo_url");
            if (photo_url.length() > 0) {
                // The local file is named after the last part of the URL inside the season pass
                // temp folder, and this File is what saveForm later posts as the filename.
                File photoFile = new File(F.SEASONPASS_TEMP_FOLDER_PATH, LeafUtility.getFilenameFromPath(photo_url));
                faceImg.setupUrlPhoto_LocalOnly(photo_url, R.drawable.select_gallery_add, photoFile);
                holderInfos.get(childCount).photoFile = photoFile;
            } else {
                faceImg.setupResourcePhoto(R.drawable.select_gallery_add);
            }
            holderInfos.get(childCount).photoHasNew = false;

            String ic_photo_url = holderObj.optString("ic_photo_url");
            if (ic_photo_url.length() > 0) {
                File icPhotoFile = new File(F.SEASONPASS_TEMP_FOLDER_PATH, LeafUtility.getFilenameFromPath(ic_photo_url));
                icImg.setupUrlPhoto_LocalOnly(ic_photo_url, R.drawable.select_gallery_add, icPhotoFile);
                holderInfos.get(childCount).icPhotoFile = icPhotoFile;
            } else {
                icImg.setupResourcePhoto(R.drawable.select_gallery_add);
            }
            holderInfos.get(childCount).icPhotoHasNew = false;

            String other_file_url = holderObj.optString("other_file_url");
            if (other_file_url.length() > 0) {
                File otherFileFile = new File(F.SEASONPASS_TEMP_FOLDER_PATH, LeafUtility.getFilenameFromPath(other_file_url));
                // A preview is set up only for photo extensions, but the file reference is kept
                // either way so the filename is still posted.
                if (F.isPhotoExtension(other_file_url)) otherImg.setupUrlPhoto_LocalOnly(other_file_url, R.drawable.select_gallery_add, otherFileFile);
                holderInfos.get(childCount).otherFileFile = otherFileFile;
            } else {
                otherImg.setupResourcePhoto(R.drawable.select_gallery_add);
            }
            holderInfos.get(childCount).otherFileHasNew = false;
            // With uploads disabled the third image is reset and hidden even when the server sent
            // a file for it.
            if (spHouseObj.other_file_upload_enabled == 0) {
                otherImg.setupResourcePhoto(R.drawable.select_gallery_add);
                otherImg.setVisibility(View.GONE);
            }

            holderInfos.get(childCount).digitalPassUrl = holderObj.optString("digital_pass_url");
            holderInfos.get(childCount).smsContent = holderObj.optString("sms_content");

            // Sharing is offered only when the server sent sms_content, and the button shares that
            // text.
            if (holderInfos.get(childCount).smsContent.length() > 0) {
                shareBtn.setVisibility(View.VISIBLE);
                shareBtn.setText(getString(R.string.share) + " QR Code");
                final String thisSmsContent = holderInfos.get(childCount).smsContent;
                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        F.shareText(ctx, thisSmsContent);
                    }
                });
            } else {
                shareBtn.setVisibility(View.GONE);
            }
        } else {
            // A blank row starts with id 0 and placeholder images, so saveForm treats it as new.
            holderInfos.get(childCount).idSeasonPassMember = 0;
            faceImg.setupResourcePhoto(R.drawable.select_gallery_add);
            icImg.setupResourcePhoto(R.drawable.select_gallery_add);
            otherImg.setupResourcePhoto(R.drawable.select_gallery_add);
            shareBtn.setVisibility(View.GONE);
        }

        // One listener serves all three images. The clicked view's id picks the slot, title and
        // sample: face and ic use their sample URLs, while the third slot has none and is titled
        // with the upload purpose.
        View.OnClickListener imgViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = 0;
                for (int i = 0; i < holderLL.getChildCount(); i++) {
                    if (holderLL.getChildAt(i) == holderView) {
                        index = i;
                        break;
                    }
                }

                ImageRequestFor thisImageRequestFor = ImageRequestFor.FacePhoto;
                String title = getString(R.string.facephoto);
                String thisSamplePhotoUrl = "";
                if (v.getId() == R.id.face_img) {
                    thisImageRequestFor= ImageRequestFor.FacePhoto;
                    title = getString(R.string.facephoto);
                    thisSamplePhotoUrl = getSeasonPassHouseObject().sample_face_photo_url;
                } else if (v.getId() == R.id.ic_img) {
                    thisImageRequestFor= ImageRequestFor.IcPhoto;
                    title = getString(R.string.ic_passport_photo);
                    thisSamplePhotoUrl = getSeasonPassHouseObject().sample_ic_photo_url;
                } else if (v.getId() == R.id.other_img) {
                    thisImageRequestFor= ImageRequestFor.OtherFile;
                    title = getSeasonPassHouseObject().other_file_upload_purpose;
                }

                // Editable forms open a chooser; read-only forms can only view an existing photo.
                if (canEdit) {
                    final int thisIndex = index;
                    final ImageRequestFor finalThisImageRequestFor = thisImageRequestFor;
                    final String finalSamplePhotoUrl = thisSamplePhotoUrl;

                    final Runnable runnableSample;
                    if (finalSamplePhotoUrl.length() > 0) {
                        runnableSample = new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(F.SEASONPASS_TEMP_FOLDER_PATH, F.getFilenameFromPath(finalSamplePhotoUrl));
                                F.openViewPhotoActivity_WebPhoto(ctx, finalSamplePhotoUrl, file, false, "");
                            }
                        };
                    } else {
                        runnableSample = null;
                    }
                    final Runnable runnableView;
                    // View photo is offered only when the slot's file exists on disk; a server
                    // photo that was never downloaded gets no view option.
                    if (getHolderPhotoFile(thisIndex, finalThisImageRequestFor) != null && getHolderPhotoFile(thisIndex, finalThisImageRequestFor).exists()) {
                        runnableView = new Runnable() {
                            @Override
                            public void run() {
                                F.openViewPhotoActivity_WebPhoto(ctx, "", getHolderPhotoFile(thisIndex, finalThisImageRequestFor));
                            }
                        };
                    } else {
                        runnableView = null;
                    }
                    // Labels and actions go in matching positions, and unavailable options are
                    // passed as null in both arrays.
                    UI.showSelectionDialog(ctx, title, new String[]{
                            getString(R.string.take_photo),
                            getString(R.string.choose_photo),
                            (runnableView != null)? getString(R.string.view_photo) : null,
                            (runnableSample != null)? getString(R.string.view_sample) : null,
                    }, new Runnable[]{
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The row and slot are stored before leaving the screen
                                    // because the result arrives later in onActivityResult, and
                                    // onSaveInstanceState keeps them if the screen is recreated in
                                    // between.
                                    currentImageRequestForIndex = thisIndex;
                                    currentImageRequestFor = finalThisImageRequestFor;
                                    F.log("currentImageRequestForIndex=" + currentImageRequestForIndex);
                                    // Each pick gets a new destination so a previous holder's file
                                    // is not overwritten.
                                    captureOrSelectPhotoTempFile = getNewTempCameraFile();

                                    __getCameraPhoto(captureOrSelectPhotoTempFile);
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    currentImageRequestForIndex = thisIndex;
                                    currentImageRequestFor = finalThisImageRequestFor;
                                    F.log("currentImageRequestForIndex=" + currentImageRequestForIndex);
                                    captureOrSelectPhotoTempFile = getNewTempCameraFile();

                                    __getGalleryPhoto();
                                }
                            },
                            runnableView,
                            runnableSample,
                    });
                } else {
                    //view only
                    File viewFile = getHolderPhotoFile(index, thisImageRequestFor);
                    if (viewFile != null && viewFile.exists()) {
                        String thisFilename = viewFile.getAbsolutePath();
                        boolean isPhoto = F.isPhotoExtension(thisFilename);
                        if (isPhoto) {
                            F.openViewPhotoActivity_WebPhoto(ctx, "", viewFile);
                        }
                    }
                }
            }
        };
        faceImg.setOnClickListener(imgViewListener);
        icImg.setOnClickListener(imgViewListener);
        otherImg.setOnClickListener(imgViewListener);

        holderLL.addView(holderView);
        refreshAddNewHolderTti();
    }
    /**
     * Shows the add button only while rows are below maxHolder and editing is allowed.
     */
    private void refreshAddNewHolderTti() {
        if (addHolderTti != null) {
            if (holderLL.getChildCount() < getSeasonPassHouseObject().maxHolder && canEdit) {
                addHolderTti.toView().setVisibility(View.VISIBLE);
            } else {
                addHolderTti.toView().setVisibility(View.GONE);
            }
        }
    }

    private File getNewTempCameraFile() {
        // Named from epoch seconds, so two picks within the same second get the same file name.
        return new File(F.SEASONPASS_TEMP_FOLDER_PATH, (System.currentTimeMillis()/1000) + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        F.log("onActivityResult 1");
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        F.log("onActivityResult. requestCode="+requestCode + " ; resultCode="+resultCode);

        //photo chosen from gallery
        if (requestCode == 2888 && resultCode == RESULT_OK) {
            // The gallery content is first copied to one fixed temp file, shown for confirmation,
            // and only the confirmed photo is resized into captureOrSelectPhotoTempFile.
            File tempGalleryPhotoFile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(imageReturnedIntent, tempGalleryPhotoFile);
            // If the copy produced no file, a toast reports the invalid request and the holder is
            // left unchanged.
            if (tempGalleryPhotoFile.exists()) {
                F.openConfirmPhotoActivity(ctx, tempGalleryPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                    @Override
                    public void OnCallback(File file) {
                        //resize the confirmed photo into the temp file
                        UI.resizeJpegPhotoAndResave(file, captureOrSelectPhotoTempFile, 600);

                        gotImageSuccess();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            } else {
                F.toast(ctx, R.string.invalidrequest);
            }

        //photo taken with camera
        } else if (requestCode == 1888 && resultCode == RESULT_OK) {

            // The camera wrote into captureOrSelectPhotoTempFile, so the confirmed photo is
            // resized back into that same file before it is attached.
            F.openConfirmPhotoActivity(ctx, captureOrSelectPhotoTempFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                @Override
                public void OnCallback(File file) {
                    UI.resizeJpegPhotoAndResave(file, captureOrSelectPhotoTempFile, 600);

                    gotImageSuccess();

                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });


        }
    }

    /**
     * Does nothing unless the per-request file exists, for example when resizing produced no file,
     * and its holder is still on the form, which a screen recreated meanwhile may have reloaded
     * without it.
     */
    private void gotImageSuccess() {
        if (captureOrSelectPhotoTempFile != null && captureOrSelectPhotoTempFile.exists() && currentImageRequestForIndex < holderInfos.size()) {
            int resId = R.id.face_img;
            isEdited = true;
            if (currentImageRequestFor == ImageRequestFor.FacePhoto) {
                holderInfos.get(currentImageRequestForIndex).photoHasNew = true;
                holderInfos.get(currentImageRequestForIndex).photoFile = captureOrSelectPhotoTempFile;
                resId = R.id.face_img;
            } else if (currentImageRequestFor == ImageRequestFor.IcPhoto) {
                holderInfos.get(currentImageRequestForIndex).icPhotoHasNew = true;
                holderInfos.get(currentImageRequestForIndex).icPhotoFile = captureOrSelectPhotoTempFile;
                resId = R.id.ic_img;
            } else if (currentImageRequestFor == ImageRequestFor.OtherFile) {
                holderInfos.get(currentImageRequestForIndex).otherFileHasNew = true;
                holderInfos.get(currentImageRequestForIndex).otherFileFile = captureOrSelectPhotoTempFile;
                resId = R.id.other_img;
            }
            // The view is found by the same row index the pick stored, and recycled before the new
            // file is shown in it.
            MyImageView imgV = (MyImageView) holderLL.getChildAt(currentImageRequestForIndex).findViewById(resId);
            imgV.recycle();
            // With no slot given, getHolderPhotoFile uses currentImageRequestFor, which is the
            // slot just filled above.
            imgV.setupFilePhoto(getHolderPhotoFile(currentImageRequestForIndex).getAbsolutePath(), 0);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int resumeCount = this.resumeCount;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!__onBackPressedBehaviors()) return;
        // Read-only forms never prompt, since nothing could have been changed.
        if (!canEdit) {
            super.onBackPressed();
            return;
        }

        // Any change to holders or photos, or any edit flag set on title, type or dates, triggers
        // the prompt; extension fields are not checked.
        if (isEdited || (titleFI != null && titleFI.isEdited()) || (typeFI != null && typeFI.isEdited())
                || (startDateFI != null && startDateFI.isEdited()) || (endDateFI != null && endDateFI.isEdited())) {
            LeafUI.showPrompt(ctx, R.string.confirmation, R.string.unsaved_changes_confirm_exit, R.string.exit, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, null);
            return;
        }

        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
