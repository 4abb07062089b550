/*
 * Runs a phone-number check by one-time code in two steps on one screen. First the user picks a
 * dialing code from countries marked ready for OTP and types a number. Then a generate request is
 * posted and the code-entry panel is shown. When the typed code reaches the length the server
 * gave, a verify request is sent with the server's prefix plus the code. On success the verified
 * number and OTP id are stored and the activity finishes. finish() always returns these through a
 * result Intent, whose OK flag tells the caller whether a number was verified.
 */
package com.leaf.app.otp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaf.app.database.AddressDB;
import com.leaf.app.obj.DbCountry;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OtpActivity extends LeafActivity {
	/**
	 * Taken from the "purpose" Intent extra and sent unchanged in both the generate and verify
	 * requests.
	 */
	private String purpose;
	/**
	 * Keys of the result Intent built in finish().
	 */
	public static final String ACTIVITY_RESULT_FIELD_OK = "OTP_OK";
	public static final String ACTIVITY_RESULT_FIELD_PHONENUMBER = "OTP_PHONENUMBER";
	public static final String ACTIVITY_RESULT_FIELD_ID_OTP = "OTP_ID_OTP";

	private LinearLayout enterPhonenumberLL;
	private LinearLayout enterOtpLL;


	/**
	 * Defaults to 6 and is replaced by "otp_digit" from the generate response. Verification starts
	 * when the typed code reaches exactly this length.
	 */
	private int otpDigit = 6;

	private EditText phoneET;
	private EditText otpET;
	private TextView resendOtpTV;
	private TextView otpPrefixTV;
	private Spinner dialingCodeSpinner;
	/**
	 * Set from the generate response and put before the typed code when verifying; it stays null
	 * until a generate request succeeds.
	 */
	private String otpPrefix;
	/**
	 * Maps each dialing code to the first country that has it. Insertion order matches the
	 * spinner's item order, so a spinner position indexes both keys and values.
	 */
	private LinkedHashMap<String, DbCountry> dialingCodeAndCountryObject = new LinkedHashMap<>();

	/**
	 * A non-null value marks success for finish(); it is cleared on every failure and on a
	 * confirmed cancel.
	 */
	private String otpFinalPhoneNumber = null;
	private int otpFinalIdOtp = 0;

	/**
	 * True while a verify request is waiting, during which the back key is ignored.
	 */
	private boolean waitingOtpVerifyingResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		quitIfNotLoggedIn = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_otp);
		purpose = getIntent().getStringExtra("purpose");
		enterPhonenumberLL = (LinearLayout)findViewById(R.id.enterPhonenumberLL);
		enterOtpLL = (LinearLayout)findViewById(R.id.enterOtpLL);
		phoneET = (EditText)findViewById(R.id.phoneET);
		otpET = (EditText)findViewById(R.id.otpET);
		resendOtpTV = (TextView)findViewById(R.id.resendOtpTV);
		otpPrefixTV = (TextView)findViewById(R.id.otpPrefixTV);
		dialingCodeSpinner = (Spinner)findViewById(R.id.dialingCodeSpinner);
		// Both panels stay hidden until setupPage chooses a step.
		enterPhonenumberLL.setVisibility(View.GONE);
		enterOtpLL.setVisibility(View.GONE);
		this.__setSideMenuAndBackBtn(false, false, true);
		this.__setupWindowTitle("");
		this.__delaySetupPage();
	}

	@Override
	protected void setupPage() {
		ArrayList<String> countryNamesList = new ArrayList<>();
		dialingCodeAndCountryObject.clear();
		ArrayList<DbCountry> countryList = AddressDB.getCountryObjects(ctx, "otp_ready = 1");
		if(countryList.size() > 0) {
			for(DbCountry c : countryList) {
				// Spinner positions are used as indexes into this map's insertion order, so a
				// dialing code already listed is skipped to keep positions and entries aligned.
				if(dialingCodeAndCountryObject.containsKey(c.dialing_code)) {
					continue;
				}
				dialingCodeAndCountryObject.put(c.dialing_code, c);
				countryNamesList.add(c.country_name + " (" + c.dialing_code + ")");
			}
		}
		// With no countries the screen closes after the message. Returning here also keeps
		// getMinPhoneLength from indexing an empty map.
		if(countryNamesList.size() == 0) {
			UI.showMessageBox(ctx, R.string.sorry, R.string.not_available, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OtpActivity.this.finish();
				}
			}, false);
			return;
		}
		ArrayAdapter<String> dialingCodeSpinnerAdapter = new ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, countryNamesList.toArray(new String[]{}));
		dialingCodeSpinner.setAdapter(dialingCodeSpinnerAdapter);
		dialingCodeSpinner.setSelection(0);
		phoneET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String ph = phoneET.getText().toString();
				// Removes dashes and plus signs, so "+1-234" becomes "1234". The setText call
				// fires this watcher again with the cleaned text, which then updates the button.
				if(ph.contains("-") || ph.contains("+")) {
					// setText triggers this watcher again with the cleaned number
					ph = ph.replace("-", "").replace("+", "");
					phoneET.setText(ph);
					return;
				}
				// The top submit button appears only once the number reaches the selected
				// country's minimum length.
				__showTopTextButton(1, ph.length() >= getMinPhoneLength());
			}
		});
		__setupTopTextButton(1, getString(R.string.submit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The length is checked again on click, so a number that is too short gets a
				// message instead of a request.
				if (phoneET.getText().length() >= getMinPhoneLength()) {
					stepGenerateOtp();
				} else {
					UI.showMessageBox(ctx,
							OtpActivity.this.getString(R.string.sorry),
							OtpActivity.this.getString(R.string.invalid_x,
									OtpActivity.this.getString(R.string.mobile_phone_number)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									phoneET.requestFocus();
									UI.showSoftKeyboard(ctx);
								}
							}, false);

				}
			}
		});
		otpET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = otpET.getText().toString();
				// Only an exact length match starts verification. For example, with 6 digits and
				// prefix "AB-", typing 123456 sends "AB-123456". Clearing the field when a new
				// code is requested does not start it.
				if(input.length() == otpDigit) {
					stepVerifyOtp(otpPrefix + input);
				}
			}
		});

		resendOtpTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A resend takes the same path as the first request but adds resend=1.
				stepGenerateOtp(true);
			}
		});

		stepRequestPhoneNumber();
	}

	public int getMinPhoneLength() {
		// Converts the spinner position into the nth country in map order. This works only while
		// the map is filled and an item is selected, which setupPage ensures by selecting position
		// 0.
		DbCountry country = dialingCodeAndCountryObject.values().toArray(new DbCountry[]{})[dialingCodeSpinner.getSelectedItemPosition()];
		return country.minimum_phonenumber_length;
	}

	private void stepRequestPhoneNumber() {
		__updateWindowTitle(getString(R.string.mobile_phone_number));
		enterPhonenumberLL.setVisibility(View.VISIBLE);
		enterOtpLL.setVisibility(View.GONE);
		// Cancels a pending reveal of the resend link when returning to the number step.
		handler.removeCallbacks(showResendTvRunnable);
		__showTopTextButton(1, phoneET.getText().length() >= getMinPhoneLength());
		phoneET.requestFocus();
		UI.showSoftKeyboard(ctx);
	}

	private String getSelectedDialingCode() {
		// Uses the same position-to-order mapping as getMinPhoneLength, giving the dialing code
		// that belongs to the shown country.
		return dialingCodeAndCountryObject.keySet().toArray(new String[]{})[dialingCodeSpinner.getSelectedItemPosition()];
	}

	private void stepGenerateOtp() {
		stepGenerateOtp(false);
	}


	private void stepGenerateOtp(boolean resend) {
		__updateWindowTitle(getString(R.string.verify_mobile_phonenumber));
		enterPhonenumberLL.setVisibility(View.GONE);
		// Both panels stay hidden while the request runs; the code panel is shown only after a
		// successful response.
		enterOtpLL.setVisibility(View.GONE);
		handler.removeCallbacks(showResendTvRunnable);

		__showTopTextButton(1, false);
		String ph = phoneET.getText().toString();
		// A number that is not all digits with at least one non-zero digit, or is shorter than
		// the country's minimum, is not sent.
		if(!ph.matches("[0-9]*[1-9][0-9]*") || ph.length() < getMinPhoneLength()) {
			return;
		}
		UI.hideSoftKeyboard(ctx, phoneET);
		__showLoadingIndicator(false);
		// The resend flag is appended only when resend is true; the device id is appended to every
		// request.
		String params = "action=generate&dialing_code=" + F.urlEncode(getSelectedDialingCode())
				+ "&phonenumber=" + F.urlEncode(ph)
				+ "&purpose=" + F.urlEncode(purpose) + (resend ? "&resend=1" : "");
		params += "&unique_device_id=" + F.urlEncode(F.getUniqueDeviceId(ctx));

		API.postAsync(ctx, "user/otp.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				// A response that arrives after the activity has finished is ignored.
				if(ctx == null || ctx.finished) {
					return;
				}
				__hideLoadingIndicator();
				if(response.ok()) {
					try {
						// "otp_prefix" is required, and a missing value throws into the catch
						// below, which falls through to the error popup. The other fields default
						// to 6 digits, 20 seconds and number input.
						OtpActivity.this.otpPrefix = response.obj.getString("otp_prefix");
						otpDigit = response.obj.optInt("otp_digit", 6);
						final int showResendSecs = response.obj.optInt("show_resend_after_secs", 20);
						final String inputType = response.obj.optString("input_type", "number");
						OtpActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								enterOtpLL.setVisibility(View.VISIBLE);
								resendOtpTV.setVisibility(View.GONE);
								otpPrefixTV.setText(otpPrefix.replace("-", " -"));
								// Clears any earlier code; the watcher sees length 0 and does not
								// verify.
								otpET.setText("");
								otpET.requestFocus();
								if (inputType.equals("number")) {
									otpET.setInputType(InputType.TYPE_CLASS_NUMBER);
								} else {
									otpET.setRawInputType(InputType.TYPE_CLASS_TEXT);
								}
								UI.showSoftKeyboard(ctx);
								handler.removeCallbacks(showResendTvRunnable);
								// A delay of 0 or less never shows the resend link for this code.
								// With the default of 20, the link appears after 20000 ms.
								if(showResendSecs > 0) {
									handler.postDelayed(showResendTvRunnable, showResendSecs * 1000);
								}
							}
						});
						// Returning here skips the error popup that any other path through this
						// handler reaches.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Status -2 is reported as an invalid phone number and sends the user back to
					// the number step.
					if (response.statusCode(-2)) {
						UI.showMessageBox(ctx,
								OtpActivity.this.getString(R.string.sorry),
								OtpActivity.this.getString(R.string.invalid_x,
										OtpActivity.this.getString(R.string.mobile_phone_number)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										stepRequestPhoneNumber();
									}
								}, false);
						return;
					}
				}
				// Covers every failure not handled above, including a success response whose body
				// could not be read.
				response.popupError(ctx, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stepRequestPhoneNumber();
					}
				});
			}
		});
	}

	/**
	 * The change is posted to the resend view itself, so the visibility is set from that view's
	 * message queue.
	 */
	private Runnable showResendTvRunnable = new Runnable(){
		public void run() {
			resendOtpTV.post(new Runnable() {
				public void run() {
					resendOtpTV.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	private void stepVerifyOtp(final String otp) {
		String ph = phoneET.getText().toString();
		// Uses the same number check as the generate step, so no verify request goes out for a
		// number that would not have been sent.
		if(!ph.matches("[0-9]*[1-9][0-9]*") || ph.length() < getMinPhoneLength()) {
			return;
		}
		waitingOtpVerifyingResult = true;
		UI.hideSoftKeyboard(ctx, otpET);
		__showLoadingIndicator(false);
		handler.removeCallbacks(showResendTvRunnable);
		// Picks the dialing code the same way as getSelectedDialingCode.
		String params = "action=verify&dialing_code=" + F.urlEncode(dialingCodeAndCountryObject.keySet().toArray(new String[]{})[dialingCodeSpinner.getSelectedItemPosition()])
				+ "&phonenumber=" + F.urlEncode(ph)
				+  "&purpose=" + F.urlEncode(purpose)
				+ "&otp=" + F.urlEncode(otp);
		params += "&unique_device_id=" + F.urlEncode(F.getUniqueDeviceId(ctx));
		API.postAsync(ctx, "user/otp.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if(ctx == null || ctx.finished) {
					return;
				}
				__hideLoadingIndicator();
				waitingOtpVerifyingResult = false;
				if(response.ok()) {
					// A response without "final_phonenumber" leaves the value null, so finish()
					// still reports failure. A missing "id_otp" gives 0.
					otpFinalPhoneNumber = response.obj.optString("final_phonenumber", null);
					otpFinalIdOtp = response.obj.optInt("id_otp");
					OtpActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				} else {
					// Both failure branches clear the result. Status -2 is shown as an invalid
					// phone number and any other failure as an invalid OTP, and both return to the
					// number step.
					if (response.statusCode(-2)) {
						otpFinalPhoneNumber = null;
						otpFinalIdOtp = 0;
						UI.showMessageBox(ctx,
								OtpActivity.this.getString(R.string.sorry),
								OtpActivity.this.getString(R.string.invalid_x,
										OtpActivity.this.getString(R.string.mobile_phone_number)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										stepRequestPhoneNumber();
									}
								}, false);
						return;
					}
					otpFinalPhoneNumber = null;
					otpFinalIdOtp = 0;
					UI.showMessageBox(ctx,
							OtpActivity.this.getString(R.string.sorry),
							OtpActivity.this.getString(R.string.invalid_x,
									"OTP"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									stepRequestPhoneNumber();
								}
							}, false);
				}
			}
		});
	}


	@Override
	public void onBackPressed() {
		if(waitingOtpVerifyingResult) {
			return;
		}
		// On the number step, back leaves normally, and finish() reports not OK because nothing
		// has been verified. On the code step the user must first confirm leaving.
		if(enterOtpLL.getVisibility() == View.GONE) {
			super.onBackPressed();
		} else {
			UI.showPrompt(ctx, R.string.confirmation, R.string.confirm_exit, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OtpActivity.this.otpFinalPhoneNumber = null;
					OtpActivity.this.otpFinalIdOtp = 0;
					finish();
				}
			}, null);
		}
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		// Every path through finish sets RESULT_OK, so callers must read this flag. A success
		// carries the flag true with the number and OTP id; a cancel carries only false.
		data.putExtra(ACTIVITY_RESULT_FIELD_OK, otpFinalPhoneNumber != null ? true : false);
		if(otpFinalPhoneNumber != null) {
			data.putExtra(ACTIVITY_RESULT_FIELD_PHONENUMBER, otpFinalPhoneNumber);
			data.putExtra(ACTIVITY_RESULT_FIELD_ID_OTP, otpFinalIdOtp);
		}
		setResult(RESULT_OK, data);
		finishActivity(6888);
		super.finish();
	}
}
