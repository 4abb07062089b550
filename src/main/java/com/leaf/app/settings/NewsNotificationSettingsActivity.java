/*
 * Lets the user turn news notifications on or off for each local group and send the choice to the
 * server. setupPage loads the server's list of opted-out group ids into stop_notf_gids and shows
 * one row per local group, with its checkbox unchecked when the group is in that list. Checkbox
 * changes keep stop_notf_gids in step and set edited, and save_form posts the list back. The back
 * button asks for confirmation while edits are unsaved.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsNotificationSettingsActivity extends LeafActivity {
	/**
	 * Set by any checkbox change and cleared after a successful save; onBackPressed uses it to
	 * decide whether to warn.
	 */
	private boolean edited = false;
	
	/**
	 * Group ids stored as strings so they compare equal to checkbox tags converted with
	 * toString().
	 */
	private ArrayList<String> stop_notf_gids;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the news-notification setting is "0" the screen closes before any layout is set.
        if (DB.getSettings(ctx, "settings_show_news_notification").equals("0")) {
        	finish();
        	return;
        }
        
        setContentView(R.layout.layout_linearlayout);
        
        __setSideMenuAndBackBtn(false, true);		
        __setupWindowTitle(getString(R.string.enable_disable_specific_notification),
        		getString(R.string.news));
        
        __delaySetupPage();
    }
	
	@Override
	protected void setupPage() {
		// The get=1 request returns the current opt-out list as stop_id_group.
		API.postAsyncWithRetryButton(ctx, "user/notification-settings.php", "type=news&get=1", new API.APIResponseHandler() {

			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null) {
					return;
				}
				
				if (response.ok()) {
					final LinearLayout layout = (LinearLayout) findViewById(R.id.mainContent);
					
					__setupTopTextButton(1, getString(R.string.save), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							save_form();
						}
					});
					
					__addDarkGrayTextView(layout, R.string.news_notification_desc);
					
					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(false);
						
						JSONArray stop_id_group = response.obj.getJSONArray("stop_id_group");
						stop_notf_gids = new ArrayList<String>();
						if (stop_id_group.length() > 0) {
							for (int i = 0; i < stop_id_group.length(); i ++) {
								// An id of 12 is stored as "12", matching the string later built
								// from the checkbox tag.
								stop_notf_gids.add("" + stop_id_group.getInt(i));
							}
						}
			    		
						Cursor cursor = db.rawQuery("SELECT * FROM groups");
						if (cursor.getCount() > 0) {
							int sizePx = LeafUI.convertDpToPx(ctx, 50);
							
							for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
								final int groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
								
								TextAndThumbnailView view = new TextAndThumbnailView(ctx, layout);
								view.getLeftImageView().setupGroupPhoto(groupid, sizePx);
								view.setCenterText(cursor.getString(cursor.getColumnIndex("groupname")));
								view.setBorderBtm(true);
								
								final CheckBox checkbox = view.viewHolder.checkbox;
								checkbox.setVisibility(View.VISIBLE);
								// The checked state is set before the listener is attached, so
								// these initial values do not mark the form as edited.
								checkbox.setChecked(true);
								
								// Groups listed in stop_id_group start unchecked
								if (stop_notf_gids != null && stop_notf_gids.contains(groupid + "")) {
									checkbox.setChecked(false);
								}
								
								checkbox.setTag(groupid);
								
								checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										
										if (buttonView.getTag() != null) {
											edited = true;
											String groupid = buttonView.getTag().toString();
											
											// Unchecking adds the group to the opt-out list and
											// checking removes it, with contains checks keeping
											// each id at most once.
											if (!isChecked) {
												if (!stop_notf_gids.contains(groupid)) {
													stop_notf_gids.add(groupid);
												}
											} else {
												if (stop_notf_gids.contains(groupid)) {
													stop_notf_gids.remove(groupid);
												}
											}
										}
										
									}
								});
								
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Clicking anywhere on the row toggles the checkbox, which
										// fires the listener above.
										checkbox.toggle();
									}
								});
								
								layout.addView(view.toView());
							}
						}
						cursor.close();
						
						db.setTransactionSuccessful();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
					
				}
			}
		});
	}
	
	private void save_form() {
		__showLoadingIndicator(false);
		
		// The whole opt-out list is sent, not only the changes, together with save=1.
		String param = "type=news&save=1&stop_id_group=" + LeafUtility.joinList(stop_notf_gids);
		
		API.postAsync(ctx, "user/notification-settings.php", param, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null) {
					return;
				}
				
				__hideLoadingIndicator();
				
				// Only a successful save clears edited and closes the screen; on failure the error
				// is shown and the edits stay.
				if (response.ok()) {
					edited = false;
					F.toast(ctx, R.string.saved);
					finish();
					
				} else {
					response.toastError(ctx);
				}
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onBackPressed() {
		if (!__onBackPressedBehaviors()) {
			return;
		}
		
		if (edited) {
			// With unsaved edits, choosing yes closes the screen without saving and no keeps it
			// open; the return keeps the default back action from running.
			UI.showPrompt(ctx, R.string.sorry, R.string.unsaved_changes_confirm_exit, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
			
			return;
		}
		
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
