/*
 * Lets the user submit a verification code and reports what the server did with it. setupPage
 * shows a single focused text field and a submit button. Submit ignores an empty field; otherwise
 * it posts the URL-encoded code. On success the reply's code field picks between a group-welcome
 * message and a general message. The screen stays open afterwards, so further codes can be
 * entered.
 */
package com.leaf.app.settings;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.uiobject.EditTextFormItem;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterVerificationCodeActivity extends LeafActivity {
	
	private EditTextFormItem vcodeET;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the feature flag at 0 the screen closes immediately.
		if(Settings.enable_verification_code==0){
			finish();
			return;
		}
		setContentView(R.layout.layout_linearlayout);
		
		__setSideMenuAndBackBtn(false, true); //no side menu, show nav back button
		
		__setupWindowTitle(getString(R.string.verification_code));
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage(){
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		
		vcodeET = new EditTextFormItem(ctx, ll, 
				getString(R.string.verification_code), 
				getString(R.string.verification_code_desc), 
				"");
		ll.addView(vcodeET.toView());
		
		vcodeET.focus();
		
		__setupTopTextButton(1, getString(R.string.submit), new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(vcodeET.getValue().length()==0){
					return;
				}
				__showLoadingIndicator(false);
				// URL-encoding keeps characters such as & or = in the code from breaking the form
				// body.
				String params = "code="+F.urlEncode(vcodeET.getValue());
				API.postAsync(ctx, "user/verify-code.php", params, new API.APIResponseHandler(){
					@Override
					public void processResponse(API.APIResponse response){
						if(ctx==null)return;
						__hideLoadingIndicator();
						if(response.ok()){
							try {
								JSONObject obj = response.obj;
								int code = obj.getInt("code");
								String msg = (obj.getString("msg"));
								// For code 1, msg is placed into the welcome string. Any other
								// code shows englishmsg, or msg when that key is absent.
								if(code==1){ //group join
									LeafUI.showMessageBox(ctx, getString(R.string.success), getString(R.string.welcome_to_group_x, msg), null);
								}
								else{
									String englishMsg = obj.optString("englishmsg", msg);
									LeafUI.showMessageBox(ctx, getString(R.string.success), englishMsg, null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else{
							response.popupError(ctx);
						}
					}
				});
			}});	
	}
	
	@Override
    public void onResume(){
        super.onResume();
    }

    @Override 
	public void onBackPressed() {
    	if(!__onBackPressedBehaviors()) return;
    	super.onBackPressed();
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

}
