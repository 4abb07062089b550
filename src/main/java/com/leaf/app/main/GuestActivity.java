/*
 * Runs the sign-in and registration screen for a user with no session, switching a view flipper
 * between the login page (child 0) and the registration form (child 1). Users log in with email or
 * phone plus password, or through Facebook or Google; a social login that the server answers with
 * status 0 leads to the registration form, prefilled from the provider profile. Fields such as
 * loginvia, custom_token, custom_userid, nickname, fullname and gender are shared state: each
 * login path fills them, and refreshRegisterView and validate_register_form read them later. Every
 * successful login ends in processLoginJson, which stores the returned user data, opens
 * LoginSyncActivity and finishes this activity.
 */
package com.leaf.app.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.leaf.app.database.AddressDB;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.service.MyFirebaseMessagingService;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextFormItem;
import com.leaf.common.uiobject.SpinnerFormItem;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All buttons of both pages share the single onClick below, which dispatches on the view id.
 */
public class GuestActivity extends LeafActivity implements View.OnClickListener {

	/**
	 * loginvia is "", "email", "phone", "fb" or "google" as set in onClick, and it decides which
	 * register fields are shown and which login call runs after registering. custom_token and
	 * custom_userid hold the provider token and user id; they stay empty for email and phone
	 * registration but are still sent to the register endpoint.
	 */
	private String email = "", gender = "", nickname = "", fullname = "", mobilenum = "", pwd = "", loginvia="",
			custom_token = "", custom_userid = "";
	/**
	 * When true, the register form hides the phone and verification code fields, and a group code
	 * of 1 logs in without the welcome box.
	 */
	boolean isPendingUser = false;
	private CallbackManager callbackManager;
	private GoogleSignInClient mGoogleSignInClient;
	private ViewFlipper viewFlipper;
	private LinkedHashMap<Integer, String> countries;
	private int id_country;
	private EditTextFormItem reg_nameET, reg_nicknameET, reg_pwdET, reg_emailET, reg_mobilephoneET, reg_pcodeET,
			reg_refererEmailET;
	private SpinnerFormItem reg_countryspinnerFI;
	/**
	 * Set when the user chooses to register even though the phone number belongs to another email;
	 * it is sent once as override_phonenumber_check=1 and cleared as soon as the request is built,
	 * so any later submission is checked again.
	 */
	private boolean overridePhonenumberCheck = false;
	/**
	 * Filled from an OK phone verification result (request code 6888). A non-empty value means the
	 * phone step is done, so goToRegisterPage shows the form instead of verifying again, and after
	 * a phone registration this number is used as the login id.
	 */
	private String phonenumberOtpVerified="";
	private int idOtpVerified = 0;

	/**
	 * True while the phone verification screen is open; onActivityResult and the delayed check in
	 * onResume clear it.
	 */
	private boolean verifyingByOtp = false;
	/**
	 * Follows the loading indicator through setWorking; onBackPressed reads it so that back does
	 * not flip pages while a request runs.
	 */
	private boolean isWorking = false;

	/**
	 * Set in the constructor so the flag is already false before any lifecycle method of the base
	 * class runs.
	 */
	public GuestActivity(){
		quitIfNotLoggedIn = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class setup sees it.
		force_reload_settings = true;
		super.onCreate(savedInstanceState);
		// Outside SDK mode, FCM registration starts only while no push id is stored; the push id
		// is sent with every login and register request below.
		if (!LeafAppSDKManager.getIsSdkMode()) {
			if (Settings.pushid.length() == 0) {
				F.log("Requesting FCM Token...");
				MyFirebaseMessagingService.startFcmRegistration(ctx);
			}
			F.initACRA(ctx, true);
		}
		setContentView(R.layout.layout_guest);
		// This manager must be fed in onActivityResult, or the Facebook login result never reaches
		// the callback registered here.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The token and user id are kept for the server login; a Graph /me request
						// then fetches profile fields to prefill the register form before the
						// server is asked.
						AccessToken accessToken = loginResult.getAccessToken();
						custom_token = accessToken.getToken();
						custom_userid = accessToken.getUserId();

						// The loading state started here is cleared in the response handler of
						// processLoginViaFB, or below when the profile request returns nothing.
						setWorking(true);
						GraphRequest request = GraphRequest.newMeRequest(
								accessToken,
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(
											JSONObject object,
											GraphResponse response) {

										F.log("Facebook GraphRequest /me object="
												+ object);

										// A null object means the profile request gave nothing
										// usable, so the loading state is ended here.
										if (object == null) {
											setWorking(false);
											LeafUI.showMessageBox(ctx,
													getString(R.string.sorry),
													getString(R.string.fbloginerror),
													null);
											return;
										}

										nickname = LeafUtility.blankIfNull(object
												.optString("name"));
										F.log("nickname=" + nickname);
										// The full name is first_name plus a space and last_name
										// when a last name exists: first "A" and last "B" give "A
										// B", while no last name leaves "A".
										fullname = LeafUtility.blankIfNull(object
												.optString("first_name"));
										String lastname = LeafUtility.blankIfNull(object
												.optString("last_name"));
										if (lastname.length() > 0) {
											fullname = fullname + " "
													+ lastname;
										}
										F.log("fullname=" + fullname);
										gender = LeafUtility.blankIfNull(object
												.optString("gender"));
										F.log("gender=" + gender);
										String fbemail = LeafUtility.blankIfNull(object
												.optString("email"));
										F.log("email=" + fbemail);
										// The register email is overwritten only when Facebook
										// returned one, so an address prefilled from the device
										// account is otherwise kept.
										if(fbemail.length() >0) {
											reg_emailET.setValue(fbemail);
										}

										// The server login runs only after the profile fields are
										// stored, so a status 0 reply can show the register form
										// with them.
										processLoginViaFB();

									}
								});
						Bundle parameters = new Bundle();
						// Graph returns only the fields listed here, and the callback above reads
						// each of them.
						parameters.putString("fields",
								"id,name,email,gender,last_name,first_name");
						request.setParameters(parameters);
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						// Cancel and error paths need no setWorking(false), because the loading
						// state starts only in onSuccess.
						F.toast(ctx, R.string.canceled);
					}

					@Override
					public void onError(FacebookException exception) {
						LeafUI.showMessageBox(ctx,
								getString(R.string.sorry),
								getString(R.string.fbloginerror),
								null);
					}
				});
		doOrientationUIChanges();

		noWindowHeader = true;
		__setupWindowTitle(R.string.welcome);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		MyImageView image = (MyImageView) findViewById(R.id.mainbg);
		image.sampleAdd = (F.api11above() ? 0 : 4);
		image.runAsync = false;
		image.setupResourcePhoto(R.drawable.guest_background, LeafUI.getScreenWidth(ctx), LeafUI.getScreenHeight(ctx));
		image.autoIncreaseSamplingOnError = true;

		View viewByResId = findViewById(R.id.mainContent);
		viewByResId.setBackgroundColor(Color.GRAY);
		// Requests an ID token for the server client id plus the email; gotGoogleAccount reads
		// both, and the token is sent to google-login.php.
		mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.google_sign_in_api_serverclientid))
				.requestEmail().build());
		__setSideMenuAndBackBtn(false, false, false);
		__delaySetupPage();

		// The provider login row stays hidden until the countries sync answers with the flags that
		// refreshLoginButtons reads.
		findViewById(R.id.thirdPartyLoginRL).setVisibility(View.INVISIBLE);
		//enable and disable login buttons
		API.syncCountriesDB(ctx, new API.SyncCountriesDBCallback() {
			@Override
			public void onCallback(JSONObject countriesdbResultJson) {
				refreshLoginButtons(countriesdbResultJson);
			}
		}, null);
	}

	/**
	 * A provider button is shown, enabled and given this activity as its listener only when its
	 * flag in the sync result is 1; any other value or a missing key (optInt gives 0) hides it
	 * with GONE. The row is visible only if at least one button stayed, e.g. facebook 1 and google
	 * 0 shows just the Facebook button. runOnUiThread puts the view changes on the main thread
	 * whichever thread delivers the callback.
	 */
	private void refreshLoginButtons(JSONObject obj){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean any_login_btns_visible = false;
				if(obj.optInt("appspecific_show_facebook_login")==1){
					findViewById(R.id.fbloginbtn).setOnClickListener(GuestActivity.this);
					findViewById(R.id.fbloginimg).setVisibility(View.VISIBLE);
					findViewById(R.id.fbloginbtn).setVisibility(View.VISIBLE);
					findViewById(R.id.fbloginbtn).setEnabled(true);

					any_login_btns_visible = true;
				}else{
					findViewById(R.id.fbloginbtn).setEnabled(false);
					findViewById(R.id.fbloginimg).setVisibility(View.GONE);
					findViewById(R.id.fbloginbtn).setVisibility(View.GONE);
				}

				if(obj.optInt("appspecific_show_google_login")==1){
					findViewById(R.id.gloginbtn).setOnClickListener(GuestActivity.this);
					findViewById(R.id.gloginimg).setVisibility(View.VISIBLE);
					findViewById(R.id.gloginbtn).setVisibility(View.VISIBLE);
					findViewById(R.id.gloginbtn).setEnabled(true);

					any_login_btns_visible = true;
				}else{
					findViewById(R.id.gloginimg).setVisibility(View.GONE);
					findViewById(R.id.gloginbtn).setVisibility(View.GONE);
					findViewById(R.id.gloginbtn).setEnabled(false);
				}

				findViewById(R.id.thirdPartyLoginRL).setVisibility(any_login_btns_visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		doOrientationUIChanges();
	}

	@Override
	protected void setupPage() {
		// Each form item is built in code and bound to its placeholder in the layout;
		// refreshRegisterView and validate_register_form use these items directly, so they must
		// exist before either runs.
		findViewById(R.id.goregisterbtn).setOnClickListener(this);

		reg_emailET = new EditTextFormItem(ctx, null, getString(R.string.email_address), getString(R.string.will_be_used_for_login), "");
		reg_emailET.setEmailInput();
		reg_emailET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_emailET));

		reg_pwdET = new EditTextFormItem(ctx, null, getString(R.string.password), getString(R.string.minimum_x_characters, "6"), "");
		reg_pwdET.setPasswordInput();
		reg_pwdET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_pwdET));

		reg_nicknameET = new EditTextFormItem(ctx, null, getString(R.string.nickname), getString(R.string.nickname_desc), "");
		reg_nicknameET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_nicknameET));

		reg_nameET = new EditTextFormItem(ctx, null, getString(R.string.fullname), getString(R.string.fullname_desc), "");
		reg_nameET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_nameET));

		reg_mobilephoneET = new EditTextFormItem(ctx, null, getString(R.string.mobile_phone_number), getString(R.string.mobile_phone_number_desc), "");
		reg_mobilephoneET.setPhoneInput();
		reg_mobilephoneET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_mobilephoneET));

		reg_pcodeET = new EditTextFormItem(ctx, null, getString(R.string.verification_code_label), getString(R.string.verification_code_desc), "");
		reg_pcodeET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_pcodeET));

		reg_refererEmailET = new EditTextFormItem(ctx, null, getString(R.string.referrer_email_address_optional), getString(R.string.referrer_email_address_desc), "");
		reg_refererEmailET.setEmailInput();
		reg_refererEmailET.setViewGroupFromXml((ViewGroup) findViewById(R.id.reg_refererEmailET));

		// The spinner starts with no entries; refreshRegisterView sets its adapter from the
		// countries table.
		reg_countryspinnerFI = new SpinnerFormItem(ctx, null, getString(R.string.country), "", new String[]{}, null);
		reg_countryspinnerFI.setViewGroupFromXml((ViewGroup)findViewById(R.id.reg_countryspinnerFI));

		//------ try to get previous used google account as default email...
		try {
			// Reading device accounts can throw, for example a SecurityException when account
			// access is not granted; the exception is logged and the fields stay empty.
			AccountManager manager = AccountManager.get(ctx);
			Account[] accounts = manager.getAccountsByType("com.google");
			if(accounts.length>0){
				// Only the first Google account is used, as both the login email and the register
				// email.
				String gmailaddr = accounts[0].name;
				((EditText) findViewById(R.id.emailET)).setText(gmailaddr);
				reg_emailET.setValue(gmailaddr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		//enable phonenumber login
		if(getString(R.string.appspecific_register_with_phonenumber).equals("1")) {
			((EditText) findViewById(R.id.emailET)).setHint(getString(R.string.email_address) + " / " + getString(R.string.phone_number));
			((Button) findViewById(R.id.goregisterbtn)).setText(R.string.no_account_register_now_email_or_phone);
		}else{
			((Button) findViewById(R.id.goregisterbtn)).setText(R.string.no_account_register_now);
		}

		findViewById(R.id.reg_backbtn).setOnClickListener(this);
		findViewById(R.id.loginbtn).setOnClickListener(this);
		findViewById(R.id.forgotpwdtv).setOnClickListener(this);

		findViewById(R.id.registerbtn).setOnClickListener(this);

		// The placeholder "termsurl" is replaced with the policy URL so the HTML link points to
		// it; LinkMovementMethod makes that link clickable. API 24 and up use the flags overload
		// of Html.fromHtml.
		String tncString = getString(R.string.submit_agree_tnc).replace("termsurl", getString(R.string.appspecific_tnc_privacy_policy_url));
		TextView tncTV = (TextView) findViewById(R.id.tnc);
		if (Build.VERSION.SDK_INT >= 24) {
			tncTV.setText(Html.fromHtml(tncString, Html.FROM_HTML_MODE_LEGACY));
		} else {
			tncTV.setText(Html.fromHtml(tncString));
		}
		tncTV.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * True for the provider logins, where the form collects no password.
	 */
	private boolean isFbLoginOrGoogleLogin(){
		return (loginvia.equals("fb") || loginvia.equals("google"));
	}

	/**
	 * Rebuilds the register form from the countries table and the shared fields. The map always
	 * starts with the "please select" entry under key 0, so a size of 1 means the local table has
	 * no countries: the form is hidden and a sync starts, and this method runs again on success or
	 * from the center retry button on failure.
	 */
	private void refreshRegisterView(){
		if(countries==null){
			countries = new LinkedHashMap<>();
		}

		// LinkedHashMap keeps insertion order, so spinner position n matches the n-th key that
		// onItemSelected reads.
		countries.clear();
		countries.put(0, ctx.getString(R.string.please_select));
		countries.putAll(AddressDB.getCountriesIdCountryAndCountryName(ctx, ""));

		if(countries.size()==1 ){
			findViewById(R.id.registerSV).setVisibility(View.GONE);
			__showLoadingIndicator(true);
			__hideCenterButton();
			API.syncCountriesDB(ctx, new API.SyncCountriesDBCallback() {
				@Override
				public void onCallback(JSONObject countriesdbResultJson) {
					refreshRegisterView();
				}
			}, new Runnable() {
				@Override
				public void run() {
					__hideLoadingIndicator();
					__showCenterButton(new Runnable() {
						@Override
						public void run() {
							refreshRegisterView();
						}
					});
				}
			});
			return;
		}

		__hideLoadingIndicator();;
		__hideCenterButton();

		findViewById(R.id.registerSV).setVisibility(View.VISIBLE);

		// The code field may be hidden again further down when isPendingUser is true.
		if(Settings.register_show_verification_code==0){
			reg_pcodeET.toView().setVisibility(View.GONE);
		}else{
			reg_pcodeET.toView().setVisibility(View.VISIBLE);
		}
		if(Settings.register_show_nickname==0){
			reg_nicknameET.toView().setVisibility(View.GONE);
		}else{
			reg_nicknameET.toView().setVisibility(View.VISIBLE);
		}

		Spinner spinner = reg_countryspinnerFI.getSpinner();
		spinner.setAdapter(new ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, countries.values().toArray(new String[]{}) ));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 gives id 0, which validate_register_form treats as no country chosen.
				// Only id 205 shows the referrer email field; any other id hides it.
				id_country = countries.keySet().toArray(new Integer[] {})[position];
				if(id_country==205) {
					reg_refererEmailET.toView().setVisibility(View.VISIBLE);
				}else {
					reg_refererEmailET.toView().setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				id_country = 0;
			}
		});

		//login via facebook,google
		if(loginvia.equals("fb")){
			reg_pwdET.toView().setVisibility(View.GONE);
			findViewById(R.id.loginviafb).setVisibility(View.VISIBLE);
		}else if(loginvia.equals("google")){
			reg_pwdET.toView().setVisibility(View.GONE);
			findViewById(R.id.loginviagoogle).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.loginviagoogle).setVisibility(View.GONE);
			findViewById(R.id.loginviafb).setVisibility(View.GONE);
			reg_pwdET.toView().setVisibility(View.VISIBLE);
		}

		// Names and gender come from the provider profile; a gender other than "male" or "female"
		// leaves the radio buttons untouched.
		if(fullname.length() >0) {
			reg_nameET.setValue(fullname);
		}
		if(nickname.length() >0) {
			reg_nicknameET.setValue(nickname);
		}
		if(gender.length()>0){
			if (gender.equals("male")){
				RadioButton rdo = (RadioButton) findViewById(R.id.radio_male);
				rdo.setChecked(true);
			}else if (gender.equals("female")){
				RadioButton rdo = (RadioButton) findViewById(R.id.radio_female);
				rdo.setChecked(true);
			}
		}

		// With a verified phone the number is locked in the field with a green tick and email
		// becomes optional; otherwise the field stays editable and is prefilled with the device
		// number when one is available.
		if(loginvia.equals("phone") && phonenumberOtpVerified.length()>0){
			reg_mobilephoneET.setValue(phonenumberOtpVerified);
			reg_mobilephoneET.setEnabled(false);
			reg_mobilephoneET.setDesc(getString(R.string.will_be_used_for_login));
			reg_mobilephoneET.showCustomRightImage(R.drawable.icon_tick_green, null);
			reg_emailET.setDesc(getString(R.string.optional));
		}else{
			reg_mobilephoneET.setEnabled(true);
			reg_mobilephoneET.setDesc(getString(R.string.mobile_phone_number_desc));
			reg_mobilephoneET.showCustomRightImage(0, null);
			reg_emailET.setDesc(getString(R.string.will_be_used_for_login));

			String devicephonenumber = F.getDevicePhoneNumber(ctx);
			if(devicephonenumber!= null && devicephonenumber.length()>0) {
				reg_mobilephoneET.setValue(devicephonenumber);
			}
		}

		if(isPendingUser){
			reg_mobilephoneET.toView().setVisibility(View.GONE);
			reg_pcodeET.toView().setVisibility(View.GONE);
		}else{
			reg_mobilephoneET.toView().setVisibility(View.VISIBLE);
			if(Settings.register_show_verification_code==1) {
				reg_pcodeET.toView().setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Copies the form into the shared fields, checks it and posts user/register-user.php.
	 * Nickname, full name, country and gender are always required, email only for "email" and
	 * phone only for "phone"; a password of at least 6 characters is needed except for provider
	 * logins, and a given email must be valid. Messages gather into one box, newline separated.
	 */
	private void validate_register_form() {

		email = reg_emailET.getValue();
		pwd = reg_pwdET.getValue();
		nickname = reg_nicknameET.getValue();
		fullname = reg_nameET.getValue();
		mobilenum = reg_mobilephoneET.getValue();

		String refereremail = reg_refererEmailET.getValue();
		String pcode = reg_pcodeET.getValue();

		// With the nickname field hidden, the full name stands in so the required check passes
		// with the full name alone.
		if(reg_nicknameET.toView().getVisibility()==View.GONE){
			nickname = fullname;
		}

		RadioGroup radio_gender = ((RadioGroup) findViewById(R.id.reg_gender_RG));
		// The gender comes from the checked button's index in the group: 0 is male, 1 is female.
		// With none checked, findViewById(-1) returns null and indexOfChild gives -1, so gender
		// keeps any value from the provider profile.
		int selectedgender = radio_gender.indexOfChild(radio_gender
				.findViewById(radio_gender.getCheckedRadioButtonId()));
		if (selectedgender == 0) {
			gender = "male";
		} else if (selectedgender == 1) {
			gender = "female";
		}

		String msg = "";
		boolean errorfound = false;
		// Example: loginvia "phone" with an empty email and every other field filled passes here,
		// and the empty email also skips the format check below.
		if ( (loginvia.equals("email") && email.length() == 0) ||
				(nickname.length() == 0)||
				(fullname.length() == 0) ||
				(loginvia.equals("phone") && mobilenum.length() == 0) ||
				(id_country==0) ||
				(gender.length() == 0) ) {
			errorfound = true;
			msg += getString(R.string.please_fill_in_required_fields) + "\n";
		}else{
			if(!isFbLoginOrGoogleLogin()){
				if (pwd.length() == 0) {
					errorfound = true;
					msg += getString(R.string.please_fill_in_required_fields) + "\n";
				} else if (pwd.length() < 6) {
					errorfound = true;
					msg += getString(R.string.password) + ": "
							+ getString(R.string.minimum_x_characters, "6") + "\n";
				}
			}

			if (email.length() > 0
					&& !LeafUtility.validEmail(email)) {
				errorfound = true;
				msg += getString(R.string.invalid_email) + "\n";
			}
		}

		if (errorfound) {
			LeafUI.showMessageBox(ctx,
					getString(R.string.sorry),
					msg,
					null);
		} else {
			// User-entered values are URL-encoded, while gender, idOtpVerified and id_country go
			// in as they are; provider logins send an empty pwd.
			String argz = "gender=" + gender + "&name="
					+ F.urlEncode(nickname) + "&email="
					+ F.urlEncode(email) + "&pwd="
					+ F.urlEncode(pwd) + "&pushid="
					+ F.urlEncode(Settings.pushid)
					+ "&devicetype=android" + "&phone="
					+ F.urlEncode(mobilenum) + "&phonenumber_otp_verified="+F.urlEncode(phonenumberOtpVerified)+"&id_otp_verified="+idOtpVerified+"&legalname="
					+ F.urlEncode(fullname) + "&id_country="
					+ id_country + "&custom_token="
					+ F.urlEncode(custom_token) + "&custom_userid="
					+ F.urlEncode(custom_userid) + "&loginvia="
					+ F.urlEncode(loginvia) + "&pcode=" + F.urlEncode(pcode)
					+ "&referrer_email="
					+ F.urlEncode(refereremail);

			if(overridePhonenumberCheck){
				argz += "&override_phonenumber_check=1";
				overridePhonenumberCheck = false;
			}

			setWorking(true);

			// With a session already present, no request is sent: loading shows for 1.5 seconds,
			// then a toast.
			if (Settings.isLoggedIn()) {
				// doing admin testing
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setWorking(false);
						LeafUtility.toast(ctx, "Admin testing. return");
					}
				}, 1500);
				return;
			}

			API.postAsync(ctx, "user/register-user.php", argz, new API.APIResponseHandler() {
				@Override
				public void processResponse(API.APIResponse response) {
					// Status -3 means the phone is held by another email; choosing register in
					// that prompt sets the override flag and reruns this method, which reads the
					// form again and resends with the override.
					setWorking(false);
					if (response.statusCode(0)) {
						//status 0 = email or phone in use
						if(loginvia.equals("phone")) {
							LeafUI.showMessageBox(ctx,
									getString(R.string.sorry),
									getString(R.string.phone_in_use_try_login),
									null);
						}else{
							LeafUI.showMessageBox(ctx,
									getString(R.string.sorry),
									getString(R.string.email_in_use_try_login),
									null);
						}
					}else if (response.statusCode(-3)) {
						//-3 = phone number in use by another email
						try {
							String found_email = response.obj.getString("email");
							LeafUI.showPrompt(ctx,
									getString(R.string.sorry),
									getString(R.string.phonenumber_in_use_by_x, found_email, email),
									getString(R.string.cancel),
									getString(R.string.register) + " " + email, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//cancel button
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											//continue register
											overridePhonenumberCheck = true;
											validate_register_form();
										}
									});
						}catch(Exception e){e.printStackTrace();}
					}else if (response.ok()) {

						// Logs in the same way the user just registered: provider logins repeat
						// the provider call, phone uses the verified number as the login id, and
						// email uses the email; the finish callback given to runLogin ends the
						// loading state.
						final Runnable loginrunnable = new Runnable() {
							@Override
							public void run() {
								if (loginvia.equals("fb")) {
									processLoginViaFB();
								} else if (loginvia.equals("google")) {
									processLoginViaGoogle();
								} else {
									if(loginvia.equals("phone")){
										setWorking(true);
										runLogin(phonenumberOtpVerified, pwd, new Runnable() {
											@Override
											public void run() {
												setWorking(false);
											}
										});
									}else {
										setWorking(true);
										runLogin(email, pwd, new Runnable() {
											@Override
											public void run() {
												setWorking(false);
											}
										});
									}
								}
							}
						};

						// A vcode_response with a non-empty code takes over the login: code 1
						// shows a welcome box naming the group from msg (skipped for a pending
						// user) and logs in when it closes, while any other code logs in at once.
						// If reading the object throws first, runlogin stays true and the line
						// below logs in, so login runs once either way.
						boolean runlogin = true;

						if(response.obj!=null && response.obj.optJSONObject("vcode_response") != null){
							try{
								JSONObject vcodejson = response.obj.getJSONObject("vcode_response");
								if(vcodejson.optString("code").length()>0){
									String group_name = vcodejson.optString("msg");
									if(vcodejson.optInt("code")==1) {
										if(isPendingUser){
											loginrunnable.run();
										}else {
											LeafUI.showMessageBox(ctx,
													getString(R.string.success),
													getString(R.string.welcome_to_group_x, group_name), new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															loginrunnable.run();
														}
													});
										}
									}else{
										loginrunnable.run();
									}
									runlogin = false;
								}
							}catch(Exception err){err.printStackTrace();}
						}
						if (runlogin) {
							loginrunnable.run();
						}
					} else {
						response.popupError(ctx);
					}
				}
			});
		}
	}

	/**
	 * The email argument holds either an email or a phone number. finish runs before the response
	 * is handled, so the caller's loading state ends before processLoginJson or any message box.
	 * For status 0 the message is picked in order: the server's ask_to_try_phonenumber flag, then
	 * the phone register flag, then the generic failure.
	 */
	public void runLogin(final String email, final String pwd,final Runnable finish) {
		Runnable loginrunnable = new Runnable() {
			@Override
			public void run() {
				String argz = "devicetype=android&email=" + F.urlEncode(email) + "&pushid="
						+ F.urlEncode(Settings.pushid) + "&pwd="
						+ F.urlEncode(pwd) + "&phonemodel="+LeafUtility.getDeviceModelAndVersion();
				API.postAsync(ctx, "user/user-login.php", argz, new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						if(ctx==null){
							return;
						}
						finish.run();
						if (response.ok()) {
							processLoginJson(response.obj);
						} else if (response.statusCode(0)) {
							//failed to log in, is this user registered by phone?
							if(response.obj.has("ask_to_try_phonenumber")){
								LeafUI.showMessageBox(ctx,
										ctx.getString(R.string.sorry),
										ctx.getString(R.string.failed_to_login_did_you_register_by_phonenumber), null);
							}else if(getString(R.string.appspecific_register_with_phonenumber).equals("1")) {
								LeafUI.showMessageBox(ctx,
										ctx.getString(R.string.sorry),
										ctx.getString(R.string.failed_to_login_email_or_phone), null);
							}else{
								LeafUI.showMessageBox(ctx,
										ctx.getString(R.string.sorry),
										ctx.getString(R.string.failed_to_login), null);
							}
						} else {
							response.popupError(ctx);
						}
					}
				});
			}
		};
		// Required folders are created before the login request is sent.
		F.createRequiredFolders();
		loginrunnable.run();
	}

	/**
	 * Stores the settings, the user record and the usersdb array from the login reply. A missing
	 * key makes getInt or getString throw, which skips the remaining saves, but settings are still
	 * re-read and LoginSyncActivity still opens. finish() takes this screen off the back stack.
	 */
	public void processLoginJson(JSONObject json) {
		try {
			DB.saveMySettingsFromJson(ctx, json);

			DB.saveOneUser(ctx, json.getInt("userid"),
					json.getString("name"), json.getString("md5"),
					json.getString("email"),
					json.optString("phonenumber"));

			JSONArray usersdb = new JSONArray(json.getString("usersdb"));
			DB.saveUserArray(ctx, usersdb);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Settings.initVariables(ctx, true); // need to re-init settings after login
		// The reminder timestamp is set to now, both in memory and in the database.
		Settings.lastremind_no_em_contact = LeafUtility.getEpochSeconds();
		DB.saveMySettings(ctx, "lastremind_no_em_contact", ""+Settings.lastremind_no_em_contact);

		F.openActivity(ctx, LoginSyncActivity.class);
		finish();
	}

	private void setWorking(boolean working){
		isWorking = working;
		if(working){
			__showLoadingIndicator(false);
		}else{
			__hideLoadingIndicator();;
		}
	}

	/**
	 * A previously signed-in Google account is reused without a prompt; otherwise the sign-in
	 * screen opens with request code 4888, and loading stays on until onActivityResult handles its
	 * result.
	 */
	private void loginViaGoogle() {
		setWorking(true);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if(account!=null){
			gotGoogleAccount(account);
		}else {
			startActivityForResult(mGoogleSignInClient.getSignInIntent(), 4888);
		}
	}

	/**
	 * Loading is cleared here and set again by processLoginViaGoogle. A null account does nothing;
	 * any exception while reading the account shows the sign-in failure box.
	 */
	private void gotGoogleAccount(GoogleSignInAccount account){
		setWorking(false);
		if(account!=null) {
			try {
				this.custom_userid = account.getId();
				this.custom_token = account.getIdToken();
				this.nickname = F.blankIfNull(account.getDisplayName());
				this.fullname = F.blankIfNull(account.getGivenName());
				String lastname = account.getFamilyName();
				if (lastname != null && lastname.length() > 0) {
					fullname = fullname + " " + lastname;
				}
				String email = account.getEmail();
				if (email.length() > 0) {
					reg_emailET.setValue(email);
				}
				processLoginViaGoogle();
			} catch (Exception ignored) {
				LeafUI.showMessageBox(ctx,
						getString(R.string.sorry),
						getString(R.string.google_signin_failed),
						null);
			}
		}
	}

	/**
	 * Sends the Google user id and ID token; status 0 means the server has no account, so the
	 * register form opens with the profile names already stored.
	 */
	private void processLoginViaGoogle() {
		setWorking(true);
		String argz = "googleuserid=" + this.custom_userid + "&accesstoken="
				+ this.custom_token + "&devicetype=android&pushid="
				+ Settings.pushid + "&phonemodel="+ F.urlEncode(LeafUtility.getDeviceModelAndVersion());
		API.postAsync(ctx, "user/google-login.php", argz, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if(ctx==null){
					return;
				}
				setWorking(false);

				if (response.ok()) {
					processLoginJson(response.obj);
				} else if (response.statusCode(0)) {
					goToRegisterPage();
				} else {
					response.popupError(ctx);
				}
			}
		});
	}

	/**
	 * Same flow as the Google login with the Facebook id and token; it does not start the loading
	 * state itself but clears the one started by its caller.
	 */
	private void processLoginViaFB() {
		String argz = "fbuserid=" + this.custom_userid + "&accesstoken="
				+ this.custom_token + "&devicetype=android&pushid="
				+ Settings.pushid + "&phonemodel="+ F.urlEncode(LeafUtility.getDeviceModelAndVersion());
		API.postAsync(ctx, "user/fb-login-v2.php", argz, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if(ctx==null){
					return;
				}
				setWorking(false);

				if (response.ok()) {
					processLoginJson(response.obj);
				} else if (response.statusCode(0)) {
					goToRegisterPage();
				} else {
					response.popupError(ctx);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the Facebook callback manager first so its login result reaches the
		// callback from onCreate; Google sign-in uses request code 4888 and phone verification
		// 6888.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4888) {
			if (resultCode == RESULT_OK) {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				// The Task returned from this call is always completed, no need to attach a listener.
				handleSignInResult(task);
			} else {
				setWorking(false);
			}
		} else if (requestCode == 6888) {
			// The flag is cleared for any result; only an OK result with OTP_OK true stores the
			// number and id, and the next goToRegisterPage call then passes its verified check and
			// shows the form.
			verifyingByOtp = false;
			if (resultCode == RESULT_OK) {
				boolean ok = data.getBooleanExtra("OTP_OK", false);
				if(ok){
					phonenumberOtpVerified = data.getStringExtra("OTP_PHONENUMBER");
					idOtpVerified = data.getIntExtra("OTP_ID_OTP", 0);

					goToRegisterPage();
				}
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> task){
		try {
			// getResult throws ApiException when sign-in failed, and its status code goes to the
			// log.
			GoogleSignInAccount account = task.getResult(ApiException.class);
			gotGoogleAccount(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			F.log("signInResult:failed code=" + e.getStatusCode());
			UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.google_signin_failed), null);
			setWorking(false);
		}
	}

	@Override
	public void onBackPressed() {
		// While no request runs, back on the register page returns to the login page; on the login
		// page, or while working, the default back behaviour applies.
		if (!isWorking) {
			int dispCh = viewFlipper.getDisplayedChild();
			if (dispCh > 0) {
				viewFlipper.setDisplayedChild(0);
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// On return during phone verification, the flag is cleared one second later if no result
		// has cleared it by then.
		if(verifyingByOtp && loginvia.equals("phone")){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(verifyingByOtp){
						verifyingByOtp = false;
					}
				}
			}, 1000);
		}
	}

	/**
	 * A phone registration without a verified number opens verification first and returns; the
	 * 6888 result calls this method again. Otherwise the form is rebuilt and child 1 shown.
	 */
	private void goToRegisterPage(){
		if (loginvia.equals("phone") && phonenumberOtpVerified.length()==0) {
			verifyingByOtp = true;
			F.openVerifyPhoneNumberOtpActivityForResult(ctx, "register");
			return;
		}
		refreshRegisterView();
		viewFlipper.setDisplayedChild(1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goregisterbtn) {
			// With the phone flag "1", a prompt lets the user pick email or phone, which sets
			// loginvia before the register page opens; otherwise email is used.
			if(getString(R.string.appspecific_register_with_phonenumber).equals("1")) {
				UI.showPrompt(ctx, getString(R.string.register_and_login_using), "", getString(R.string.email_address), getString(R.string.mobile_phone_number), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginvia = "email";
						goToRegisterPage();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginvia = "phone";
						goToRegisterPage();
					}
				}, true);
			}else{
				loginvia = "email";
				goToRegisterPage();
			}
		} else if (v.getId() == R.id.fbloginbtn) {
			// Clicks are ignored while the icon is GONE, that is while refreshLoginButtons has
			// switched this provider off.
			if(findViewById(R.id.fbloginimg).getVisibility()==View.GONE){
				return;
			}

			this.loginvia = "fb";
			F.log("fb login clicked");
			F.createRequiredFolders();
			// The Facebook result comes back through onActivityResult and the callback manager to
			// the callback registered in onCreate.
			LoginManager.getInstance().logInWithReadPermissions(this,
					Arrays.asList("public_profile", "email"));
		} else if (v.getId() == R.id.gloginbtn) {
			if(findViewById(R.id.gloginimg).getVisibility()==View.GONE){
				return;
			}

			this.loginvia = "google";
			F.log("google login clicked");
			F.createRequiredFolders();

			loginViaGoogle();
		} else if (v.getId() == R.id.reg_backbtn) {
			viewFlipper.setDisplayedChild(0);
		} else if (v.getId() == R.id.loginbtn) {
			String email = ((EditText) findViewById(R.id.emailET)).getText()
					.toString();
			String pwd = ((EditText) findViewById(R.id.pwdET)).getText()
					.toString();
			// Both fields must be non-empty; an existing session takes the same no-request path as
			// registration, with a 2 second delay.
			if (email.length() == 0 || pwd.length() == 0) {
				LeafUI.showMessageBox(ctx,
						getString(R.string.sorry),
						getString(R.string.all_fields_required),
						null);
			} else {
				setWorking(true);

				if (Settings.isLoggedIn()) {
					// doing admin testing
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setWorking(false);
							LeafUtility.toast(ctx, "testing. return");
						}
					}, 2000);
					return;
				}

				// The keyboard is hidden from both fields before the request is sent.
				UI.hideSoftKeyboard(ctx, (EditText) findViewById(R.id.pwdET));
				UI.hideSoftKeyboard(ctx, (EditText) findViewById(R.id.emailET));

				runLogin(email, pwd, new Runnable() {
					@Override
					public void run() {
						setWorking(false);
					}
				});
			}
		} else if (v.getId() == R.id.forgotpwdtv) {
			// Opens the forgot-password page outside the app, with reqfrom taken from a string
			// resource and URL-encoded.
			LeafUtility.openExternalURL(ctx, F.CLOUD_URL(ctx) + "forgot-password.php?reqfrom=" + F.urlEncode(ctx.getString(R.string.appspecific_reqfrom)));
		} else if (v.getId() == R.id.registerbtn) {
			validate_register_form();
		}
	}

	private void doOrientationUIChanges() {
	}
}
