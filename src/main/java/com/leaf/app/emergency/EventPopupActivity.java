/*
 * Shows incoming emergency events in a popup that can appear over the lock screen. It runs only
 * when receiving is enabled and the "eventjson" extra parses as a JSON array. The array is handed
 * to a NearbyEmergencyEventDialog, a sound is played, and the activity finishes as soon as the
 * dialog is dismissed.
 */
package com.leaf.app.emergency;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import org.json.JSONArray;
import org.json.JSONException;

public class EventPopupActivity extends LeafActivity {
	private JSONArray events;
	private NearbyEmergencyEventDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When receiving is switched off, the activity closes before touching the window or
		// building any dialog.
		if (Settings.enable_emergency_receive == 0) {
			finish();
			return;
		}
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final String json = getIntent().getStringExtra("eventjson");
		if (json == null || json.length() <= 0) {
			finish();
			return;
		}
		
		try {
			F.log("eventjson=" + json);
			events = new JSONArray(json);
			// Passing false selects the mode that shows the map button.
			dialog = new NearbyEmergencyEventDialog(this, events, false);
			dialog.setCanceledOnTouchOutside(false);
			// The activity itself is transparent, so closing it with the dialog keeps an empty
			// window from staying on screen.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
            LeafUtility.playSoundEffect(ctx, R.raw.nearby);
			
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
	}

	@Override
	protected void setupPage() {
	}
}
