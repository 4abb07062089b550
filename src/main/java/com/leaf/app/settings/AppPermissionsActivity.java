/*
 * Shows one checkbox row per app permission, each checked according to the current grant state,
 * and rebuilds the whole list on every resume. On API 23 and above a tap immediately undoes
 * itself, because the checkbox mirrors the real grant. The tap then either asks for the runtime
 * permission through __requestPermission or opens the app's system permission screen. Below API 23
 * the contacts and location rows store the user's choice in default shared preferences. The
 * overlay row appears only on Android Q and above, and the microphone and camera rows only on API
 * 23 and above.
 */
package com.leaf.app.settings;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.uiobject.CheckBoxFormItem;

public class AppPermissionsActivity extends LeafActivity {
	private boolean synced = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_linearlayout);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.app_permissions);
		
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage() {
		LinearLayout contentLL = (LinearLayout) findViewById(R.id.mainContent);
		// setupPage runs on every onResume and again from permission callbacks, so clearing first
		// stops rows from being added twice.
		contentLL.removeAllViews();
		
		if(F.apiAtLeast(Build.VERSION_CODES.Q)) {
			CompoundButton.OnCheckedChangeListener toDisplayOverOtherApps = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// revert the toggle; the real state is shown again when the page is rebuilt
					buttonView.setChecked(!isChecked);
					Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					// The "package:" URI opens the overlay screen for this app; when the user
					// returns, onResume rebuilds the row from canDrawOverlays.
					i.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(i, 0);
				}
			};
			// The checked state is read from the system on each rebuild, not stored by the app.
			CheckBoxFormItem drawOverlayCBFItem = new CheckBoxFormItem(ctx, contentLL, getString(R.string.draw_overlay_for_sipcall), getString(R.string.ask_allow_draw_overlay), android.provider.Settings.canDrawOverlays(ctx), toDisplayOverOtherApps);
			contentLL.addView(drawOverlayCBFItem.toView());
		}
		
		CompoundButton.OnCheckedChangeListener onContactPermissionChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(F.api23above()){
					// Undoing the tap keeps the box showing the actual grant; it changes only
					// after a rebuild once the permission state has changed.
					buttonView.setChecked(!isChecked);
					if(F.hasContactPermission(ctx) == false) {
						// The first callback rebuilds the page so the new state shows, and the
						// second opens the system settings screen for this app.
						__requestPermission(Manifest.permission.READ_CONTACTS, new Runnable() {
							@Override
							public void run() {
								setupPage();
							}
						}, new Runnable() {
							@Override
							public void run() {
								F.goToAndroidSettingsCurrentAppPermission(ctx);
							}
						}, R.string.ask_allow_get_contact, false);
					}else{
						// An already granted permission cannot be withdrawn from inside the app,
						// so the user is sent to the system screen.
						F.goToAndroidSettingsCurrentAppPermission(ctx);
					}
				}else{
					// Without runtime permissions the checkbox keeps the user's choice, and the
					// choice is saved as a preference flag.
					F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_contacts", isChecked).apply();
				}
			}
		};
		boolean hasContactPermission = F.hasContactPermission(ctx);
		CheckBoxFormItem contactPermissionCBFItem = new CheckBoxFormItem(ctx, contentLL, getString(R.string.contacts), getString(R.string.ask_allow_get_contact), hasContactPermission, onContactPermissionChange);
		contentLL.addView(contactPermissionCBFItem.toView());
		
		CompoundButton.OnCheckedChangeListener onAllowGetLocationPermissionChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(F.api23above()){
					buttonView.setChecked(!isChecked);
					if(F.hasLocationPermission(ctx) == false){
						__requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
							@Override
							public void run() {
								setupPage();
							}
						}, new Runnable() {
							@Override
							public void run() {
								F.goToAndroidSettingsCurrentAppPermission(ctx);
							}
						}, R.string.ask_allow_get_location, false);
					}else{
						F.goToAndroidSettingsCurrentAppPermission(ctx);
					}
				}else{
					F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_location", isChecked).apply();
				}
			}
		};
		boolean hasLocationPermission = F.hasLocationPermission(ctx);
		CheckBoxFormItem locationCBFItem = new CheckBoxFormItem(ctx, contentLL, getString(R.string.location), getString(R.string.ask_allow_get_location), hasLocationPermission, onAllowGetLocationPermissionChange);
		contentLL.addView(locationCBFItem.toView());

		// microphone permission
		if(F.api23above()){
			CompoundButton.OnCheckedChangeListener onAllowAccessMicrophonePermissionChange = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					buttonView.setChecked(!isChecked);
					if(F.hasMicrophonePermission(ctx) == false){
						__requestPermission(Manifest.permission.RECORD_AUDIO, new Runnable() {
							@Override
							public void run() {
								setupPage();
							}
						}, new Runnable() {
							@Override
							public void run() {
								F.goToAndroidSettingsCurrentAppPermission(ctx);
							}
						}, R.string.ask_allow_access_microphone, false);
					}else{
						F.goToAndroidSettingsCurrentAppPermission(ctx);
					}
				}
			};
			boolean hasMicrophonePermission = F.hasMicrophonePermission(ctx);
			CheckBoxFormItem microphoneCBFItem = new CheckBoxFormItem(ctx, contentLL, getString(R.string.microphone), getString(R.string.ask_allow_access_microphone), hasMicrophonePermission, onAllowAccessMicrophonePermissionChange);
			contentLL.addView(microphoneCBFItem.toView());
		}

		// camera permission
		if(F.api23above()){
			CompoundButton.OnCheckedChangeListener onAllowAccessCameraPermissionChange = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					buttonView.setChecked(!isChecked);
					if(F.hasCameraPermission(ctx) == false){
						__requestPermission(Manifest.permission.CAMERA, new Runnable() {
							@Override
							public void run() {
								setupPage();
							}
						}, new Runnable() {
							@Override
							public void run() {
								F.goToAndroidSettingsCurrentAppPermission(ctx);
							}
						}, R.string.ask_allow_access_camera, false);
					}else{
						F.goToAndroidSettingsCurrentAppPermission(ctx);
					}
				}
			};
			boolean hasCameraPermission = F.hasCameraPermission(ctx);
			CheckBoxFormItem cameraCBFItem = new CheckBoxFormItem(ctx, contentLL, getString(R.string.camera), getString(R.string.ask_allow_access_camera), hasCameraPermission, onAllowAccessCameraPermissionChange);
			contentLL.addView(cameraCBFItem.toView());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on resume picks up changes made on the system settings screens; onResume also
		// runs right after onCreate.
		setupPage();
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
