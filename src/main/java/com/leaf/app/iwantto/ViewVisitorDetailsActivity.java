/*
 * Shows the details of one visitor record passed in as a JSON intent extra. onCreate parses the
 * record and saves any embedded "intercom_user" and "phone_call_user" objects to the local user
 * database, so setupPage can look up their names with DB.getUserName. A missing or unparsable
 * record closes the screen. setupPage lays out up to three photos and builds one multi-line text
 * block of labelled fields with bold labels. It then shows or hides the call-guard, custom-link,
 * agreeing-user and guest-list controls from record fields. The main content stays invisible until
 * setupPage has filled it.
 */
package com.leaf.app.iwantto;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.VisitorRecord;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewVisitorDetailsActivity extends LeafActivity
{
	/**
	 * Set once in onCreate; every handler created in setupPage reads it later.
	 */
	private VisitorRecord visitorRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_view_visitor_details);

		__setSideMenuAndBackBtn(false, true);

		__setupWindowTitle(getString(R.string.visitor_details), "");

		// Kept invisible until the end of setupPage, so half-filled views are never seen.
		findViewById(R.id.mainContent).setVisibility(View.INVISIBLE);

		String json = getIntent().getStringExtra("json");
		// A null extra leaves visitorRecord null, and the screen closes below.
		if (json != null)
		{
			try
			{
				JSONObject obj = new JSONObject(json);
				visitorRecord = VisitorRecord.fromJsonObject(obj);

				// Each embedded user object is wrapped in a one-element array because
				// DB.saveUserArray takes an array.
				JSONObject powerUser = F.getSingleJsonObjectByKey(obj, "intercom_user");
				if (powerUser != null)
				{
					JSONArray powerUsers = new JSONArray();
					powerUsers.put(powerUser);
					DB.saveUserArray(ctx, powerUsers);
				}

				powerUser = F.getSingleJsonObjectByKey(obj, "phone_call_user");
				if (powerUser != null)
				{
					JSONArray powerUsers = new JSONArray();
					powerUsers.put(powerUser);
					DB.saveUserArray(ctx, powerUsers);
				}

			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}

		if (visitorRecord == null)
		{
			finish();
			return;
		}
		
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage()
	{
		// The photo row is hidden only when all three photo paths are empty.
		if (visitorRecord.face_photo.length() == 0 && visitorRecord.numplate_photo.length() == 0 && visitorRecord.ic_photo.length() == 0)
			findViewById(R.id.photoLL).setVisibility(View.GONE);
		else
		{
			// Counts the visible photos and becomes the row's weight sum, e.g. a face and IC photo
			// give 2.
			int numphotos = 0;

			MyImageView faceimg = ((MyImageView) findViewById(R.id.faceimg));
			if (visitorRecord.face_photo.length()>0)
			{
				numphotos++;

				faceimg.setupUrlPhoto_CacheOnly(visitorRecord.face_photo, 0, "vis-");
				faceimg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The cache file name uses the same "vis-" prefix passed to
						// setupUrlPhoto_CacheOnly above, so the viewer gets the matching cached
						// copy.
						File cf = new File(getCacheDir(), "vis-"+LeafUtility.getFilenameFromPath(visitorRecord.face_photo));
						LeafUtility.openViewPhotoActivity_WebPhoto(ctx, visitorRecord.face_photo, cf);
					}
				});
			}
			else
				faceimg.setVisibility(View.GONE);

			MyImageView numplateimg = ((MyImageView) findViewById(R.id.numplateimg));
			if (visitorRecord.numplate_photo.length()>0)
			{
				numphotos++;

				numplateimg.setupUrlPhoto_CacheOnly(visitorRecord.numplate_photo, 0, "vis-");
				numplateimg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File cf = new File(getCacheDir(), "vis-"+LeafUtility.getFilenameFromPath(visitorRecord.numplate_photo));
						LeafUtility.openViewPhotoActivity_WebPhoto(ctx, visitorRecord.numplate_photo, cf);
					}
				});
			}
			else
				numplateimg.setVisibility(View.GONE);

			MyImageView icimg = ((MyImageView) findViewById(R.id.icimg));
			if (visitorRecord.ic_photo.length()>0)
			{
				numphotos++;

				icimg.setupUrlPhoto_CacheOnly(visitorRecord.ic_photo, 0, "vis-");
				icimg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						File cf = new File(getCacheDir(), "vis-"+LeafUtility.getFilenameFromPath(visitorRecord.ic_photo));
						LeafUtility.openViewPhotoActivity_WebPhoto(ctx, visitorRecord.ic_photo, cf);
					}
				});
			}
			else
				icimg.setVisibility(View.GONE);


			((LinearLayout) findViewById(R.id.photoLL)).setWeightSum(numphotos);
		}

		// A house "A-1" in group "G" gives the subtitle "A-1, G"; with no house it is just "G".
		String subtitle="";
		if (visitorRecord.visit_house.length()>0)
			subtitle+=visitorRecord.visit_house+", ";
		subtitle+=visitorRecord.group_name;
		__updateWindowSubtitle(subtitle);


		// visit_x is formatted with an empty argument, leaving only its label text, which is
		// bolded again below.
		String text = getString(R.string.visit_x, "")+"\n";

		if (visitorRecord.visit_house.length()>0)
			text+=visitorRecord.visit_house+"\n";

		text+=visitorRecord.group_name+"\n";
		text+="\n";

		// A has_in_out_time of 0 shows a single date/time; any other value shows time in, optional
		// reach verification and time out.
		if (visitorRecord.has_in_out_time==0)
		{
			text+=getString(R.string.datetime)+"\n"+visitorRecord.entry_date;
			if (visitorRecord.in_guardhouse_name.length()>0)
				text+="\n@ "+visitorRecord.in_guardhouse_name;
		}
		else
		{
			text+=getString(R.string.time_in)+"\n"+visitorRecord.entry_date;
			if (visitorRecord.in_guardhouse_name.length()>0)
				text+="\n@ "+visitorRecord.in_guardhouse_name;

			// The reach section is skipped when reach_date is null or empty, and the verifier line
			// when verified_by_name is.
			if (visitorRecord.reach_date != null && visitorRecord.reach_date.length() > 0)
			{
				text+="\n\n"+getString(R.string.time_reach_verified)+"\n"+visitorRecord.reach_date;
				if (visitorRecord.verified_by_name != null && visitorRecord.verified_by_name.length()>0)
					text+="\n"+String.format(getString(R.string.by_x), visitorRecord.verified_by_name);
			}

			text+="\n\n"+getString(R.string.time_out)+"\n"+visitorRecord.left_date;
			if (visitorRecord.out_guardhouse_name.length()>0)
				text+="\n@ "+visitorRecord.out_guardhouse_name;
		}

		text+="\n\n"+getString(R.string.type)+"\n";
		// visitor_type_translated is a string resource id; zero or less falls back to the raw
		// visitor_type text.
		if (visitorRecord.visitor_type_translated > 0)
			text+=F.capitalizeFirstChar(getString(visitorRecord.visitor_type_translated));
		else
			text+=F.capitalizeFirstChar(visitorRecord.visitor_type);

		if (visitorRecord.manual_button_type_name.length() > 0)
			text+="\n"+visitorRecord.manual_button_type_name;

		// The subtitle heading is shown only if set, but the subtype value itself is always
		// appended.
		if (visitorRecord.visitor_subtype.length() > 0)
		{
			if (visitorRecord.visitor_subtype_title != null && visitorRecord.visitor_subtype_title.length() > 0)
				text+= "\n\n"+visitorRecord.visitor_subtype_title;

			text+="\n"+visitorRecord.visitor_subtype;
		}

		// For "manual" visits the visitor_name is shown as the person who authorized the entry.
		if (visitorRecord.visitor_type.equals("manual"))
			text+="\n\n"+getString(R.string.authorized_by)+"\n"+visitorRecord.visitor_name;
		else
			text+="\n\n"+getString(R.string.name)+"\n"+visitorRecord.visitor_name;

		if (visitorRecord.visitor_ic.length()>0)
			text+="\n\n"+getString(R.string.ic_passport_number)+"\n"+visitorRecord.visitor_ic;

		if (visitorRecord.visitor_vehicleno.length()>0)
			text+="\n\n"+getString(R.string.carplate)+"\n"+visitorRecord.visitor_vehicleno;

		if (visitorRecord.visitor_companyname.length()>0)
			text+="\n\n"+getString(R.string.company_name)+"\n"+visitorRecord.visitor_companyname;

		if (visitorRecord.visitor_remark.length()>0)
			text+="\n\n"+getString(R.string.remark)+"\n"+visitorRecord.visitor_remark;

		TextView infotv = ((TextView) findViewById(R.id.tv));
		infotv.setText(text);

		// Each label is passed with the newline that follows it in the block, matching the text it
		// has there.
		LeafUI.textviewMakeBold(infotv, getString(R.string.visit_x, ""));
		LeafUI.textviewMakeBold(infotv, getString(R.string.datetime)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.time_in)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.time_out)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.time_reach_verified)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.name)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.type)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.ic_passport_number)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.carplate)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.company_name)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.authorized_by)+"\n");
		LeafUI.textviewMakeBold(infotv, getString(R.string.remark)+"\n");

		if (visitorRecord.visitor_subtype_title != null && visitorRecord.visitor_subtype_title.length() > 0)
			LeafUI.textviewMakeBold(infotv, visitorRecord.visitor_subtype_title+"\n");

		// Only a can_call_guard of exactly 1 shows the button, which opens an intercom popup for
		// the entry guard at in_guardhouse_name.
		if (visitorRecord.can_call_guard == 1)
		{
			__show(R.id.callGuardBtn);
			__setText(R.id.callGuardBtn, getString(R.string.not_your_visitor_call_x, visitorRecord.in_guardhouse_name));
			findViewById(R.id.callGuardBtn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					UI.showIntercomPopup(ctx, visitorRecord.id_group, 0, visitorRecord.in_id_guard);
				}
			});
		}
		else
			__hide(R.id.callGuardBtn);

		// The custom button needs both a non-empty title and a non-empty URL.
		if (visitorRecord.custom_button_title != null && visitorRecord.custom_button_title.length() > 0 && visitorRecord.custom_button_url != null && visitorRecord.custom_button_url.length() > 0)
		{
			__show(R.id.customBtn);
			findViewById(R.id.customBtn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The stored URL goes through F.getCloudAppLoginUrl before it is opened.
					String url = F.getCloudAppLoginUrl(ctx, visitorRecord.custom_button_url);
					F.openURLWithInternalBrowser(ctx, url, true, null);
				}
			});
		}
		else
			__hide(R.id.customBtn);

		__hide(R.id.intercomChoiceTV);
		__hide(R.id.intercomChoiceImg);

		ViewGroup intercomUserLL = (ViewGroup) findViewById(R.id.intercomUserRL);
		// An intercom agreement takes precedence over a phone-call one. When the agreeing user is
		// the current user, the row says "you" and hides the phone and chat icons.
		if (visitorRecord.id_call>0)
		{
			intercomUserLL.setVisibility(View.VISIBLE);

			((MyImageView) intercomUserLL.findViewById(R.id.ownerimg)).setupProfilePhoto(visitorRecord.intercom_id_user);

			if (visitorRecord.intercom_id_user == Settings.userid)
			{
				__setText(intercomUserLL, R.id.ownername, getString(R.string.you));
				__hide(intercomUserLL, R.id.phoneicon);
				__hide(intercomUserLL, R.id.chaticon);
			}
			else
			{
				__setText(intercomUserLL, R.id.ownername, DB.getUserName(ctx, visitorRecord.intercom_id_user));
				__show(intercomUserLL, R.id.phoneicon);
				__show(intercomUserLL, R.id.chaticon);
			}

			__setText(intercomUserLL, R.id.ownerdesc, getString(R.string.agreed_by_intercom));

			intercomUserLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI.showUserOptionsPopup(ctx, visitorRecord.intercom_id_user, false);
				}
			});
		}
		else if (visitorRecord.id_phone_call>0)
		{
			intercomUserLL.setVisibility(View.VISIBLE);

			((MyImageView) intercomUserLL.findViewById(R.id.ownerimg)).setupProfilePhoto(visitorRecord.phone_call_id_user);

			if (visitorRecord.phone_call_id_user == Settings.userid)
			{
				__setText(intercomUserLL, R.id.ownername, getString(R.string.you));
				__hide(intercomUserLL, R.id.phoneicon);
				__hide(intercomUserLL, R.id.chaticon);
			}
			else
			{
				__setText(intercomUserLL, R.id.ownername, DB.getUserName(ctx, visitorRecord.phone_call_id_user));
				__show(intercomUserLL, R.id.phoneicon);
				__show(intercomUserLL, R.id.chaticon);
			}

			__setText(intercomUserLL, R.id.ownerdesc, getString(R.string.agreed_by_phone_call));

			intercomUserLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UI.showUserOptionsPopup(ctx, visitorRecord.phone_call_id_user, false);
				}
			});
		}
		else
			intercomUserLL.setVisibility(View.GONE);
		
		// guestlist_is_delivery 1 opens the list as "delivery"; any other value opens it as
		// "guest".
		if (visitorRecord.id_guestlist > 0)
		{
			findViewById(R.id.guestlistBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.guestlistBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					F.openGuestListActivity(ctx, visitorRecord.id_guestlist, false, 0, 0, visitorRecord.guestlist_is_delivery==1 ? "delivery" : "guest");
				}
			});
		}
		else
			findViewById(R.id.guestlistBtn).setVisibility(View.GONE);
		
		// Everything is filled in, so the content can now be shown.
		findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
	}

	/**
	 * Posts a get_preferred request for the given visit and hides the loading indicator when the
	 * reply comes, if the screen is still open.
	 */
	private void selectPreferredIntercomPerson(int id_visit)
	{
		__showLoadingIndicator(false);
		API.postAsync(ctx, "in-out-records.php", "action=get_preferred&id_visit="+id_visit, new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse response)
			{
				// Skips UI work when the reply arrives after the screen has finished.
				if (ctx != null && finished == false)
				{
					__hideLoadingIndicator();

					response.ok();
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (resumeCount > 0)
		{
		}
		else
		{

		}
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed runs only when __onBackPressedBehaviors returns true.
		if (__onBackPressedBehaviors() == false)
			return;

		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
