/*
 * Shows a guest-list invitation whose id comes from the "glid" intent extra. When the "cancel"
 * extra is set, it only shows a message box saying the invitation was canceled and closes when
 * that box is dismissed. Otherwise onCreate sets up the title and back button and defers to
 * setupPage, which wires the ID card button and posts the id to the guestlist endpoint.
 * processJson then fills the inviter, event, group, date and time views. The content stays
 * invisible until processJson completes without a JSON error.
 */
package com.leaf.app.iwantto.appointment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestListInvitedActivity extends LeafActivity
{	
	/**
	 * Zero means no invitation was passed, and onCreate finishes the screen on it.
	 */
	private int guestlistId=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guestlist_invited);		
		// Kept hidden so that no empty or half-filled fields show before the server response has
		// been applied.
		findViewById(R.id.inviteContent).setVisibility(View.INVISIBLE);
		guestlistId = getIntent().getIntExtra("glid", 0);
		if (guestlistId == 0)
		{
			finish();
			return;
		}
		// Removes the notification for this invitation, keyed by the same id, on both the cancel
		// and the normal path.
		NotifyManager.cancel(ctx, "guestlist_invite" + guestlistId); 
		
		if (getIntent().getBooleanExtra("cancel", false))
		{
			String eventname = getIntent().getStringExtra("eventname");
			String datetime = LeafUtility.convertToSmartDateTime(ctx, getIntent().getStringExtra("datetime"));
			String venuename = getIntent().getStringExtra("venue");
			// An empty event name falls back to the venue, so event "" with venue "Hall A" names
			// "Hall A" in the message.
			String eventorvenue = eventname.length()>0 ? eventname : venuename;
			LeafUI.showMessageBox(ctx, getString(R.string.app_name), getString(R.string.event_invitation_x_on_x_canceled, eventorvenue, datetime), new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which){
				finish();
			}});
		}		
		else
		{
			__setSideMenuAndBackBtn(false, true);
			__setupWindowTitle(getString(R.string.invitation));
			__delaySetupPage();
		}
	}
    
	@Override
    protected void setupPage()
    {
		findViewById(R.id.leafidcardbtn).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
    		F.openActivity(ctx, LeafIDCardActivity.class);
    	}});		
		// Only an ok response is processed, and on any other response the content stays hidden.
		API.postAsyncWithRetryButton(ctx, "iwantto/guestlist.php", "invited=" + guestlistId, new API.APIResponseHandler(){@Override public void processResponse(API.APIResponse response){
			if (response.ok())
			{
				processJson(response.obj);
			}
		}});
	}

	private void processJson(JSONObject json)
	{
		try
		{
			Date visitdate = LeafUtility.convertSqlDateTimeToDate(json.getString("visitdate"));
			Date fromonsitingtime = LeafUtility.convertSqlDateTimeToDate(json.getString("start_date"));
			Date expire_date = LeafUtility.convertSqlDateTimeToDate(json.getString("expire_date"));
			int fromuserid = json.getInt("fromuserid");
			String fromusername = DB.getUserName(ctx, fromuserid);
			((MyImageView)findViewById(R.id.img)).setupProfilePhoto(fromuserid, LeafUI.convertDpToPx(ctx, 50));
			((MyImageView)findViewById(R.id.img)).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
				// Tapping the inviter's photo offers chat, profile and call options for that user.
				UI.showUserOptionsPopup(ctx, fromuserid, 0, new UI.UserOptions.Feature[]{UI.UserOptions.Feature.Chat, UI.UserOptions.Feature.Profile, UI.UserOptions.Feature.Call}, true, false);
			}});

			__setText(R.id.name, fromusername);
			// Trimming makes a whitespace-only name count as empty, which selects the generic
			// invitation text.
			String eventname = json.getString("eventname").trim();
			if (eventname.length()>0)
			{
				((TextView)findViewById(R.id.invitedtv)).setText(getString(R.string.you_are_invited_to_x, eventname));
			} else
			{
				((TextView)findViewById(R.id.invitedtv)).setText(R.string.you_are_invited_to_an_event);
			}
			__setText(R.id.grouptv, json.getString("groupname"));
			__setText(R.id.datetv, LeafUtility.dateformatter_nicedate_withday.format(visitdate));
			__setText(R.id.timetv, LeafUtility.dateformatter_nicetime.format(visitdate));
			// When isover is 1, the over message replaces the validity range and the range view is
			// hidden.
			if (json.getInt("isover") == 1 )
			{
				__setText(R.id.tolerancetv, R.string.event_is_over);
				findViewById(R.id.rangetv).setVisibility(View.GONE);
			}
			else
			{
				__setText(R.id.tolerancetv, "");
				// The range shows the times of start_date and expire_date, not the visit time
				// shown above.
				__setText(R.id.rangetv, String.format(getString(R.string.your_leaf_id_valid_between_x_to_x), LeafUtility.dateformatter_nicetime.format(fromonsitingtime), LeafUtility.dateformatter_nicetime.format(expire_date)));
			}
			findViewById(R.id.inviteContent).setVisibility(View.VISIBLE);
		} catch (JSONException e)
		{
			// A missing or mistyped field lands here, and the content stays invisible.
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (resumeCount == 0)
		{
		} else
		{
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// When the shared back-press handling returns false, the press is consumed and the
		// activity stays open.
		if (!__onBackPressedBehaviors())
		{
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}
}
