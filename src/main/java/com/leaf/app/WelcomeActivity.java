/*
 * Acts as the main logged-in screen and hands most of its lifecycle and UI to a
 * WelcomeActivityLogic whose class name comes from a string resource and which is built by
 * reflection with this activity as argument. The activity and the logic are held in static fields:
 * instance is cleared in onDestroy, and logic only once the logic has released its context.
 * setupPage runs after the delayed setup, and only for a logged-in user. It starts a group sync
 * and hands over to the logic. Outside SDK mode it also starts background timers and a Bluetooth
 * service, checks the push id and app version with the server through the handlers built below,
 * and may prompt about the device's auto-start setting.
 */
package com.leaf.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.leaf.app.database.DB;
import com.leaf.app.main.WelcomeActivityLogic;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.service.MyFirebaseMessagingService;
import com.leaf.app.service.SyncService;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends LeafActivity implements View.OnClickListener {
	public static WelcomeActivity instance;
	private Runnable saveLastGroupIdRunnable;
	public static WelcomeActivityLogic logic;
	
	public WelcomeActivity() {
		// Sets the inherited changeStatusBarColorDelayMs to 2300 before any lifecycle call runs.
		this.changeStatusBarColorDelayMs = 2300;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{ logic.onSaveInstanceState(savedInstanceState); 
	  super.onSaveInstanceState(savedInstanceState); }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		this.force_reload_settings = true;
		
		try {
			// The named class needs a public constructor taking a WelcomeActivity; a failure is
			// only logged and logic keeps its previous value, which is null on a first launch.
			logic = (WelcomeActivityLogic) Class.forName(getString(R.string.appspecific_welcome_activity_logic)).getConstructor(WelcomeActivity.class).newInstance(this);
		} catch (Exception e) {
			F.log("Failed to load logic class");
			e.printStackTrace();
		}
		
		// The logic is created before super.onCreate, but its own onCreate runs only after the
		// base class has set up the activity.
		super.onCreate(savedInstanceState);
		logic.onCreate(savedInstanceState);
		ctx.__delaySetupPage();
	}
	
	@Override
	protected void setupPage() {
		// For a logged-out user nothing below runs, including the logic's setupPage and every
		// service and server check.
		if (!Settings.isLoggedIn()) return;
		
		F.createRequiredFolders();
		__syncGroup(5000);
		
		logic.setupPage();
		
		//start service dll
		if (!LeafAppSDKManager.getIsSdkMode()) F.setupLocationServiceTimer(this);
		// Each of these steps is skipped in SDK mode; the Bluetooth service also requires
		// F.isSmartLockReady.
		if (!LeafAppSDKManager.getIsSdkMode()) F.setupXMPPServiceTimer(this);
		if (!LeafAppSDKManager.getIsSdkMode()) F.setupSyncGroupMidnightTimer(this);
		if (!LeafAppSDKManager.getIsSdkMode() && F.isSmartLockReady(this)) startService(new Intent(this, com.leaf.app.beacon.BluetoothService.class));
		
		//check info settings terbaru untuk pushnotification,version dll
		if (!LeafAppSDKManager.getIsSdkMode()) API.postAsync(ctx, "user/check-pushid.php", "pushid="+Settings.pushid+"&phonemodel="+F.urlEncode(LeafUtility.getDeviceModelAndVersion()), checkPushIdResponse());
		// Example: with lastversioncheck at 1000, the version check runs once the epoch time
		// passes 87400, which is 86400 seconds (24 hours) later.
		if (!LeafAppSDKManager.getIsSdkMode() && Settings.lastversioncheck < LeafUtility.getEpochSeconds() - 86400) { 		
			F.log("last check was 24 hours or more");
			API.postAsync(ctx, "user/has-new-version.php", "", checkAppVersionResponse());
		}
		if (!LeafAppSDKManager.getIsSdkMode()) remindSetAutoStartSetting();
	}
	
	private void remindSetAutoStartSetting() {
		// This runs on every setupPage, before the daily limit is checked; its result only chooses
		// which message text is shown.
		boolean hasIntent = F.tryToEnableAutoStartViaIntents(ctx, true);

		boolean alreadyDone = F.getDefaultSharedPreferences(ctx).getBoolean("xiaomi_autostart_done", false);
		long lastPrompt = F.getDefaultSharedPreferences(ctx).getLong("xiaomi_autostart_lastprompt", 0);
		// Example: a prompt at epoch 5000 blocks new prompts until 91400; lastPrompt defaults to
		// 0, so the first check passes.
		if (LeafUtility.getEpochSeconds() - lastPrompt < 86400 /* cuma remind sehari sekali di waktu berbeda */ ) return;
		
		String devicename = F.getDeviceModelAndVersion().toLowerCase();
		
		ArrayList<String> autoStartGuideBrands = F.getAutoStartGuideBrands(ctx);
		
		String found = "";
		// The first listed brand contained in the lowercased device model wins; an empty list or
		// no match leaves found empty and no prompt is shown.
		for (int i = 0; i < autoStartGuideBrands.size(); i++) {
			String brand = autoStartGuideBrands.get(i).toLowerCase();
			if (devicename.contains(brand)) { found = brand; break; }
		}
		
		// The prompt time is stored before the dialog appears, so the daily limit applies
		// whichever button is pressed.
		if (0 < found.length() && !alreadyDone) {
			F.getDefaultSharedPreferences(ctx).edit().putLong("xiaomi_autostart_lastprompt", LeafUtility.getEpochSeconds()).apply();
			
			found = F.capitalizeFirstChar(found);
			String message = getString(hasIntent ? R.string.prompt_brand_x_autostart_general_with_intent : R.string.prompt_brand_x_autostart_general, found);
			final SharedPreferences sp = F.getDefaultSharedPreferences(ctx);
			
			// Only the first button marks the reminder done for good; guide me opens the guide URL
			// and remind later does nothing, so after either the prompt can return a day later.
			LeafUI.showPrompt(ctx, getString(R.string.important) + " ("+found+")", message, getString(R.string.done_that), getString(R.string.guide_me), getString(R.string.remindlater), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sp.edit().putBoolean("xiaomi_autostart_done", true).apply();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LeafUtility.openExternalURL(ctx, F.getAutoStartOrBatterySaverGuideUrl(ctx));
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
		}
	}

	private void adaptUiToOrientation() {
		logic.adaptUiToOrientation();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logic.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logic.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		logic.onDestroy();
		// The logic let go of this activity, so the shared reference to it goes too.
		if (WelcomeActivityLogic.ctx == null) logic = null;
	}

	public boolean __syncGroup(long delayMs) {
		// While SyncService is already running, no new sync starts; syncGroupSuccess is called
		// after 2 seconds instead and true is returned.
		if (LeafUtility.isServiceRunning(SyncService.class, ctx)) {
			handler.postDelayed(new Runnable(){public void run(){ syncGroupSuccess(); }}, 2000);
			return true;
		} else {
			return super.__syncGroup(delayMs);
		}
	}
	
	public void syncGroupSuccess() {
		// Guards the delayed call against arriving after the activity has finished or lost its
		// context.
		if (null == ctx || finished) return;
		logic.syncGroupSuccess();
	}
	
	@Override 
	public void onBackPressed() {
		if (!__onBackPressedBehaviors()) return;
	    super.onBackPressed();
	}
	
	public void onNewIntent(Intent intent) {
    	// super.onNewIntent is only called for an intent with extras; any other intent is ignored
    	// entirely.
    	if (null!=intent && null!=intent.getExtras()) {
    		super.onNewIntent(intent);
	    	
		    String type = intent.getExtras().getString("type");
		    // Nearby and share_event intents open ViewMapActivity with the same extras, reordering
		    // an existing instance to the front of the task instead of stacking another.
		    if ( null!=type && (type.equals("nearby") || type.equals("share_event"))) {
		    	Intent intent2b = new Intent(ctx, ViewMapActivity.class);
			    intent2b.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    intent2b.putExtras(intent.getExtras());
			    ctx.startActivity(intent2b);
		    }
    	}
    }
	
	public void saveLastGroupId(final int gid) {
		// Each call cancels the pending save, so only the last id of a burst is written, 500 ms
		// after the final call; for example, calls with 3 and then 7 within 500 ms save only 7.
		if (null!=saveLastGroupIdRunnable) handler.removeCallbacks(saveLastGroupIdRunnable);
		
		//karena kadang ini dipanggil terus menerus kita delay
		saveLastGroupIdRunnable = new Runnable() { public void run() {
			DB.saveMySettings(ctx, "lastgroupid",""+gid);
			Settings.lastgroupid = gid;
			
			saveLastGroupIdRunnable = null;
		} };
		handler.postDelayed(saveLastGroupIdRunnable, 500);
	}
	
	private API.APIResponseHandler checkPushIdResponse() {
		return new API.APIResponseHandler() {
			public void processResponse(API.APIResponse response) {
				if (null == ctx) return;
				
				if (response.ok()) {
					// When the server accepts the check but an earlier reply flagged the id out of
					// sync, the id is sent again and the flag is cleared once that succeeds.
					if (Settings.pushid_outsync == 1) {
						
						API.postAsync(ctx, "user/set-pushid.php", "pushid="+F.urlEncode(Settings.pushid)+"&devicetype=android&phonemodel="+F.urlEncode(F.getDeviceModelAndVersion()), new API.APIResponseHandler() {
							public void processResponse(API.APIResponse response) {
								if (response.ok()) { 
									DB.saveMySettings(ctx, "pushid_outsync","0"); 
								}
							}
						});
					} 
				} else if (response.statusCode(-2)) { //tokennya belum mengenai, kita harus menunggu hingga dapat
					// Status -2 marks the id out of sync and requests an FCM token; the branch
					// above resends the id on a later successful check while
					// Settings.pushid_outsync reads 1.
					DB.saveMySettings(ctx, "pushid_outsync","1");
					F.log("Requesting FCM Token...");
					MyFirebaseMessagingService.startFcmRegistration(ctx);
				} else if (response.statusCode(-3) || response.statusCode(-4)) {
					// -3 and -4 differ only in their message; both force a logout when the dialog
					// button is pressed.
					String message = response.statusCode(-3) ? getString(R.string.signed_in_other_device) : getString(R.string.invalid_account);
					LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.app_name) +": "+message,
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int whichButton)
						{ F.forceLogout(ctx, true); ;
					}});
				}
			}
		};
	}
	
	private API.APIResponseHandler checkAppVersionResponse() {
    	return new API.APIResponseHandler() {
			public void processResponse(API.APIResponse response) {
				if (null == ctx) return;
				
				if (response.ok()) {
		    		// The check time is saved on every successful reply, whether or not a new
		    		// version exists.
		    		DB.saveMySettings(ctx, "lastversioncheck",""+LeafUtility.getEpochSeconds()); 
		    		
		    		try {
			    		JSONObject data = response.obj; 
			    		if (data.getBoolean("has_new")) {
			    			// optBoolean gives false when force_update is absent, whereas a
			    			// missing has_new or latest_version throws a JSONException that is
			    			// only printed.
			    			final boolean forceUpdate = data.optBoolean("force_update");
			    			String webversion = data.getString("latest_version");
		    			
			    			F.getDefaultSharedPreferences(ctx).edit().putString("webversion", webversion).apply();
			    			
			    			// A forced update offers only the store button, which also finishes
			    			// this activity; otherwise a prompt lets the user download now or be
			    			// reminded later.
			    			if (forceUpdate) {
			    				LeafUI.showMessageBox(ctx, getString(R.string.app_name_full), getString(R.string.new_version_out_must_update),
									getString(R.string.update_app_now),	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											LeafUtility.openExternalURL(ctx, F.getPlayUrlMarket(ctx));
											finish();
									}}, false);
			    			} else {
				    			LeafUI.showPrompt(ctx, getString(R.string.update_app_now), getString(R.string.new_version_out),
				    				getString(R.string.downloadnow), getString(R.string.remindlater), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {LeafUtility.openExternalURL(ctx, F.getPlayUrlMarket(ctx));}},
				    				null);
				    		}
			    		}
		    		} catch (JSONException e) { e.printStackTrace(); }
		    	}
    	}};
    }
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState){
	    super.onRestoreInstanceState(savedInstanceState);
	}

	public void onClick(View v) {
		// Every click on a view that uses this activity as its listener goes to the logic.
		logic.onClick(v);
	}
}
