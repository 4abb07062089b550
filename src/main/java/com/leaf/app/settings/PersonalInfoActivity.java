/*
 * Lets the user edit their profile after first bringing the local settings and the state/city
 * lists up to date from the server. syncBeforeDisplayUI starts up to two async syncs whose success
 * callbacks set a flag each and call setupPageIfReady, so setupPage runs only once both flags are
 * true; a failure offers a retry button that reruns only the syncs not yet done. setupPage builds
 * the form prefilled from Settings and wires a Save button that validates, posts the URL-encoded
 * form, and on success writes the same values into the local DB, reloads Settings, raises
 * justUpdatedProfile and leaves. Country, state and city ids reach the save code only through
 * spinner callbacks that store them in fields.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.house.MyHousesActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.AddressInputView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.DateFormItem;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;

import java.util.Arrays;

public class PersonalInfoActivity extends LeafActivity {
    /**
     * Static, so it outlives this activity: reset to false in onCreate and set to true only after
     * a successful save, which lets code running after this screen closes tell whether the profile
     * changed.
     */
    public static boolean justUpdatedProfile = false;
    private EditTextFormItem nicknameFI, aboutmeFI, fullnameFI, mobilephoneFI, homephoneFI, occupationFI, websiteFI, emailFI;
    private DateFormItem dobFI;
    private SpinnerFormItem emailVisibleFI, mobilephoneVisibleFI;
    private AddressInputView addressInputView;
    /**
     * Written only by the country/state/city spinner callbacks set up at the end of setupPage; if
     * a callback never fires the field keeps Java's default 0, and that 0 is what gets posted and
     * saved.
     */
    private int id_country, id_state, id_city;
    /**
     * Parallel arrays: the label at index i stands for the server key at index i. Save looks up
     * keys by spinner position, so the two orders must stay aligned.
     */
    private String[] visible_to_array, visible_to_array_keys;
    private boolean isEmailLogin, isPhoneLogin;
    /**
     * One flag per startup sync. They persist across retries, so a sync that already succeeded is
     * not repeated.
     */
    private boolean refreshedSettings, refreshedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared here because the static value would otherwise carry over a true left by an
        // earlier save.
        justUpdatedProfile = false;

        visible_to_array =      new String[]{ getString(R.string.friends), getString(R.string.everyone), getString(R.string.only_me) };
        visible_to_array_keys = new String[]{ "friend", "everyone", "none" };

        setContentView(R.layout.layout_personalinfo);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.edit_profile);
        // Kept hidden until setupPage has built the form; it is shown again at the end of
        // setupPage.
        __hide(R.id.mainContent);

        syncBeforeDisplayUI();
    }

    /**
     * Both syncs can be in flight at once. Each success calls setupPageIfReady, so the page is
     * built by whichever callback arrives second.
     */
    private void syncBeforeDisplayUI(){
        if(!refreshedSettings){
            __showLoadingIndicator(true);
            API.refreshSettingsAsync(ctx, new Runnable() {
                public void run() {
                    refreshedSettings = true;
                    setupPageIfReady();
                }
            },new Runnable() {
                public void run() {
                    syncFailedRetry();
                }
            });
        }

        if(!refreshedAddress){
            __showLoadingIndicator(true);
            // Fetches states and cities for the country currently stored in Settings, which the
            // address spinners are built from later.
            API.syncAllStateCityDB(ctx, Settings.id_country, true, new Runnable() {
                public void run() {
                    refreshedAddress = true;
                    setupPageIfReady();
                }
            },new Runnable() {
                public void run() {
                    syncFailedRetry();
                }
            });
        }
    }

    /**
     * Hides the spinner and offers a center button; pressing it calls syncBeforeDisplayUI again,
     * which skips any sync whose flag is already set.
     */
    private void syncFailedRetry(){
        __hideLoadingIndicator();
        __showCenterButton(new Runnable() {
            public void run() {
                syncBeforeDisplayUI();
            }
        });
    }

    /**
     * When only one of the two syncs has finished, the else branch keeps the loading indicator up
     * while waiting for the other.
     */
    private void setupPageIfReady(){
        if(refreshedAddress && refreshedSettings){
            __hideLoadingIndicator();
            __hideCenterButton();
            setupPage();
        } else {
            __showLoadingIndicator(true);
        }
    }

    @Override
    protected void setupPage() {

        LinearLayout formLayout = (LinearLayout) findViewById(R.id.formContent);
        // The login method decides which contact field is locked: email is always read-only here,
        // and the mobile number is read-only only for phone logins.
        isEmailLogin = Settings.loginvia.equals("email");
        isPhoneLogin = Settings.loginvia.equals("phone");

        // The extra link to the property list is added only when the running app's package name
        // equals this value.
        if(getPackageName().equals("com.leaf.tiam")) {
            TextView tv = __addCenterTextView(formLayout, getString(R.string.edit) + " " + getString(R.string.my_property_appspecific) + " »");
            tv.setBackgroundColor(getResources().getColor(R.color.lightgray));
            tv.setGravity(Gravity.START);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    F.openActivity(ctx, MyHousesActivity.class);
                }
            });
        }

        // Changes to the email go through a confirmation prompt and a separate activity, never
        // through this field. The prompt wording and the hint differ when the email is the login.
        emailFI = new EditTextFormItem(ctx, formLayout, getString(R.string.email_address) + " *", (isEmailLogin ? getString(R.string.will_be_used_for_login) : ""), Settings.email);
        {
            emailFI.setEmailInput();
            formLayout.addView(emailFI.toView());
            emailFI.getEditText().setEnabled(false);
            emailFI.readonly();
            emailFI.showCustomRightImage(R.drawable.icon_edit, new View.OnClickListener() {
                public void onClick(View v) {
                    UI.showPrompt(ctx, R.string.confirmation, (isEmailLogin ? R.string.prompt_change_login_email : R.string.prompt_change_email), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            F.openActivity(ctx, ChangeEmailOrMobilePhoneNumberActivity.class);
                        }
                    }, null);
                }
            });
        }
        // Converts the stored key to its display label, e.g. "everyone" is at index 1, so the
        // label is getString(R.string.everyone). An unknown or empty key ends up as the "only me"
        // label.
        String email_visible_to = Settings.email_visible_to;
        if( email_visible_to.length() > 0) {
            int pos = Arrays.asList(visible_to_array_keys).indexOf(email_visible_to);
            email_visible_to = (pos>=0) ? visible_to_array[pos] : "";
        }
        if(email_visible_to.length() == 0){
            email_visible_to = getString(R.string.only_me);
        }
        emailVisibleFI = new SpinnerFormItem(ctx, formLayout, getString(R.string.who_can_see_your_x, getString(R.string.email_address)), "",
                visible_to_array, email_visible_to );
        formLayout.addView(emailVisibleFI.toView());

        // Required: Save rejects an empty nickname.
        nicknameFI = new EditTextFormItem(ctx, formLayout, getString(R.string.nickname) + " *", getString(R.string.nickname_desc), Settings.name );
        formLayout.addView(nicknameFI.toView());

        aboutmeFI = new EditTextFormItem(ctx, formLayout, getString(R.string.about_me) + " " + getString(R.string.optional), "", Settings.about_me );
        formLayout.addView(aboutmeFI.toView());
        aboutmeFI.makeMultipleLine(2, 10);

        // Required: Save rejects an empty full name.
        fullnameFI = new EditTextFormItem(ctx, formLayout, getString(R.string.fullname) + " *", getString(R.string.fullname_desc), Settings.legalname );
        formLayout.addView(fullnameFI.toView());

        websiteFI = new EditTextFormItem(ctx, formLayout, getString(R.string.website), "", Settings.website_url );
        formLayout.addView(websiteFI.toView());

        // Optional: if left empty, Save sends and stores "0000-00-00" instead.
        dobFI = new DateFormItem(ctx, formLayout, getString(R.string.dob) + " " + getString(R.string.optional), "", Settings.dob );
        formLayout.addView(dobFI.toView());

        occupationFI = new EditTextFormItem(ctx, formLayout, getString(R.string.occupation) + " (" + getString(R.string.optional) + ")", getString(R.string.occupation_desc), Settings.occupation );
        formLayout.addView(occupationFI.toView());

        //Phone Section
        __addDarkGrayTitleTextView(formLayout, R.string.phone_number);
            //Set phone number
            String phonenumber = Settings.phonenumber;
            if(!isPhoneLogin){ //For non-phone logins, fall back to the device's number when none is saved
                if(phonenumber.length() == 0){ //if phonenumber empty.
                    String tmp = F.getDevicePhoneNumber(ctx);
                    // A null or empty device number leaves the field empty.
                    if(tmp != null && tmp.length() > 0) phonenumber = tmp;
                }
            }

            mobilephoneFI = new EditTextFormItem(ctx, formLayout, getString(R.string.mobile_phone_number)+" *",
                    (isPhoneLogin ? getString(R.string.will_be_used_for_login) : getString(R.string.mobile_phone_number_desc)),
                    phonenumber );
            {
                mobilephoneFI.setPhoneInput();
                formLayout.addView(mobilephoneFI.toView());
                // For phone logins the number can't be edited here; the prompt opens the same
                // change activity used for email, with the "field" extra set to "phone".
                if(isPhoneLogin){
                    mobilephoneFI.getEditText().setEnabled(false);
                    mobilephoneFI.readonly();
                    mobilephoneFI.showCustomRightImage(R.drawable.icon_edit, new View.OnClickListener() {
                        public void onClick(View v) {
                            UI.showPrompt(ctx, R.string.confirmation, R.string.prompt_change_login_phone, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //open edit phone number activity
                                    Intent intent = new Intent(ctx,ChangeEmailOrMobilePhoneNumberActivity.class);
                                    intent.putExtra("field", "phone");
                                    startActivity(intent);
                                }
                            }, null);
                        }
                    });
                }
            }

        // Same key-to-label mapping as for email, but an unknown or empty key defaults to the
        // "friends" label.
        String phonenumber_visible_to = Settings.phonenumber_visible_to;
        if( phonenumber_visible_to.length() > 0) {
            int pos = Arrays.asList(visible_to_array_keys).indexOf(phonenumber_visible_to);
            phonenumber_visible_to = (pos>=0) ? visible_to_array[pos] : "";
        }
        if(phonenumber_visible_to.length() == 0){
            phonenumber_visible_to = getString(R.string.friends);
        }
        mobilephoneVisibleFI = new SpinnerFormItem(ctx, formLayout, getString(R.string.who_can_see_your_x, getString(R.string.mobile_phone_number)), "",
                visible_to_array, phonenumber_visible_to );
        formLayout.addView(mobilephoneVisibleFI.toView());

        homephoneFI = new EditTextFormItem(ctx, formLayout, getString(R.string.home_phone_number_optional), getString(R.string.home_phone_number_desc), Settings.homephonenumber );
        homephoneFI.setPhoneInput();
        formLayout.addView(homephoneFI.toView());

        //------------------------------
        //Set Save Button
        __setupTopTextButton(1, getString(R.string.save), new View.OnClickListener() {
            public void onClick(View v) {
                //check all data filled in correctly
                String errorMsg = "";
                // Collects every missing required field into one newline-separated message, so the
                // user sees all problems at once. The mobile number is required only for non-phone
                // logins, because for phone logins it is neither edited nor sent.
                if (nicknameFI.getValue().length() == 0) {
                    errorMsg += String.format(getString(R.string.x_is_required), getString(R.string.nickname)) + "\n";
                }
                if (fullnameFI.getValue().length() == 0) {
                    errorMsg += String.format(getString(R.string.x_is_required), getString(R.string.fullname)) + "\n";
                }
                if(!isPhoneLogin && mobilephoneFI.getValue().length() == 0){
                    errorMsg += String.format(getString(R.string.x_is_required), getString(R.string.mobile_phone_number)) + "\n";
                }
                // Reads the country spinner through the activity's view hierarchy;
                // getSelectedItemPosition returns -1 when no item is selected.
                if(((Spinner) PersonalInfoActivity.this.findViewById(R.id.countrySpinner)).getSelectedItemPosition()==-1){
                    errorMsg += String.format(getString(R.string.x_is_required), getString(R.string.country)) + "\n";
                }
                if (errorMsg.length() > 0) {
                    LeafUI.showMessageBox(ctx, getString(R.string.sorry), errorMsg, null);
                } else {
                    __showLoadingIndicator(false);

                    // addressInputView is created later in setupPage, but this listener runs only
                    // on a click after setupPage has finished, so the field is set by then.
                    String address1 = "&address1=" + F.urlEncode(addressInputView.address1ET.getValue());
                    String address2 = "&address2=" + F.urlEncode(addressInputView.address2ET.getValue());
                    String postcode = "&postcode=" + F.urlEncode(addressInputView.postcodeET.getValue());
                    String id_city = "&id_city=" + PersonalInfoActivity.this.id_city;
                    String id_state = "&id_state=" + PersonalInfoActivity.this.id_state;
                    String id_country = "&id_country=" + PersonalInfoActivity.this.id_country;

                    // Final because the response handler stores this same value locally, so an
                    // empty date is saved as "0000-00-00" both on the server and in the DB. It is
                    // posted without URL encoding.
                    final String dob = dobFI.getValue().length() == 0 ? "0000-00-00" : dobFI.getValue();
                    // Builds a form body like "name=Ann&phone=...&homephone=...". Visibility keys
                    // come from the spinner position, e.g. position 2 sends "none". The phone
                    // parameter is left out entirely for phone logins.
                    String postdata = "name=" + F.urlEncode(nicknameFI.getValue())
                            + (isPhoneLogin ? "" : "&phone=" + F.urlEncode(mobilephoneFI.getValue()) )
                            + "&homephone=" + F.urlEncode(homephoneFI.getValue())
                            + "&dob=" + dob + "&ic=" + "&occupation=" + F.urlEncode(occupationFI.getValue())
                            + "&legalname=" + F.urlEncode(fullnameFI.getValue())
                            + "&website_url=" + F.urlEncode(websiteFI.getValue())
                            + "&about_me=" + F.urlEncode(aboutmeFI.getValue())
                            + "&email_visible_to=" + F.urlEncode(visible_to_array_keys[ emailVisibleFI.getSpinner().getSelectedItemPosition() ])
                            + "&phonenumber_visible_to=" + F.urlEncode(visible_to_array_keys[ mobilephoneVisibleFI.getSpinner().getSelectedItemPosition() ])
                            + address1 + address2 + postcode + id_city + id_state + id_country
                            ;
                    API.postAsync(ctx, "user/save-personal-info.php", postdata, new API.APIResponseHandler() {
                        public void processResponse(API.APIResponse apiRs) {
                            // The callback arrives later; when ctx is null it returns before
                            // touching any UI.
                            if(ctx==null) return;
                            __hideLoadingIndicator();

                            if (apiRs.ok()) {
                                //save in local db
                                DB myApp = DB.getInstance(ctx);
                                // All local writes run in one transaction that is marked
                                // successful only if every write completes. After a failure the
                                // stack trace is printed, and the Settings reload, toast and close
                                // below still run.
                                try {
                                    myApp.beginTransaction();
                                    // Saved only for non-phone logins, matching what was posted.
                                    if(!isPhoneLogin) { DB.saveMySettings(ctx, "phonenumber", mobilephoneFI.getValue(), false); }
                                    DB.saveMySettings(ctx, "home_phonenumber", homephoneFI.getValue(), false);
                                    DB.saveMySettings(ctx, "occupation", occupationFI.getValue(), false);
                                    DB.saveMySettings(ctx, "name", nicknameFI.getValue(), false);
                                    DB.saveMySettings(ctx, "legalname", fullnameFI.getValue(), false);
                                    DB.saveMySettings(ctx, "website_url", websiteFI.getValue(), false);
                                    DB.saveMySettings(ctx, "about_me", aboutmeFI.getValue(), false);

                                    DB.saveMySettings(ctx, "address1", addressInputView.address1ET.getValue(), false);
                                    DB.saveMySettings(ctx, "address2", addressInputView.address2ET.getValue(), false);
                                    DB.saveMySettings(ctx, "postcode", addressInputView.postcodeET.getValue(), false);
                                    // The ids are stored as strings taken from the fields the
                                    // spinner callbacks keep up to date.
                                    DB.saveMySettings(ctx, "id_city", PersonalInfoActivity.this.id_city + "", false);
                                    DB.saveMySettings(ctx, "id_state", PersonalInfoActivity.this.id_state +"", false);
                                    DB.saveMySettings(ctx, "id_country", PersonalInfoActivity.this.id_country +"", false);

                                    DB.saveMySettings(ctx, "dob", dob, false);

                                    myApp.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    myApp.endTransaction();
                                }

                                // Reloads the in-memory Settings values after the DB writes, so
                                // screens that read Settings see the new profile.
                                Settings.initVariables(ctx, true);

                                LeafUtility.toast(ctx, R.string.saved);
                                // Set before leaving, so it is already true when the caller
                                // resumes.
                                justUpdatedProfile = true;
                                // Leaves through the overridden onBackPressed, so
                                // __onBackPressedBehaviors gets its check first.
                                PersonalInfoActivity.this.onBackPressed();
                            } else if (apiRs.statusCode(-2)) {
                                //Invalid date format.
                                LeafUI.showMessageBox(ctx, R.string.sorry, R.string.invalid_date, null);
                            } else if (apiRs.statusCode(-1)) {
                                //Missing argument.
                                LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
                            } else {
                                // Status codes other than -1 and -2 fall through to the API's
                                // generic error popup.
                                apiRs.popupError(ctx);
                            }
                        }
                    });
                }
            }
        });

        // Address text fields are prefilled from Settings. The spinner builder below reports every
        // country, state or city selection back into this activity's id fields.
        addressInputView = new AddressInputView(ctx);
        {
            addressInputView.address1ET.getEditText().setText(Settings.address1);
            addressInputView.address2ET.getEditText().setText(Settings.address2);
            addressInputView.postcodeET.getEditText().setText(Settings.postcode);

            // These three callbacks are the only writers of id_country, id_state and id_city, so
            // the posted ids always reflect the latest callbacks.
            UI.buildCountryStateCitySpinners(ctx, addressInputView.countrySpinner, false, addressInputView.stateSpinner, addressInputView.citySpinner, new UI.OnCountryStateCitySpinnerChange(){
                public void onCountryChanged(int id_country) {
                    PersonalInfoActivity.this.id_country = id_country;
                }
                public void onStateChanged(int id_state) {
                    PersonalInfoActivity.this.id_state = id_state;
                }
                public void onCityChanged(int id_city) {
                    PersonalInfoActivity.this.id_city = id_city;
                }
            });
        }

        __show(R.id.mainContent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // If __onBackPressedBehaviors returns false, the activity stays open and super is not
        // called.
        if(!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }

}
