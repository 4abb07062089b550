/*
 * Changes either the account email or the mobile phone number, depending on the "field" intent
 * extra. Any value other than "phone", including a missing one, selects email mode. onCreate picks
 * the title, the subtitle and the field label, and in phone mode it also finds the minimum number
 * length for the user's country. setupPage shows the current value read-only, adds a dialing code
 * spinner of OTP-ready countries in phone mode, adds the new value field, and adds a Submit
 * button. Submit validates the input locally, posts it to the matching server endpoint, and shows
 * the result in a message box.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.AddressDB;
import com.leaf.app.obj.DbCountry;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ChangeEmailOrMobilePhoneNumberActivity extends LeafActivity {
	private String field = "email";
	/**
	 * Stays at 10 unless the country table returns a positive minimum length.
	 */
	private int minPhoneLength = 10;
	private String itemName = "";
	private SpinnerFormItem dialingcodeSpinner;
	private EditTextFormItem oldET;
	private EditTextFormItem newET;
	/**
	 * Insertion order is preserved, so the nth key matches the nth spinner entry when the
	 * submitted dialing code is looked up.
	 */
	private LinkedHashMap<String, DbCountry> dialingCodeAndCountryObject = new LinkedHashMap<String, DbCountry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_list_topgraybox);
		
		field = getIntent().getStringExtra("field");
		if(field == null || field.equals("phone")==false){
			field = "email";
		}
		
		String title = getString(R.string.change_email);
		String subtitle = getString(R.string.for_login);
		String loginvia = Settings.loginvia;
		// Email mode keeps the "for login" subtitle only when login is not by phone; phone mode
		// shows it only when login is by phone.
		if(loginvia.equals("phone") || field.equals("phone")){
			if(field.equals("email")){
				title = getString(R.string.change_email);
				itemName = getString(R.string.email_address);
				subtitle = null;
			}else{
				title = getString(R.string.change_mobile_phone_number);
				subtitle = loginvia.equals("phone") ? getString(R.string.for_login) : null;
				itemName = getString(R.string.mobile_phone_number);

				int id_country = Settings.id_country;
				// A missing or unparsable value becomes 0 and falls back to 10; a stored 8 makes 8
				// digits the minimum.
				int minimum_phonenumber_length = F.parseIntOrZero(AddressDB.getInstance(ctx).queryDBFor1Item("SELECT minimum_phonenumber_length FROM country WHERE id_country = '"+id_country+"'"));
				minPhoneLength = minimum_phonenumber_length>0 ? minimum_phonenumber_length : 10;
			}
		}else{
			itemName = getString(R.string.email_address);
		}

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(title, subtitle);

		__delaySetupPage();
	}
	
	@Override
	protected void setupPage() {
		__setText(R.id.graybox, field.equals("email")?R.string.change_email_desc:R.string.change_phone_desc);

		LinearLayout contentLL = (LinearLayout) findViewById(R.id.mainContent);
		// In phone mode this variable holds the phone number despite its name.
		String email = field.equals("email")?Settings.email:Settings.phonenumber;
		oldET = new EditTextFormItem(ctx, contentLL, getString(R.string.current_x, itemName), "", email);
		contentLL.addView(oldET.toView());
		oldET.getEditText().setEnabled(false);
		oldET.readonly();

		if(field.equals("phone")){
			List<String> list = new ArrayList<String>();
			// Map and list are filled in the same loop, so each label must be unique; a repeated
			// label would overwrite one map entry while the list keeps both.
			dialingCodeAndCountryObject.clear();
			ArrayList<DbCountry> countries = AddressDB.getCountryObjects(ctx, "otp_ready = 1");
			if (countries.size() > 0) {
				for (final DbCountry co : countries) {
					String label = co.country_name + " (" + co.dialing_code + ")";
					dialingCodeAndCountryObject.put(label, co);
					list.add(label);
				}
			}
			// With no OTP-ready countries the method returns before the new value field and the
			// Submit button exist, and closing the message finishes the activity.
			if (list.size() == 0) {
				UI.showMessageBox(ctx, R.string.sorry, R.string.not_available, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, false);
				return;
			}
			String[] countryList = list.toArray(new String[0]);
			dialingcodeSpinner = new SpinnerFormItem(ctx, contentLL, "", "", countryList, "");
			contentLL.addView(dialingcodeSpinner.toView());
		}

		newET = new EditTextFormItem(ctx, contentLL, getString(R.string.new_x, itemName), "", "");
		if(field.equals("email"))
			newET.setEmailInput();
		else
			newET.setPhoneInput();

		contentLL.addView(newET.toView());

		__setupTopTextButton(1, getString(R.string.submit), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The checks run in order: empty input, unchanged value, then email format or
				// phone length, and each stops at its first failure.
				if(newET.getEditText().getText().toString().length()==0) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
					return;
				}
				if(oldET.getEditText().getText().toString().equals(newET.getEditText().getText().toString())) {
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.old_new_x_are_same, itemName), null);
					return;
				}
				if(field.equals("email")){
					if(F.validEmail(newET.getEditText().getText().toString())==false){
						LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.invalid_email), null);
						return;
					}
				}else if(field.equals("phone")){
					// Length counts the characters typed; with a minimum of 10, "912345678" (9
					// characters) is rejected.
					if(newET.getEditText().getText().toString().length()<minPhoneLength){
						LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.invalid_x, getString(R.string.mobile_phone_number)), null);
						return;
					}
				}

				if(field.equals("email")){
					__showLoadingIndicator(false);
					String param = "newemail="+F.urlEncode(newET.getEditText().getText().toString());
					API.postAsync(ctx, "user/change-email.php", param, new API.APIResponseHandler() {
						@Override
						public void processResponse(API.APIResponse response) {
							// A response that arrives after the activity has finished is dropped,
							// so no dialog appears over a closed screen.
							if (ctx == null || finished == true) {
								return;
							}
							__hideLoadingIndicator();
							if (response.ok()) {
								LeafUI.showMessageBox(ctx, R.string.success, R.string.change_email_request_sent, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							} else if (response.statusCode(-2)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.invalid_email, null);

							} else if (response.statusCode(-3)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.email_in_use, null);
							} else {
								response.popupError(ctx);
							}
						}
					});
				}else{
					__showLoadingIndicator(false);

					Object keys[] = dialingCodeAndCountryObject.keySet().toArray(new String[0]);
					// The spinner position indexes the map keys; position 2 picks the third
					// country added and uses its dialing code.
					String dialing_code = dialingCodeAndCountryObject.get((String)keys[dialingcodeSpinner.getSpinner().getSelectedItemPosition()]).dialing_code;
					// The number and the dialing code are sent as separate URL-encoded parameters.
					String param = "newphone="+F.urlEncode(newET.getEditText().getText().toString())+"&dialing_code="+F.urlEncode(dialing_code);
					API.postAsync(ctx, "user/change-phone.php", param, new API.APIResponseHandler() {
						@Override
						public void processResponse(API.APIResponse response) {
							if (ctx == null || finished == true) {
								return;
							}
							__hideLoadingIndicator();
							if (response.ok()) {
								LeafUI.showMessageBox(ctx, R.string.success, R.string.change_phone_request_sent, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							} else if (response.statusCode(-2)) {
								LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.invalid_x, getString(R.string.mobile_phone_number)), null);

							} else if (response.statusCode(-3)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.phone_in_use, null);
							} else {
								response.popupError(ctx);
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed(){
		if(__onBackPressedBehaviors()==false){
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
