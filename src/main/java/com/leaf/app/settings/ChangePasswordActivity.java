/*
 * Presents a change-password form with current, new and confirmation fields, plus a gray note that
 * opens the cloud forgot-password page externally when tapped. The submit button runs the checks
 * in a fixed order and stops at the first one that fails, showing a message box. When all checks
 * pass, the three values are each passed through F.sslGather, URL-encoded and posted
 * asynchronously to user/change-password.php. The response handler hides the loading indicator and
 * shows either a success dialog, a dedicated invalid-password message for status -2, or the
 * response's own error popup.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.EditTextFormItem;

public class ChangePasswordActivity extends LeafActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_list_topgraybox);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.change_password));
		// The form widgets are created in setupPage, not here.
		__delaySetupPage();
	}

	/**
	 * These are fields rather than locals because the submit listener created later in setupPage
	 * reads their text at click time.
	 */
	private EditTextFormItem oldPwdET;
	private EditTextFormItem newPwdET;
	private EditTextFormItem newPwd2ET;
	@Override
	protected void setupPage() {
		__setText(R.id.graybox, R.string.if_login_via_facebook_google_reset_password);
		findViewById(R.id.graybox).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The app-specific reqfrom string is URL-encoded so it survives as a single query
				// parameter.
				LeafUtility.openExternalURL(ctx, F.CLOUD_URL(ctx)+"forgot-password.php?reqfrom="+F.urlEncode(ctx.getString(R.string.appspecific_reqfrom)));
			}
		});
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		
		
		oldPwdET = new EditTextFormItem(ctx, ll,
				getString(R.string.current_x, getString(R.string.password)),
				"",
				"");
		oldPwdET.setNoMarginBottom();
		oldPwdET.setPasswordInput();
		ll.addView(oldPwdET.toView());
		
		
		newPwdET = new EditTextFormItem(ctx, ll,
				getString(R.string.new_x, getString(R.string.password)),
				"",
				"");
		newPwdET.setNoMarginBottom();
		newPwdET.setPasswordInput();
		ll.addView(newPwdET.toView());
		
		
		newPwd2ET = new EditTextFormItem(ctx, ll,
				getString(R.string.new_x, getString(R.string.password)) + " (" + getString(R.string.confirmation) + ")",
				"",
				"");
		newPwd2ET.setNoMarginBottom();
		newPwd2ET.setPasswordInput();
		ll.addView(newPwd2ET.toView());
		
		
		__setupTopTextButton(1, getString(R.string.submit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check order decides which message wins: empty fields first, then mismatch, then
				// reuse of the old password, then length. For example, old "abc" with new and
				// confirmation "abcd" passes the first three checks and fails only the
				// six-character minimum.
				if (oldPwdET.getEditText().getText().toString().length()==0 ||
					newPwdET.getEditText().getText().toString().length()==0 ||
					newPwd2ET.getEditText().getText().toString().length()==0
				) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
					return;
				}
				
				if (!newPwdET.getEditText().getText().toString().equals(newPwd2ET.getEditText().getText().toString())) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.new_passwords_dont_match, null);
					return;
				}
				
				if (oldPwdET.getEditText().getText().toString().equals(newPwdET.getEditText().getText().toString())) {
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.old_new_x_are_same, getString(R.string.password)), null);
					return;
				}
				
				if (newPwdET.getEditText().getText().toString().length()<6 || newPwd2ET.getEditText().getText().toString().length()<6) {
					// The limit is passed as the string "6" into the minimum_x_characters format.
					LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.minimum_x_characters, "6"), null);
					return;
				}
				
				// Shown before the request starts; only the response handler hides it again.
				__showLoadingIndicator(false);
				// The body is built as form-encoded pairs oldpwd, newpwd and newpwd2, each value
				// transformed by F.sslGather before being URL-encoded.
				String postdata = "";
				postdata += "oldpwd="+F.urlEncode(F.sslGather(oldPwdET.getEditText().getText().toString()));
				postdata += "&newpwd="+F.urlEncode(F.sslGather(newPwdET.getEditText().getText().toString()));
				postdata += "&newpwd2="+F.urlEncode(F.sslGather(newPwd2ET.getEditText().getText().toString()));
				API.postAsync(ctx, "user/change-password.php", postdata, new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse resp) {
						// The response can arrive after the screen has closed, so all UI work is
						// skipped when ctx is null or the activity has finished.
						if (ctx == null || finished) return;
						__hideLoadingIndicator();
						if (resp.ok()) {
							LeafUI.showMessageBox(ctx, getString(R.string.success), getString(R.string.x_changed_successfully, getString(R.string.password)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The screen closes only once the user dismisses the success
									// dialog.
									finish();
								}
							});
						} else {
							// Status code -2 gets its own invalid_password message; any other
							// failure uses the response's generic error popup.
							if (resp.statusCode(-2)) {
								LeafUI.showMessageBox(ctx, R.string.sorry, R.string.invalid_password, null);
							} else {
								resp.popupError(ctx);
							}
						}
					}
				});
			}
		});
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// When __onBackPressedBehaviors returns false, the back press is consumed and the activity
		// stays open.
		if (!__onBackPressedBehaviors()) return;
		
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
