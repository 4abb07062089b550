/*
 * Shows one house, passed in as JSON in the "housejson" intent extra, and lets the user edit its
 * status checkboxes, agent email and extra fields, then save them by posting action=updateowner to
 * resident/save-resident-settings.php. The same page lists the house's members and tenants;
 * tapping a row or an add row opens a full-screen dialog built by showAddMemberTenantDialog, which
 * checks required fields and uploads the entries with an optional IC photo. Every successful
 * response goes to updateHouseObj, which swaps the new house into MyHousesActivity.instance and
 * rebuilds the page through setupPage. Photo picking sets tempIcPhotoFile before leaving the
 * activity, keeps it across instance state, and onActivityResult resizes the result into it.
 * hasUnsavedData, set by every edit listener, makes onBackPressed ask before leaving.
 */
package com.leaf.app.iwantto.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.House;
import com.leaf.app.obj.HouseMember;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ctx and the double-underscore helpers used throughout come from LeafActivity, the superclass.
 */
public class OneHouseActivity extends LeafActivity {
    /**
     * Root container that setupPage empties and refills on every rebuild.
     */
    private LinearLayout parent;

    /**
     * House being edited; onCreate sets it, and updateHouseObj replaces it with the server's copy
     * after each successful save or delete.
     */
    private House house;

    /**
     * Set to true by the checkbox listener and the text watchers. Cleared when setupPage starts,
     * after a successful owner save and on confirmed exit. onBackPressed reads it to decide
     * whether to prompt.
     */
    private boolean hasUnsavedData = false;

    /**
     * The save handler posts a checkbox's value only while that checkbox is not GONE, so
     * visibility doubles as "this field applies to this house and this user".
     */
    private CheckBox rentedoutCB, dontstayhereCB, movedinCB, forrentCB;
    /**
     * Each is created only when the house carries the matching value or agent management is
     * allowed. The save handler posts one only when it is non-null and its container is visible.
     */
    private EditTextFormItem agentEmailET, houseDescriptionET, companyNameET, alarmPhonenumberET;
    /**
     * agentLL holds the agent card and email field; otherFieldLL holds company name, description
     * and alarm phone number. The save handler reads the visibility of both.
     */
    private ViewGroup agentLL, otherFieldLL;

    /**
     * Parses the house from the intent and closes the activity if it is missing or unparsable. It
     * restores a pending photo target path, then hands page building to __delaySetupPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);

        String houseJSON = getIntent().getStringExtra("housejson");
        if (houseJSON != null) {
            try {
                // A JSONException is only printed; house then stays null and the check below ends
                // the activity.
                house = House.fromJsonObject(ctx, new JSONObject(houseJSON));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Nothing on this page can be built without a house, so finish and return before any view
        // lookup.
        if (house == null) {
            finish();
            return;
        }

        parent = findViewById(R.id.mainContent);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(getString(R.string.update_x_or_status, house.entity_member_string), house.groupName);
        // The photo target path is saved in onSaveInstanceState. Restoring it keeps a gallery or
        // camera result, delivered to a recreated activity, writing into the same file.
        if (savedInstanceState != null && savedInstanceState.getString("tempIcPhotoFile") != null) {
            tempIcPhotoFile = new File(savedInstanceState.getString("tempIcPhotoFile"));
        }
        __delaySetupPage();
    }

    /**
     * Keeps only the path of the pending IC photo file; the dialog and its fields are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempIcPhotoFile != null) {
            outState.putString("tempIcPhotoFile", tempIcPhotoFile.getAbsolutePath());
        }
    }

    /**
     * Rebuilds the whole page from the current house. It runs once at start and again from
     * updateHouseObj after each successful server response, so every field is refilled from server
     * data.
     */
    @Override
    protected void setupPage() {
        // The rebuild discards any edits, so the unsaved flag restarts at false.
        hasUnsavedData = false;
        // Clears the previous build so a rebuild does not stack a second house view.
        parent.removeAllViews();

        // Every toggle marks the page unsaved. Moved-in and don't-stay-here are kept as opposites:
        // checking moved-in unchecks don't-stay-here, and unchecking it checks don't-stay-here.
        // The nested setChecked fires this listener once more, but the second call sets a box to
        // the value it already has, which raises no further change event, so the chain stops after
        // one echo.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hasUnsavedData = true;
                if (buttonView == movedinCB) {
                    dontstayhereCB.setChecked(!isChecked);
                } else if (buttonView == dontstayhereCB) {
                    movedinCB.setChecked(!isChecked);
                }
            }
        };

        // Inflated without attaching; it is added to parent only at the end of setupPage, once
        // filled.
        View oneHouseView = LayoutInflater
                .from(ctx.getBaseContext())
                .inflate(R.layout.infl_resident_item, parent, false);

        MyImageView iconImg = oneHouseView.findViewById(R.id.img);
        iconImg.setupGroupPhoto(house.groupId);
        // Builds optional property lines under the unit id. With unit "A-1" and phase "P2" it
        // becomes "\n<unit label>: A-1\n<phase label>: P2". A blank or null part is skipped, and
        // the trim drops the final newline.
        String pp = "";
        if (house.propertyInfo != null) {
            if (house.propertyInfo.unit_number != null && house.propertyInfo.unit_number.trim().length() > 0) {
                pp += getString(R.string.unit_number) + ": " + house.propertyInfo.unit_number.trim() + "\n";
            }
            if (house.propertyInfo.phase_name != null && house.propertyInfo.phase_name.trim().length() > 0) {
                pp += getString(R.string.phase_name) + ": " + house.propertyInfo.phase_name.trim() + "\n";
            }
            pp = pp.trim();
            if (pp.length() > 0) {
                // The leading newline pushes the property lines below the unit id in the same
                // TextView.
                pp = "\n" + pp;
            }
        }

        TextView nameTv = oneHouseView.findViewById(R.id.unitid);
        // Two spaces separate the unit id from the property lines; the bold call below depends on
        // that exact prefix.
        nameTv.setText(house.unitid + "  " + pp);
        ((TextView) oneHouseView.findViewById(R.id.belowimgTV)).setText("");

        // With property lines, they are shrunk to 0.85 size and only the unit id plus "  \n" is
        // bolded. Without them, the bare unit id is bolded.
        if (pp.length() > 0) {
            LeafUI.textviewSetRelativeSize(nameTv, pp, 0.85f);
            nameTv.setLineSpacing(5f, 1.0f);
            LeafUI.textviewMakeBold(nameTv, house.unitid + "  \n");
        } else {
            LeafUI.textviewMakeBold(nameTv, house.unitid);
        }

        // Each checkbox is pre-filled before its listener is attached, so loading server values
        // does not mark the page unsaved. A null Boolean means the field does not apply, and the
        // box is hidden further down.
        forrentCB = oneHouseView.findViewById(R.id.forrentCB);
        if (house.forRent != null)
            forrentCB.setChecked(house.forRent);
        forrentCB.setOnCheckedChangeListener(checkedChangeListener);

        rentedoutCB = oneHouseView.findViewById(R.id.rentedoutCB);
        if (house.rentedOut != null)
            rentedoutCB.setChecked(house.rentedOut);
        rentedoutCB.setOnCheckedChangeListener(checkedChangeListener);

        dontstayhereCB = oneHouseView.findViewById(R.id.dontstayhereCB);
        if (house.dontStayHere != null)
            dontstayhereCB.setChecked(house.dontStayHere);
        dontstayhereCB.setOnCheckedChangeListener(checkedChangeListener);
        // The white background on the two occupancy boxes is the baseline that
        // ensureFulfillOwnerReviewSetting replaces with a highlight when neither is checked.
        dontstayhereCB.setBackgroundColor(Color.WHITE);

        movedinCB = oneHouseView.findViewById(R.id.movedinCB);
        if (house.movedIn != null)
            movedinCB.setChecked(house.movedIn);
        movedinCB.setOnCheckedChangeListener(checkedChangeListener);
        movedinCB.setBackgroundColor(Color.WHITE);

        oneHouseView.findViewById(R.id.dontstayhere_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUI.showMessageBox(ctx, R.string.i_dont_stay_here, R.string.i_dont_stay_here_help, null);
            }
        });
        // The help icon belongs to the don't-stay-here box, so it is hidden whenever that field
        // does not apply.
        if (house.dontStayHere == null) {
            oneHouseView.findViewById(R.id.dontstayhere_help).setVisibility(View.GONE);
        }

        // The agent section is shown only when the house allows managing an agent; removeAllViews
        // drops anything the layout already placed there.
        agentLL = oneHouseView.findViewById(R.id.agentLL);
        if (house.can_manage_agent) {
            agentLL.setVisibility(View.VISIBLE);
            agentLL.removeAllViews();
            __addDarkGrayTitleTextView(agentLL, getString(R.string.agent), getString(R.string.agent_x_help, getString(R.string.app_name)));

            String agentEmail = "";
            // A positive agent userid means an agent is set. The agent is cached through
            // DB.saveOneUser so the profile photo can load, shown as a card, and their email
            // pre-fills the field.
            if (house.agentUser != null && house.agentUser.userid > 0) {
                DB.saveOneUser(ctx, house.agentUser.userid, house.agentUser.name, house.agentUser.profile_photo_md5, house.agentUser.email, house.agentUser.phonenumber);
                agentEmail = house.agentUser.email;

                TextAndThumbnailView ttt = new TextAndThumbnailView(ctx, agentLL);
                ttt.getLeftImageView().setupProfilePhoto(house.agentUser.userid);
                ttt.setCenterText(house.agentUser.name);
                agentLL.addView(ttt.toView());
            }

            // Pre-filled with the current agent's email, or empty when there is none; its text is
            // posted as agentemail on save.
            agentEmailET = new EditTextFormItem(ctx, agentLL, "", getString(R.string.leave_blank_if_not_applicable), agentEmail).setNoMarginBottom();
            agentLL.addView(agentEmailET.toView());
            agentEmailET.getEditText().setHint(getString(R.string.email_address));
            // Only afterTextChanged matters here: any edit, including clearing the field, marks
            // the page unsaved.
            agentEmailET.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    hasUnsavedData = true;
                }
            });
        } else {
            agentLL.setVisibility(View.GONE);
        }

        // Role rules run after the section setup and override it. An agent loses the agent section
        // and the occupancy boxes, and the caption reads agent. A non-owner loses the agent
        // section and the rent boxes, and the caption is cleared. So a user who is agent but not
        // owner ends with an empty caption.
        if (house.iAmAgent) {
            agentLL.setVisibility(View.GONE);
            dontstayhereCB.setVisibility(View.GONE);
            oneHouseView.findViewById(R.id.dontstayhere_help).setVisibility(View.GONE);
            movedinCB.setVisibility(View.GONE);
            ((TextView) oneHouseView.findViewById(R.id.belowimgTV)).setText(R.string.agent);
        }
        if (!house.iAmOwner) {
            agentLL.setVisibility(View.GONE);
            rentedoutCB.setVisibility(View.GONE);
            forrentCB.setVisibility(View.GONE);
            ((TextView) oneHouseView.findViewById(R.id.belowimgTV)).setText("");
        }
        // A null value from the server hides its box whatever the role, which also keeps it out of
        // the save request.
        if (house.forRent == null) {
            forrentCB.setVisibility(View.GONE);
        }
        if (house.rentedOut == null) {
            rentedoutCB.setVisibility(View.GONE);
        }
        if (house.movedIn == null) {
            movedinCB.setVisibility(View.GONE);
        }
        if (house.dontStayHere == null) {
            dontstayhereCB.setVisibility(View.GONE);
        }

        // The extra-fields block is shown only if at least one of company name, description or
        // alarm phone number is non-null, and each field is added only for its own non-null value.
        otherFieldLL = oneHouseView.findViewById(R.id.otherFieldLL);
        if (house.company_name != null || house.description != null || house.alarm_phonenumber != null) {
            otherFieldLL.setVisibility(View.VISIBLE);
            if (house.company_name != null) {
                companyNameET = new EditTextFormItem(ctx, otherFieldLL, "", "", house.company_name).setNoMarginBottom();
                otherFieldLL.addView(companyNameET.toView());
                companyNameET.getEditText().setHint(getString(R.string.company_name));
                companyNameET.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Same rule as the agent email: any edit marks the page unsaved.
                        hasUnsavedData = true;
                    }
                });
            }
            if (house.description != null) {
                houseDescriptionET = new EditTextFormItem(ctx, otherFieldLL, "", "", house.description).setNoMarginBottom();
                otherFieldLL.addView(houseDescriptionET.toView());
                houseDescriptionET.makeMultipleLine(3, 8);
                houseDescriptionET.getEditText().setHint(getString(R.string.description));
                houseDescriptionET.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        hasUnsavedData = true;
                    }
                });
            }
            if (house.alarm_phonenumber != null) {
                // The house's own alarm_phonenumber_description is passed where the agent field
                // passes its blank hint, and phone input is switched on before the view is added.
                alarmPhonenumberET = new EditTextFormItem(ctx, otherFieldLL, "", house.alarm_phonenumber_description, house.alarm_phonenumber).setNoMarginBottom();
                alarmPhonenumberET.setPhoneInput();
                otherFieldLL.addView(alarmPhonenumberET.toView());
                alarmPhonenumberET.getEditText().setHint(getString(R.string.alarm_phone_number_optional));
                alarmPhonenumberET.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        hasUnsavedData = true;
                    }
                });
            }
        }

        // Top bar: image button 2 is hidden and text button 1 becomes Save for the owner settings.
        __showTopImageButton(2, false);
        __setupTopTextButton(1, getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With justChecking true this blocks the save only when review is required and
                // neither moved-in nor don't-stay-here is checked; the save-first branch is
                // skipped.
                if (ensureFulfillOwnerReviewSetting(true)) {
                    return;
                }

                __showLoadingIndicator(false);
                // Builds a URL-encoded body from visible controls only. For an owner with for-rent
                // checked and rented-out unchecked, both visible, the body becomes
                // "houseid=<id>&action=updateowner&forrent=1&rentedout=0".
                String postdata = "houseid=" + house.houseId +
                        "&action=updateowner";

                if (dontstayhereCB.getVisibility() != View.GONE) {
                    postdata += "&dontstayhere=" + (dontstayhereCB.isChecked() ? "1" : "0");
                }
                if (forrentCB.getVisibility() != View.GONE) {
                    postdata += "&forrent=" + (forrentCB.isChecked() ? "1" : "0");
                }
                if (rentedoutCB.getVisibility() != View.GONE) {
                    postdata += "&rentedout=" + (rentedoutCB.isChecked() ? "1" : "0");
                }
                if (movedinCB.getVisibility() != View.GONE) {
                    postdata += "&moved_in=" + (movedinCB.isChecked() ? "1" : "0");
                }

                // Free-text values go through F.urlEncode, since they can contain "&" or "=",
                // which would split the body. Checkbox values are fixed "1" or "0".
                if (agentLL.getVisibility() != View.GONE && agentEmailET != null) {
                    postdata += "&agentemail=" + (F.urlEncode(agentEmailET.getValue()));
                }

                if (otherFieldLL.getVisibility() != View.GONE && houseDescriptionET != null) {
                    postdata += "&description=" + (F.urlEncode(houseDescriptionET.getValue()));
                }
                if (otherFieldLL.getVisibility() != View.GONE && companyNameET != null) {
                    postdata += "&company_name=" + (F.urlEncode(companyNameET.getValue()));
                }
                if (otherFieldLL.getVisibility() != View.GONE && alarmPhonenumberET != null) {
                    postdata += "&alarm_phonenumber=" + (F.urlEncode(alarmPhonenumberET.getValue()));
                }

                API.postAsync(ctx, "resident/save-resident-settings.php", postdata, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse apiResponse) {
                        // The response arrives asynchronously; a null ctx ends the handler before
                        // any UI call.
                        if (ctx == null) {
                            return;
                        }

                        __hideLoadingIndicator();
                        // On success the unsaved flag is cleared before updateHouseObj rebuilds
                        // the page from the returned data. On failure the error pops up and the
                        // edits stay on screen.
                        if (apiResponse.ok()) {
                            hasUnsavedData = false;
                            LeafUtility.toast(ctx, R.string.saved);
                            updateHouseObj(apiResponse.obj);
                        } else {
                            apiResponse.popupError(ctx);
                        }
                    }
                });
            }
        });
        __showTopTextButton(1, true);

        // Members section. The title shows the count against the unit's limit: with 3 members and
        // pplPerUnit 5 it reads "<member label> (3/5)".
        ViewGroup residentLL = oneHouseView.findViewById(R.id.memberLL);
        residentLL.removeAllViews();
        __addDarkGrayTitleTextView(residentLL, house.entity_member_string + " (" + house.members.size() + "/" + house.pplPerUnit + ")");
        // Padding of 11dp applied to the add icons so they sit smaller inside their image views.
        final int halfTextPadding = LeafUI.convertDpToPx(ctx,  11);
        // Add rows call the dialog with a null member, which makes it start from a new
        // HouseMember; the flag chooses member or tenant rules.
        if (house.can_add_resident) {
            String title = getString(R.string.add_x, house.entity_member_string);
            TextAndThumbnailView ttt = new TextAndThumbnailView(ctx, residentLL);
            ttt.setCenterText(title);
            ttt.getRightImageView().setupResourcePhoto(R.drawable.icon_add);
            ttt.getRightImageView().setImageAlpha(200);
            ttt.getRightImageView().setPadding(halfTextPadding, halfTextPadding, halfTextPadding, halfTextPadding);

            ttt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMemberTenantDialog(false, null);
                }
            });
            ttt.setBorderBtm(true);
            residentLL.addView(ttt.toView());
        }

        if (house.can_add_tenant) {
            String title = getString(R.string.add_x, house.entity_tenant_string);
            TextAndThumbnailView ttt = new TextAndThumbnailView(ctx, residentLL);
            ttt.setCenterText(title);
            ttt.getRightImageView().setupResourcePhoto(R.drawable.icon_add);
            ttt.getRightImageView().setImageAlpha(200);
            ttt.getRightImageView().setPadding(halfTextPadding, halfTextPadding, halfTextPadding, halfTextPadding);

            ttt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddMemberTenantDialog(true, null);
                }
            });
            ttt.setBorderBtm(true);
            residentLL.addView(ttt.toView());
        }

        // The occupancy form row appears only when both URL and name are non-empty. Tapping it
        // wraps the URL with F.getCloudAppLoginUrl and opens the result in the internal browser.
        if (house.occupancy_form_url.length() > 0 && house.occupancy_form_name.length() > 0) {
            String title = house.occupancy_form_name;
            TextAndThumbnailView ttt = new TextAndThumbnailView(ctx, residentLL);
            ttt.setCenterText(title);
            ttt.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
            ttt.getRightImageView().setImageAlpha(200);
            ttt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = F.getCloudAppLoginUrl(ctx, house.occupancy_form_url);
                    F.openURLWithInternalBrowser(ctx, url);
                }
            });
            ttt.setBorderBtm(true);
            residentLL.addView(ttt.toView());
        }

        // Confirmed members are cached through DB.saveOneUser for their profile photos. Pending
        // members are not cached, and show their verification code in place of the email.
        if (house.members.size() > 0) {
            for (int i = 0; i < house.members.size(); i++) {
                final HouseMember hm = house.members.get(i);
                String subtitle = hm.email;
                if (!hm.pending) {
                    DB.saveOneUser(ctx, hm.userid, hm.name, hm.md5, hm.email, hm.phone);
                }

                TextAndThumbnailView ttt = new TextAndThumbnailView(ctx, residentLL);
                ttt.getLeftImageView().setupProfilePhoto(hm.userid);

                if (hm.pending) {
                    subtitle = getString(R.string.verification_code) + ": " + hm.pendingcode;
                }
                ttt.setText(hm.name, subtitle, null);

                // Owners get the owner label on a dark green box and no click listener, so they
                // cannot be opened here. Other rows are labelled tenant or member and open the
                // dialog only if the house allows editing that kind. Since && binds tighter than
                // ||, the test reads (tenant and can_edit_tenant) or (not tenant and
                // can_edit_resident).
                if (hm.owner) {
                    ttt.setRightBoxText(house.entity_owner_string);
                    int color = getResources().getColor(R.color.darkgreen);
                    ttt.viewHolder.boxright.setBackgroundColor(color);
                } else {
                    String rightText = house.entity_member_string;
                    if (hm.tenant) {
                        rightText = house.entity_tenant_string;
                    }
                    ttt.setRightBoxText(rightText);
                    ttt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hm.tenant && house.can_edit_tenant || !hm.tenant && house.can_edit_resident) {
                                showAddMemberTenantDialog(hm.tenant, hm);
                            } else if (!house.iAmAgent && house.agentUser != null) {
                                LeafUtility.toast(ctx, R.string.only_agent_can_manage_tenants);
                            }
                        }
                    });
                }

                residentLL.addView(ttt.toView());
            }
        }

        // The filled view is attached last, so one rebuild shows the whole page at once.
        parent.addView(oneHouseView);
    }

    /**
     * Replaced each time a dialog opens, through getRequiredFields. The save button reads it later
     * to decide which empty fields block the save.
     */
    private ArrayList<String> requiredFields = new ArrayList<>();
    /**
     * Fields of the open dialog, recreated on every showAddMemberTenantDialog call. rentalET and
     * the rent dates are built only for tenants, and relationshipET only for members, which is why
     * validation and posting guard them with istenant.
     */
    private EditTextFormItem nameET, emailET, icET, phoneET, relationshipET, occupationET, nationalityET, rentalET, emergencyContactNameET, emergencyContactPhonenumberET, emergencyContactRelationshipET, vehicleNumberET, vehicleModelET, vehicleColorET;
    private DateFormItem dobET, rentStartDateET, rentEndDateET;
    /**
     * Neither radio is checked for a member whose gender is neither "male" nor "female"; gender is
     * then left out of the save request.
     */
    private RadioButton genderMaleRB, genderFemaleRB;

    /**
     * Null when the IC photo row is disabled for this kind; gotImageSuccess then ignores any photo
     * result.
     */
    private TextAndThumbnailView icPhotoTTV;
    /**
     * hasIcPhoto tells whether the dialog currently shows a photo, and icPhotoChanged whether the
     * user picked or deleted one since it opened. At save, changed with a photo uploads the file;
     * changed without one sends remove_ic_photo=1; unchanged sends neither.
     */
    private boolean hasIcPhoto, icPhotoChanged;
    /**
     * Destination for a gallery or camera result, named from the member id through
     * getIcPhotoFileFromHouseMemberObj, and the file uploaded as icphoto.
     */
    private File tempIcPhotoFile;

    /**
     * Builds and shows the full-screen dialog for adding (member null) or editing a member or
     * tenant. istenant picks which house settings apply: required fields, reminder text and IC
     * photo switch. Fields are built in order, each marked " *" when required and hidden when
     * listed in house.hideFields; the delete and save buttons post to the settings endpoint and
     * hand the response to updateHouseObj.
     */
    private void showAddMemberTenantDialog(final boolean istenant, final HouseMember member) {
        final Dialog memberInfoDialog = new Dialog(ctx);
        // Touching outside does not close the dialog, so half-typed entries are not lost; back
        // still cancels it.
        memberInfoDialog.setCanceledOnTouchOutside(false);
        memberInfoDialog.setCancelable(true);
        memberInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        memberInfoDialog.setContentView(R.layout.dialog_normal_with_topbtn);
        LinearLayout mainContent = memberInfoDialog.findViewById(R.id.mainContent);
        ((TextView) memberInfoDialog.findViewById(R.id.titletv)).setText("");

        // Only an existing record, with housememberid above 0, gets a delete button. The id string
        // hmid is sent as housememberid in both delete and save.
        final HouseMember m = member == null ? new HouseMember() : member;
        final String hmid = m.housememberid + "";

        if (m.housememberid > 0) {
            memberInfoDialog.findViewById(R.id.deletebtn).setVisibility(View.VISIBLE);
            // Delete asks for confirmation first. The dialog is hidden during the request and
            // shown again in the callback, so a failure returns the user to it with entries
            // intact; on success it is dismissed and the page rebuilt.
            memberInfoDialog.findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.OnClickListener dialogOnClickListener = new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            memberInfoDialog.hide();
                            __showLoadingIndicator(false);

                            String postdata = "houseid=" + house.houseId +
                                    "&housememberid=" + hmid +
                                    "&action=deletemember";
                            API.postAsync(ctx, "resident/save-resident-settings.php", postdata, new API.APIResponseHandler() {
                                @Override
                                public void processResponse(API.APIResponse apiResponse) {
                                    if (ctx == null) {
                                        return;
                                    }

                                    __hideLoadingIndicator();
                                    memberInfoDialog.show();

                                    if (apiResponse.ok()) {
                                        LeafUtility.toast(ctx, R.string.deleted);
                                        memberInfoDialog.dismiss();
                                        updateHouseObj(apiResponse.obj);
                                    } else {
                                        apiResponse.toastError(ctx);
                                    }
                                }
                            });
                        }
                    };
                    LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_delete, R.string.delete, R.string.no, dialogOnClickListener, null);
                }
            });
        }

        // Save checks each required field, collecting every missing one instead of stopping at the
        // first. With name and phone both empty, err gets two "- ... is required" lines.
        // Member-only and tenant-only checks are guarded by istenant because those form items
        // exist only for that kind.
        memberInfoDialog.findViewById(R.id.topRightBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean allRequiredFieldsFilled = true;
                String err = "";

                if (requiredFields.contains("name") && nameET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.name)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("email") && emailET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.email_address)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("ic") && icET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.ic_passport_number)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("ic_photo") && !hasIcPhoto) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.ic_passport_photo)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("phone_number") && phoneET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.phone_number)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("gender") && (!genderFemaleRB.isChecked() && !genderMaleRB.isChecked())) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.gender)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("dob") && dobET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.dob)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (!istenant && requiredFields.contains("relationship") && relationshipET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.relationship)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("occupation") && occupationET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.occupation)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("nationality") && nationalityET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.nationality)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("emergency_contact_name") && emergencyContactNameET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.emergency_contacts) + " " + getString(R.string.name)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("emergency_contact_phone_number") && emergencyContactPhonenumberET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.emergency_contacts) + " " + getString(R.string.phone_number)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("emergency_contact_relationship") && emergencyContactRelationshipET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.emergency_contacts) + " " + getString(R.string.relationship)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (istenant) {
                    if (requiredFields.contains("tenant_rental") && rentalET.getValue().length() == 0) {
                        err += "- " + getString(R.string.x_is_required, getString(R.string.monthly_rental_fee)) + "\n";
                        allRequiredFieldsFilled = false;
                    }
                    if (requiredFields.contains("tenant_rent_start") && rentStartDateET.getValue().length() == 0) {
                        err += "- " + getString(R.string.x_is_required, getString(R.string.rental_start_date)) + "\n";
                        allRequiredFieldsFilled = false;
                    }
                    if (requiredFields.contains("tenant_rent_end") && rentEndDateET.getValue().length() == 0) {
                        err += "- " + getString(R.string.x_is_required, getString(R.string.rental_end_date)) + "\n";
                        allRequiredFieldsFilled = false;
                    }
                }
                if (requiredFields.contains("vehicle_number") && vehicleNumberET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.carplate)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("vehicle_model") && vehicleModelET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.vehicle_model)) + "\n";
                    allRequiredFieldsFilled = false;
                }
                if (requiredFields.contains("vehicle_color") && vehicleColorET.getValue().length() == 0) {
                    err += "- " + getString(R.string.x_is_required, getString(R.string.vehicle_color)) + "\n";
                    allRequiredFieldsFilled = false;
                }

                // On a failed check the message lists all missing fields and returns before any
                // request; the dialog stays open.
                if (!allRequiredFieldsFilled) {
                    LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.please_fill_in_required_fields) + "\n\n" + err, null);
                    return;
                }

                // The body is a map because uploadAsync sends it together with an optional file.
                HashMap<String, String> postdata = new HashMap<>();
                postdata.put("houseid", house.houseId + "");
                postdata.put("housememberid", hmid);
                postdata.put("action", "updatemember");
                postdata.put("istenant", istenant ? "1" : "0");
                // Email is included only when its field is editable.
                if (emailET != null && emailET.getEditText().isEnabled()) {
                    postdata.put("email", emailET.getValue());
                }
                postdata.put("name", nameET.getValue());
                // Tenants have no relationship field, so an empty value is sent.
                postdata.put("relationship", !istenant ? relationshipET.getValue() : "");
                postdata.put("occupation", occupationET.getValue());
                postdata.put("nationality", nationalityET.getValue());
                postdata.put("emergency_contact_name", emergencyContactNameET.getValue());
                postdata.put("emergency_contact_phonenumber", emergencyContactPhonenumberET.getValue());
                postdata.put("emergency_contact_relationship", emergencyContactRelationshipET.getValue());
                postdata.put("vehicle_number", vehicleNumberET.getValue());
                postdata.put("vehicle_model", vehicleModelET.getValue());
                postdata.put("vehicle_color", vehicleColorET.getValue());
                postdata.put("dob", dobET.getValue());
                postdata.put("ic", icET.getValue());
                postdata.put("phone", phoneET.getValue());
                if (genderFemaleRB.isChecked()) {
                    postdata.put("gender", "female");
                } else if (genderMaleRB.isChecked()) {
                    postdata.put("gender", "male");
                }
                if (istenant) {
                    postdata.put("rental", rentalET.getValue());
                    postdata.put("rentstartdate", rentStartDateET.getValue());
                    postdata.put("rentenddate", rentEndDateET.getValue());
                }
                // IC photo state becomes either a file upload named icphoto or a remove flag; with
                // no change since opening, neither is sent.
                ArrayList<LeafHttp.UploadFileInfo> uploadFileList = new ArrayList<>();
                if (icPhotoChanged && hasIcPhoto) {
                    uploadFileList.add(new LeafHttp.UploadFileInfo(tempIcPhotoFile, "icphoto", "image/jpeg"));
                } else if (icPhotoChanged && !hasIcPhoto) {
                    postdata.put("remove_ic_photo", "1");
                }

                // Hidden rather than dismissed while uploading, so the callback can show it again
                // on failure.
                memberInfoDialog.hide();

                __showLoadingIndicator(false);
                API.uploadAsync(ctx, "resident/save-resident-settings.php", postdata, uploadFileList, new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse apiResponse) {
                        if (ctx == null) {
                            return;
                        }

                        __hideLoadingIndicator();
                        memberInfoDialog.show();

                        if (apiResponse.ok()) {
                            LeafUtility.toast(ctx, R.string.saved);
                            memberInfoDialog.dismiss();
                            updateHouseObj(apiResponse.obj);
                        } else {
                            // A status code of -2 gets a dedicated email-user-not-found message;
                            // other errors are toasted.
                            if (apiResponse.statusCode(-2)) {
                                LeafUI.showMessageBox(ctx, R.string.sorry, R.string.email_user_not_found, null);
                            } else {
                                apiResponse.toastError(ctx);
                            }
                        }
                    }
                }, null);
            }
        });

        // A non-empty reminder from the house settings is shown at the top of the form.
        String reminder = istenant ? house.edit_tenant_show_reminder : house.edit_resident_show_reminder;
        if (reminder != null && reminder.length() > 0) {
            __addCenterTextView(mainContent, reminder);
        }

        String required = "";
        // Set before the fields are built, so both the " *" markers here and the save check use
        // this dialog's list.
        requiredFields = getRequiredFields(istenant);
        if (requiredFields.contains("name")) {
            required = " *";
        }
        nameET = new EditTextFormItem(ctx, mainContent, getString(R.string.name) + required, null, m.name);
        mainContent.addView(nameET.toView());

        required = "";
        if (requiredFields.contains("phone_number")) {
            required = " *";
        }
        phoneET = new EditTextFormItem(ctx, mainContent, getString(R.string.phone_number) + required, null, m.phone).setIntegerInput();
        mainContent.addView(phoneET.toView());

        // The hint explaining email matching is shown for new or still-pending members and dropped
        // for confirmed existing ones.
        String hint = getString(R.string.user_will_add_to_unit_if_email_match);
        if (m.housememberid > 0 && !m.pending) {
            hint = null;
        }
        required = "";
        if (requiredFields.contains("email")) {
            required = " *";
        }
        emailET = new EditTextFormItem(ctx, mainContent, getString(R.string.email_address) + required, hint, m.email);
        mainContent.addView(emailET.toView());

        if (istenant) {
            required = "";
            if (requiredFields.contains("tenant_rental")) {
                required = " *";
            }
            // The label includes the house currency. A positive rental is shown with two decimals
            // through F.formatPrice2DecimalPoint, while zero or less shows empty.
            rentalET = new EditTextFormItem(ctx, mainContent, getString(R.string.monthly_rental_fee) + required + " (" + house.currency + ")",
                    null, m.rental > 0 ? F.formatPrice2DecimalPoint(m.rental) : "").setDecimalInput();
            mainContent.addView(rentalET.toView());
            // Hiding only changes visibility; the form item still exists and its value is still
            // posted on save.
            if (house.hideFields.contains("tenant_rental")) {
                rentalET.toView().setVisibility(View.GONE);
            }

            required = "";
            if (requiredFields.contains("tenant_rent_start")) {
                required = " *";
            }
            rentStartDateET = new DateFormItem(ctx, mainContent, getString(R.string.rental_start_date) + required, null, m.tenant_rent_start);
            mainContent.addView(rentStartDateET.toView());
            if (house.hideFields.contains("tenant_rent_start")) {
                rentStartDateET.toView().setVisibility(View.GONE);
            }

            required = "";
            if (requiredFields.contains("tenant_rent_end")) {
                required = " *";
            }
            rentEndDateET = new DateFormItem(ctx, mainContent, getString(R.string.rental_end_date) + required, null, m.tenant_rent_end);
            mainContent.addView(rentEndDateET.toView());
            if (house.hideFields.contains("tenant_rent_end")) {
                rentEndDateET.toView().setVisibility(View.GONE);
            }
        }

        required = "";
        if (requiredFields.contains("ic")) {
            required = " *";
        }
        icET = new EditTextFormItem(ctx, mainContent, getString(R.string.ic_passport_number) + required, null, m.ic);
        mainContent.addView(icET.toView());
        if (house.hideFields.contains("ic")) {
            icET.toView().setVisibility(View.GONE);
        }

        // Reset for each dialog so an earlier dialog's pick or delete is not uploaded with this
        // one.
        icPhotoChanged = false;
        int icphoto = istenant ? house.edit_tenant_enable_ic_photo : house.edit_resident_enable_ic_photo;
        if (icphoto == 1) {
            required = "";
            if (requiredFields.contains("ic_photo")) {
                required = " *";
            }
            icPhotoTTV = new TextAndThumbnailView(ctx, mainContent);
            icPhotoTTV.setBorderBtm(false);
            icPhotoTTV.setCenterText(getString(R.string.ic_passport_photo) + required);

            // A non-empty icPhotoUrl means a photo exists. It is shown through the member's local
            // file, the same file a new pick will be written to.
            if (m.icPhotoUrl.length() > 0) {
                hasIcPhoto = true;
                icPhotoTTV.getLeftImageView().setupUrlPhoto_LocalOnly(m.icPhotoUrl, R.drawable.icon_sticker_grey, getIcPhotoFileFromHouseMemberObj(m));
            } else {
                hasIcPhoto = false;
                icPhotoTTV.getLeftImageView().setupResourcePhoto(R.drawable.icon_sticker_grey);
            }

            final HouseMember existingObj = m;
            icPhotoTTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels and actions are parallel arrays with the same indexes; view and
                    // delete are null when there is no photo.
                    String[] names = new String[] {
                            hasIcPhoto ? getString(R.string.view_photo) : null,
                            getString(R.string.choose_photo),
                            getString(R.string.take_photo),
                            hasIcPhoto ? getString(R.string.delete) : null
                    };
                    Runnable[] fns = new Runnable[] {
                            hasIcPhoto ? new Runnable() {
                                @Override
                                public void run() {
                                    // Viewing needs the photo file to exist locally; otherwise the
                                    // tap does nothing.
                                    if (hasIcPhoto && getIcPhotoFileFromHouseMemberObj(existingObj).exists()) {
                                        F.openViewPhotoActivity_WebPhoto(ctx, "", getIcPhotoFileFromHouseMemberObj(existingObj));
                                    }
                                }
                            } : null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The target file is set before leaving for the gallery or
                                    // camera, because onActivityResult writes the result into
                                    // tempIcPhotoFile.
                                    tempIcPhotoFile = getIcPhotoFileFromHouseMemberObj(existingObj);
                                    __getGalleryPhoto();
                                }
                            },
                            new Runnable() {
                                @Override
                                public void run() {
                                    tempIcPhotoFile = getIcPhotoFileFromHouseMemberObj(existingObj);
                                    __getCameraPhoto(tempIcPhotoFile);
                                }
                            },
                            hasIcPhoto ? new Runnable() {
                                @Override
                                public void run() {
                                    // Delete only changes local state and the thumbnail; the
                                    // server removes the photo when the dialog is saved with
                                    // remove_ic_photo.
                                    hasIcPhoto = false;
                                    icPhotoChanged = true;
                                    icPhotoTTV.getLeftImageView().recycle();
                                    icPhotoTTV.getLeftImageView().setupResourcePhoto(R.drawable.icon_sticker_grey);
                                }
                            } : null
                    };
                    UI.showSelectionDialog(ctx, getString(R.string.actions), names, fns);
                }
            });
            mainContent.addView(icPhotoTTV.toView());
            if (house.hideFields.contains("ic_photo")) {
                icPhotoTTV.toView().setVisibility(View.GONE);
            }
        } else {
            // Cleared so gotImageSuccess does nothing for a dialog without a photo row.
            icPhotoTTV = null;
        }

        required = "";
        if (requiredFields.contains("dob")) {
            required = " *";
        }
        dobET = new DateFormItem(ctx, mainContent, getString(R.string.dob) + required, null, m.dob);
        mainContent.addView(dobET.toView());
        if (house.hideFields.contains("dob")) {
            dobET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("gender")) {
            required = " *";
        }
        // Gender uses an inflated two-radio layout given a 25dp bottom margin. Radio 1 is male and
        // radio 2 female, pre-checked from m.gender.
        View radioView = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_radio, mainContent, false);
        LinearLayout.LayoutParams radlayparam = (LinearLayout.LayoutParams)radioView.getLayoutParams();
        radlayparam.bottomMargin = LeafUI.convertDpToPx(ctx, 25);
        TextView radioTitlTv = radioView.findViewById(R.id.radioTitleTv);
        radioTitlTv.setText(getString(R.string.gender) + required);
        genderMaleRB = radioView.findViewById(R.id.radio_1);
        genderMaleRB.setText(R.string.male);
        genderFemaleRB = radioView.findViewById(R.id.radio_2);
        genderFemaleRB.setText(R.string.female);
        if (m.gender.equals("male")) {
            genderMaleRB.setChecked(true);
        } else if (m.gender.equals("female")) {
            genderFemaleRB.setChecked(true);
        }
        mainContent.addView(radioView);
        if (house.hideFields.contains("gender")) {
            radioView.setVisibility(View.GONE);
        }

        if (!istenant) {
            required = "";
            if (requiredFields.contains("relationship")) {
                required = " *";
            }
            relationshipET = new EditTextFormItem(ctx, mainContent, getString(R.string.relationship) + required, null, m.relationship);
            mainContent.addView(relationshipET.toView());
            if (house.hideFields.contains("relationship")) {
                relationshipET.toView().setVisibility(View.GONE);
            }
        }

        required = "";
        if (requiredFields.contains("occupation")) {
            required = " *";
        }
        occupationET = new EditTextFormItem(ctx, mainContent, getString(R.string.occupation) + required, null, m.occupation);
        mainContent.addView(occupationET.toView());
        if (house.hideFields.contains("occupation")) {
            occupationET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("nationality")) {
            required = " *";
        }
        nationalityET = new EditTextFormItem(ctx, mainContent, getString(R.string.nationality) + required, null, m.nationality);
        mainContent.addView(nationalityET.toView());
        if (house.hideFields.contains("nationality")) {
            nationalityET.toView().setVisibility(View.GONE);
        }

        // The section title is shown if at least one of its three fields is visible; the same rule
        // applies to emergency contacts below.
        if (!house.hideFields.contains("vehicle_number") || !house.hideFields.contains("vehicle_model") || !house.hideFields.contains("vehicle_color")) {
            __addLightGrayTitleTextView(mainContent, getString(R.string.vehicle));
        }
        required = "";
        if (requiredFields.contains("vehicle_number")) {
            required = " *";
        }
        vehicleNumberET = new EditTextFormItem(ctx, mainContent, getString(R.string.carplate) + required, null, m.vehicle_number);
        mainContent.addView(vehicleNumberET.toView());
        if (house.hideFields.contains("vehicle_number")) {
            vehicleNumberET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("vehicle_model")) {
            required = " *";
        }
        vehicleModelET = new EditTextFormItem(ctx, mainContent, getString(R.string.vehicle_model) + required, null, m.vehicle_model);
        mainContent.addView(vehicleModelET.toView());
        if (house.hideFields.contains("vehicle_model")) {
            vehicleModelET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("vehicle_color")) {
            required = " *";
        }
        vehicleColorET = new EditTextFormItem(ctx, mainContent, getString(R.string.vehicle_color) + required, null, m.vehicle_color);
        mainContent.addView(vehicleColorET.toView());
        if (house.hideFields.contains("vehicle_color")) {
            vehicleColorET.toView().setVisibility(View.GONE);
        }

        if (!house.hideFields.contains("emergency_contact_name") || !house.hideFields.contains("emergency_contact_phone_number") || !house.hideFields.contains("emergency_contact_relationship")) {
            __addLightGrayTitleTextView(mainContent, getString(R.string.emergency_contacts));
        }
        required = "";
        if (requiredFields.contains("emergency_contact_name")) {
            required = " *";
        }
        emergencyContactNameET = new EditTextFormItem(ctx, mainContent, getString(R.string.name) + required, null, m.emergency_contact_name);
        mainContent.addView(emergencyContactNameET.toView());
        if (house.hideFields.contains("emergency_contact_name")) {
            emergencyContactNameET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("emergency_contact_phone_number")) {
            required = " *";
        }
        emergencyContactPhonenumberET = new EditTextFormItem(ctx, mainContent, getString(R.string.phone_number) + required, null, m.emergency_contact_phonenumber);
        emergencyContactPhonenumberET.setPhoneInput();
        mainContent.addView(emergencyContactPhonenumberET.toView());
        if (house.hideFields.contains("emergency_contact_phone_number")) {
            emergencyContactPhonenumberET.toView().setVisibility(View.GONE);
        }

        required = "";
        if (requiredFields.contains("emergency_contact_relationship")) {
            required = " *";
        }
        emergencyContactRelationshipET = new EditTextFormItem(ctx, mainContent, getString(R.string.relationship) + required, null, m.emergency_contact_relationship);
        mainContent.addView(emergencyContactRelationshipET.toView());
        if (house.hideFields.contains("emergency_contact_relationship")) {
            emergencyContactRelationshipET.toView().setVisibility(View.GONE);
        }

        // The dialog is shown before being resized to full width and height.
        memberInfoDialog.show();
        LeafUI.makeDialogFullWidthHeight(ctx, memberInfoDialog);
    }

    /**
     * Picks the tenant or resident required-field list from the house settings.
     */
    private ArrayList<String> getRequiredFields(boolean istenant) {
        return istenant ? house.edit_tenant_required_fields : house.edit_resident_required_fields;
    }

    /**
     * One file per member id in the temp folder: housememberid 42 maps to "hm42.jpg". Dialogs
     * opened for the same id share the same file.
     */
    private File getIcPhotoFileFromHouseMemberObj(HouseMember m) {
        return new File(F.TEMP_FOLDER_PATH, "hm" + m.housememberid + ".jpg");
    }

    /**
     * Takes photo results from the gallery and camera. Both go through the confirm screen, and the
     * confirmed photo is resized into tempIcPhotoFile before gotImageSuccess updates the dialog.
     * Results that are not RESULT_OK fall through with no change.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2888: photo picked from the gallery
        if (requestCode == 2888 && resultCode == Activity.RESULT_OK) {
            // The picked content is copied into its own temp file first, so the original
            // tempIcPhotoFile is overwritten only after the user confirms.
            File tempGalleryPhotoFile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
            copyActivityResultGalleryContentToTempFile(data, tempGalleryPhotoFile);

            if (tempGalleryPhotoFile.exists()) {
                F.openConfirmPhotoActivity(ctx, tempGalleryPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                    @Override
                    public void OnCallback(File photoFile) {
                        // Writes a resized JPEG of the confirmed photo to tempIcPhotoFile, the
                        // file the save step uploads.
                        UI.resizeJpegPhotoAndResave(photoFile, tempIcPhotoFile, 600);
                        gotImageSuccess();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                // Shown when the gallery content could not be copied into the temp file.
                F.toast(ctx, R.string.invalidrequest);
            }
        }

        // 1888: photo taken with the camera
        else if (requestCode == 1888 && resultCode == Activity.RESULT_OK) {
            // The camera wrote straight to tempIcPhotoFile, passed to __getCameraPhoto, so the
            // confirm screen opens that file and the resize writes back to it.
            F.openConfirmPhotoActivity(ctx, tempIcPhotoFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                @Override
                public void OnCallback(File photoFile) {
                    UI.resizeJpegPhotoAndResave(photoFile, tempIcPhotoFile, 600);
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
     * Marks the photo as changed and present, then swaps the thumbnail to the new file. It acts
     * only if the dialog has a photo row and the file exists on disk.
     */
    private void gotImageSuccess() {
        if (icPhotoTTV != null && tempIcPhotoFile.exists()) {
            icPhotoChanged = true;
            hasIcPhoto = true;
            icPhotoTTV.getLeftImageView().recycle();
            icPhotoTTV.getLeftImageView().setupFilePhoto(tempIcPhotoFile.getAbsolutePath(), R.drawable.icon_sticker_grey);
        }
    }

    /**
     * Applies a server response. It finds the entry with this house's id in the "owner" array,
     * replaces the matching entry in MyHousesActivity.instance.ownedHouseArray, asks that list to
     * refresh on resume, and rebuilds this page. With no MyHousesActivity instance nothing is
     * updated, this page included. With no matching id the page stays as it is.
     */
    private void updateHouseObj(JSONObject apiresponseobj) {
        if (MyHousesActivity.instance == null) {
            return;
        }
        try {
            JSONArray houseArr = apiresponseobj.getJSONArray("owner");
            for (int i = 0; i < houseArr.length(); i++) {
                House h = House.fromJsonObject(ctx, houseArr.getJSONObject(i));
                if (h != null && h.houseId == house.houseId) {
                    // setCounter rises in step with j, so the replacement lands at the index of
                    // the matching house id.
                    int setCounter = -1;
                    for (int j = 0; j < MyHousesActivity.instance.ownedHouseArray.size(); j++) {
                        setCounter++;
                        if (MyHousesActivity.instance.ownedHouseArray.get(j).houseId == h.houseId) {
                            MyHousesActivity.instance.ownedHouseArray.set(setCounter, h);
                            break;
                        }
                    }

                    MyHousesActivity.instance.needRefreshOnResume = true;
                    house = h;
                    // The rebuild reads the new house and resets hasUnsavedData.
                    setupPage();
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of exit checks: the base back behaviours first, then the unsaved-changes prompt, then
     * the owner review rule, and only then the normal back action.
     */
    @Override
    public void onBackPressed() {
        if (!__onBackPressedBehaviors()) {
            return;
        }

        if (hasUnsavedData) {
            AlertDialog.OnClickListener onClickListener = new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before finishing so the exit is not treated as still having unsaved
                    // edits.
                    hasUnsavedData = false;
                    finish();
                }
            };
            LeafUI.showPrompt(ctx, R.string.confirmation, R.string.unsaved_changes_confirm_exit, R.string.exit, R.string.cancel, onClickListener, null);
            return;
        }

        // Runs only when nothing is unsaved; with justChecking false it can also hold the user
        // here with the save-first message.
        if (ensureFulfillOwnerReviewSetting(false)) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Applies only when the house needs owner review and both occupancy fields exist. If neither
     * box is checked, it shows the required-fields message, tints both boxes when dismissed, and
     * returns true. If one is checked and justChecking is false, as on back press, it shows the
     * save-first message and returns true. Every other case returns false, letting the caller go
     * on.
     */
    private boolean ensureFulfillOwnerReviewSetting(boolean justChecking) {
        if (house.is_need_owner_review == 1 && house.movedIn != null && house.dontStayHere != null) {
            if (!movedinCB.isChecked() && !dontstayhereCB.isChecked()) {
                UI.showMessageBox(ctx, R.string.sorry, R.string.please_fill_in_required_fields, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dontstayhereCB.setBackgroundColor(Color.parseColor("#ff9999"));
                        movedinCB.setBackgroundColor(Color.parseColor("#ff9999"));
                    }
                });
                return true;
            }

            if (!justChecking) {
                UI.showMessageBox(ctx, R.string.sorry, R.string.save_first, null);
                return true;
            }
        }

        return false;
    }

}
