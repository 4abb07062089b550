/*
 * Shows a contact directory that can be narrowed to one group, and optionally to contacts flagged
 * as police assistance. setupPage first draws the list from the local contact_directory table,
 * then asks the server for fresh contacts. On success it replaces the table's rows and redraws.
 * refreshList is the single place that reloads contactArray from the database and rebuilds every
 * row. selectGroup and setCurrentGroupId can call back into refreshList, so a rebuild can start
 * while another one is still running; refreshList checks for that case.
 */
package com.leaf.app.iwantto;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbContactDirectory;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;

import java.util.ArrayList;

import org.json.JSONException;

public class ContactDirectoryActivity extends LeafActivity
{	
	/**
	 * Static handle to the live activity, set in onCreate and cleared in onDestroy, so it is null
	 * whenever no instance exists.
	 */
	public static ContactDirectoryActivity instance = null;

	private LinearLayout mainContent;
	/**
	 * Group whose contacts are shown; 0, or any value at or below 0, shows contacts from every
	 * group.
	 */
	private int _currentGroupId = 0;
	/**
	 * Shared by refreshList, selectGroup and the network callback; it holds the rows last read
	 * from the database.
	 */
	private ArrayList<DbContactDirectory> contactArray;
	/**
	 * When true, the query adds a condition so that only rows with is_police_bantuan = 1 are
	 * listed.
	 */
	private boolean show_police_bantuan_only = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		instance = this;
	
		setContentView(R.layout.layout_linearlayout);

		mainContent = (LinearLayout)findViewById(R.id.mainContent);
		
		contactArray = new ArrayList<DbContactDirectory>();
		
		// setup window title, side menu and back button
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.contact_directory, R.string.all_groups);
		
		
		// mainContent and contactArray must already exist here, because a nonzero groupid extra
		// makes setCurrentGroupId call refreshList straight away.
		setCurrentGroupId(getIntent().getIntExtra("groupid", 0));
		show_police_bantuan_only = getIntent().getBooleanExtra("show_police_bantuan_only", false);
		
		// run setup page function
		__delaySetupPage();
	}
	
	@Override
	protected void setupPage()
	{
		// Drawing from the local table first means cached contacts appear before the network reply
		// arrives.
		refreshList();	
		refreshApi();
	}
	
	/**
	 * The request posts "get=1"; a retry button is offered on failure, and nothing changes unless
	 * the response is ok.
	 */
	private void refreshApi()
	{
		API.postAsyncWithRetryButton(ctx, "iwantto/contact-directory.php", "get=1", new API.APIResponseHandler() {

			@Override
			public void processResponse( API.APIResponse apiresponse )
			{
				if (apiresponse.ok())
				{
					try {
						
						// A JSONException here leaves the table and the list untouched.
						contactArray = DbContactDirectory.fromJsonArray(apiresponse.obj.getJSONArray("contacts"));
						
						DB dbmw = DB.getInstance(ctx);
						try
						{
							// The old rows are deleted and all new rows inserted inside one
							// transaction. If any statement throws, setTransactionSuccessful is
							// skipped, so the transaction ends without being marked successful.
							dbmw.beginTransaction(true);
							
							dbmw.execute("DELETE FROM contact_directory");
							for (int i = 0; i < contactArray.size(); i++)
							{
								dbmw.execute(contactArray.get(i).getInsertQuery());
							}
							
							dbmw.setTransactionSuccessful();
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
						finally
						{
							dbmw.endTransaction();
						}
						
						// Redraws from the table and not from the parsed list. The query joins on
						// groups, so a contact whose id_group has no stored group is not shown.
						refreshList();
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}


				
			}
			
		});

	}
	
	/**
	 * Does nothing for an unchanged id, which stops the nested refreshList triggered from
	 * selectGroup from recursing again. Otherwise it updates the subtitle and rebuilds the list.
	 */
	private void setCurrentGroupId(int id)
	{
		if (_currentGroupId == id) return;
		_currentGroupId = id;
		
		if (_currentGroupId == 0)
		{
			__updateWindowSubtitle(getString(R.string.all_groups));
		}
		else
		{
			__updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
		}
		
		refreshList();
	}
	
	/**
	 * Collects the distinct group ids of the loaded contacts, for example [3, 3, 7] gives [3, 7].
	 * It returns true whenever any contact is loaded.
	 */
	private boolean selectGroup(boolean forcePopupSelectGroup)
	{
		if (contactArray.size() > 0)
		{
			ArrayList<Integer> ids = new ArrayList<Integer>();

			for (int i = 0; i < contactArray.size(); i++)
			{
				DbContactDirectory directory = contactArray.get(i);
				if (!ids.contains(directory.id_group))
				{
					ids.add(directory.id_group);
				}
			}

			if (ids.size() > 0)
			{
				// When that resource string is "0" and all contacts share one group, that group is
				// selected automatically. For example, ids [7] sets the current group to 7.
				if (getString(R.string.appspecific_welcome_activity_using_grid).equals("0"))
				{
					if (ids.size() == 1)
					{
						setCurrentGroupId(ids.get(0));
					}
				}

				if (forcePopupSelectGroup)
				{
					UI.showSelectGroupDialog(ctx, _currentGroupId, ids, false, false, null, true, false, new UI.GroupChangedListener() {
						@Override
						public void newGroupId(int groupid) {
							if (groupid != _currentGroupId)
							{
								setCurrentGroupId(groupid);
							}
						}
					});
				}
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears the views and the list, then reloads rows joined with their group name. It wires up
	 * the group-change controls and adds one row per contact in the current group.
	 */
	private void refreshList()
	{
		mainContent.removeAllViews();
		contactArray.clear();
		
		DB dbmw = DB.getInstance(ctx);
		
		try {
			
		dbmw.beginTransaction(false);
		String selectAllQuery = "SELECT cd.*, g.groupname FROM contact_directory cd, groups g WHERE g.groupid = cd.id_group "
				+ (show_police_bantuan_only ? "AND cd.is_police_bantuan = 1 " : "") ;

		Cursor cursor = dbmw.rawQuery(selectAllQuery);
		cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
        	DbContactDirectory cd = new DbContactDirectory(ctx, cursor);
			contactArray.add(cd);
			cursor.moveToNext();
        }
        cursor.close();
        dbmw.setTransactionSuccessful();
		
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			dbmw.endTransaction();
		}		
		
		// Remembered so that a group change made inside selectGroup can be detected afterwards.
		int groupIdBefore = _currentGroupId;
		if (contactArray.size() == 0)
		{
			this.__addNoneAtTheMomentTextView(mainContent);
			return;
		}
		else
		{
			// The change-group button and the clickable header are set up only when contacts
			// exist.
			if (selectGroup(false))
			{
				// setup top btn
				__setupTopImageButton(1, R.drawable.icon_change_group, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectGroup(true);
					}
				});
				
				__setupHeaderClickable(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectGroup(true);
					}
				});
			}
		}
		
		
		// selectGroup may change the group, which rebuilds the whole list in a nested call.
		if (_currentGroupId != groupIdBefore) return;
		
		int padding = UI.convertDpToPx(ctx, 10);
		
		for (int i = 0; i < contactArray.size(); i++) {
			
			final DbContactDirectory cd = contactArray.get(i);
			
			// Contacts from every group pass when no group is selected.
			if (this._currentGroupId <= 0 || cd.id_group == this._currentGroupId) 
			{
				
				TextAndThumbnailView atv = new TextAndThumbnailView(ctx, mainContent);
				
				// Lines are joined with newlines, skipping empty ones. A phone of "123", an empty
				// email and an address of "X" give "123\nX".
				String subtitle = cd.phone_number;
				
				if (cd.email_address.length() > 0)
				{
					subtitle += "\n" + cd.email_address;
				}
				
				if (cd.address.length() > 0)
				{
					subtitle += "\n" + cd.address;
				}
				
				atv.setText(cd.contact_name,
						subtitle,
						null);
				
				// The dial icon appears only for contacts with a phone number.
				if (cd.phone_number.length() > 0)
				{
					atv.getRightImageView().setImageResource(R.drawable.icon_phone);
					atv.getRightImageView().setPadding(padding, padding, padding, padding);
					atv.getRightImageView().setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							F.dialPhonenumber(ctx, cd.phone_number);
						}
					});
				}
				
				// Tapping a row offers call and copy actions for each non-empty field; a contact
				// with no phone, email or address opens no dialog.
				atv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						ArrayList<String> actionTitles = new ArrayList<String>();
						ArrayList<Runnable> actions = new ArrayList<Runnable>();
						
						if (cd.phone_number.length() > 0)
						{
							actionTitles.add(getString(R.string.call) + " " + cd.phone_number);
							actions.add(new Runnable() {
								@Override
								public void run()
								{
									F.dialPhonenumber(ctx, cd.phone_number);
								}
							});
							
							actionTitles.add(getString(R.string.copy) + " " + cd.phone_number);
							actions.add(new Runnable() {
								@Override
								public void run()
								{
									F.copyText(ctx, cd.phone_number);
								}
							});
						}
						
						if (cd.email_address.length() > 0)
						{
							actionTitles.add(getString(R.string.copy) + " " + cd.email_address);
							actions.add(new Runnable() {
								@Override
								public void run()
								{
									F.copyText(ctx, cd.email_address);
								}
							});
						}
						
						if (cd.address.length() > 0)
						{
							actionTitles.add(getString(R.string.copy) + " " + cd.address);
							actions.add(new Runnable() {
								@Override
								public void run()
								{
									F.copyText(ctx, cd.address);
								}
							});
						}
						
						if (actionTitles.size() > 0)
						{
							UI.showSelectionDialog(ctx, getString(R.string.actions), actionTitles.toArray(new String[]{}), actions.toArray(new Runnable[] {}));
						}
						
					}
				});
				
				mainContent.addView(atv.toView());
				
				
			} // end if
		} // end for

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// on back pressed behaviors
		if(!__onBackPressedBehaviors()) return;

		super.onBackPressed();
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		instance = null;
	}

}
