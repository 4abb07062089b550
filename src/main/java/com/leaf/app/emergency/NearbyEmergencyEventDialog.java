/*
 * Shows a dialog that pages through a JSON array of nearby emergency events, one event at a time.
 * show() or show(eventid) picks currindex and wires the paging and close buttons, and buildUI
 * redraws every view from the event at currindex. That redraw covers the type icon, profile photo,
 * distance, the navigation, sound and join actions, and the map markers in welcome mode. Sounds
 * are fetched by DownloadSoundTask and played through AudioQueue. Joining posts to the server,
 * stores the event in the local emergency_histories table and opens the event screen.
 * isCalledFromWelcomeActivity hides the map button and keeps the map marker in step with the shown
 * event.
 */
package com.leaf.app.emergency;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.leaf.app.ViewMapActivity;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafDialog;
import com.leaf.app.util.API;
import com.leaf.app.util.AudioQueue;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyEmergencyEventDialog extends LeafDialog {
	/**
	 * Position in events of the event on screen; the prev and next handlers keep it between 0 and
	 * length - 1.
	 */
	private int currindex = 0;
	private Context ctx;
	/**
	 * 50dp converted to pixels, used as the target size for every image loaded into the dialog.
	 */
	private int dp50;
	public JSONArray events;
	private boolean isCalledFromWelcomeActivity;
	/**
	 * Sound most recently handed to AudioQueue; it is stopped on close and whenever another event
	 * is built.
	 */
	private File lastPlayedFile;

	/**
	 * In welcome mode the map button is hidden and the panel is made partly see-through. Otherwise
	 * the button brings WelcomeActivity to the front with type "nearby" and dismisses the dialog.
	 */
	public NearbyEmergencyEventDialog(Context context, JSONArray events, boolean isCalledFromWelcomeActivity) {
		super(context);
		
		this.isCalledFromWelcomeActivity = isCalledFromWelcomeActivity;
		this.ctx = context;
		this.events = events;
		dp50 = LeafUI.convertDpToPx(context, 50);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.dialog_nearby_event);

        if (this.isCalledFromWelcomeActivity) {
        	findViewById(R.id.viewmapbtn).setVisibility(View.GONE);
        	// View.setAlpha exists only from API 11, so older devices get the translucency from
        	// the background colour alone.
        	if (F.api11above()) {
        		findViewById(R.id.main).setAlpha(0.95f);
        		findViewById(R.id.main).setBackgroundColor(Color.parseColor("#ccffffff"));
        	} else {
        		findViewById(R.id.main).setBackgroundColor(Color.parseColor("#bbffffff")); 
        	}
    	} else {
    		findViewById(R.id.viewmapbtn).setVisibility(View.VISIBLE);
    		findViewById(R.id.viewmapbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, WelcomeActivity.class);
					intent.putExtra("type", "nearby");
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
					NearbyEmergencyEventDialog.this.dismiss();
				}
			});
    	}
	}
	/**
	 * Only swaps the array; currindex and the views are untouched until show() or a paging tap
	 * rebuilds the UI.
	 */
	public void setEventJSONArray(JSONArray events) {
		this.events = events;
	}
	
	/**
	 * Every entry is scanned, so if several share the id the last one wins. If none match,
	 * currindex keeps its previous value. Entries that fail to parse are skipped.
	 */
	public void show(int eventid) {
		if (events == null || events.length() == 0)
			return;
		
		for (int i = 0; i < events.length(); i++) {
			try {
				if (events.getJSONObject(i).getInt("eventid") == eventid)
					currindex = i;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		show();
	}
	@Override
	public void show() {
		if (events == null || events.length() == 0)
			return;
		
		buildUI();
		
		findViewById(R.id.prevbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the first event the tap does nothing; the button is only dimmed by buildUI,
				// not disabled.
				if (events != null && currindex > 0) {
					currindex--;
					buildUI();
				}
			}
		});
		findViewById(R.id.nextbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With 3 events and currindex 2, 2 + 1 equals 3, so the tap is ignored.
				if (events != null && currindex + 1 != events.length()) {
					currindex++;
					buildUI();
				}
			}
		});
		findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the sound started for this dialog so playback does not outlive it.
				LeafUtility.vibrate(ctx, 30);
    			AudioQueue.stopSound(lastPlayedFile);
				dismiss();
			}
		});
		
		super.show();
	}

	/**
	 * Afterwards buildUI would fail on the null context. The join response handler and the sound
	 * task check for these nulls and return early.
	 */
	public void clearMem() {
		ctx = null;
		events = null;
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}
	
	private synchronized void buildUI() {
		LeafUtility.vibrate(ctx, 40);
		
		final String template = ctx.getString(R.string.event_x_of_y);
		// Both numbers are passed as strings and are one-based. For example, currindex 1 in a
		// 3-event array gives "2" and "3".
		String text = String.format(template, (currindex + 1) + "", events.length() + "");
		((TextView) findViewById(R.id.eventpopupTV)).setText(text);

		// "#22ffffff" is a faint white marking the end of the list in that direction.
		if (currindex == 0)
			((Button) findViewById(R.id.prevbtn)).setTextColor(Color.parseColor("#22ffffff"));
		else
			((Button) findViewById(R.id.prevbtn)).setTextColor(Color.parseColor("#ffffff"));
		
		if (currindex + 1 == events.length())
			((Button) findViewById(R.id.nextbtn)).setTextColor(Color.parseColor("#22ffffff"));
		else
			((Button) findViewById(R.id.nextbtn)).setTextColor(Color.parseColor("#ffffff"));
		
		// Resetting loaders and listeners first keeps actions from the previously shown event from
		// leaking onto one that lacks them.
		findViewById(R.id.eventtype_img_loading).setVisibility(View.GONE);
		findViewById(R.id.sound_img_loading).setVisibility(View.GONE);
		findViewById(R.id.stop_img).setVisibility(View.GONE);
		findViewById(R.id.eventtype_img).setOnClickListener(null);
		findViewById(R.id.sound_img).setOnClickListener(null);
		findViewById(R.id.stop_img).setOnClickListener(null);
		findViewById(R.id.navigate_img).setOnClickListener(null);
		
		try {
			final JSONObject obj = events.getJSONObject(currindex);
			
			final int eventid = obj.getInt("eventid");
			// In welcome mode the map also pans to and selects this event's marker, when one
			// exists.
			if (isCalledFromWelcomeActivity && ViewMapActivity.instance != null && ViewMapActivity.instance.eventMarkers.containsKey(eventid)) {
				Marker m = ViewMapActivity.instance.eventMarkers.get(eventid);
				ViewMapActivity.instance.goToMarker(m, false);
				ViewMapActivity.instance.markerOnClick(m, false);
			}

			((TextView) findViewById(R.id.nameTV)).setText(obj.getString("nickname"));
			((TextView) findViewById(R.id.dateTV)).setText(LeafUtility.convertToSmartDateTime(ctx, obj.getString("date")));

			MyImageView photo_to_display = (MyImageView) findViewById(R.id.eventtype_img);
			int stringid = R.string.emergency;
			int photoid = R.drawable.panic_emergency;
			// Four known msg values map to a fixed label and drawable. Anything else keeps the
			// generic emergency label and uses the event's own image URL when that is non-empty.
			if (obj.getString("msg").equals("Fire")) {
				stringid = R.string.fire;
				photoid = R.drawable.panic_fire;
			} else if (obj.getString("msg").equals("Ambulance")) {
				stringid = R.string.ambulance;
				photoid = R.drawable.panic_ambulance;
			} else if (obj.getString("msg").equals("Burglar")) {
				stringid = R.string.burglar;
				photoid = R.drawable.panic_thief;
			} else if (obj.getString("msg").equals("Testing")) {
				stringid = R.string.testing;
				photoid = R.drawable.panic_testing;
			} else {
				final String imageurl = obj.getString("image");
				if (imageurl.length() > 0) {
					// Tapping opens the full photo, cached in the cache folder under an "evt-"
					// prefixed name.
					findViewById(R.id.eventtype_img).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							File file = new File(ctx.getCacheDir(), "evt-" + LeafUtility.getFilenameFromPath(imageurl));
							LeafUtility.openViewPhotoActivity_WebPhoto(ctx, imageurl, file);
						}
					});

					photo_to_display.recycle();
					findViewById(R.id.eventtype_img_loading).setVisibility(View.VISIBLE);
					photo_to_display.viewToHideAfterDone = findViewById(R.id.eventtype_img_loading);
					photo_to_display.setupUrlPhoto_CacheOnly(imageurl, 0, "evt-", dp50, dp50);

					// Zero tells the step below to skip the bundled drawable, because the URL
					// image is loading instead.
					photoid = 0;
				}
			}
			
			if (photoid > 0) {
				findViewById(R.id.eventtype_img_loading).setVisibility(View.GONE);
				photo_to_display.recycle();
				photo_to_display.setupResourcePhoto(photoid, dp50, dp50);
			}
			((TextView) findViewById(R.id.typeTV)).setText(ctx.getString(R.string.type) + ": " + ctx.getString(stringid));
			((TextView) findViewById(R.id.countTV)).setText(ctx.getString(R.string.x_participants, obj.getString("participants")));
			
			MyImageView profilephoto_to_display = (MyImageView) findViewById(R.id.profilephoto_img);
            // An empty thumbnail path falls back to the bundled no-profile image.
            if (obj.getString("profilephoto_thumb").length() > 0) {
            	profilephoto_to_display.recycle();
				profilephoto_to_display.setupUrlPhoto_CacheOnly(obj.getString("profilephoto_thumb"), R.drawable.no_profile_photo, "user-", dp50, dp50);
            } else {
            	profilephoto_to_display.recycle();
            	profilephoto_to_display.setupResourcePhoto(R.drawable.no_profile_photo, dp50, dp50);
            }
            
            // The coordinates stay 0 when parsing fails. If either one is 0, the navigate icon is
            // faded (alpha 55) and has no listener.
            double lat = 0;
            double lng = 0;
			try {
				lat = Double.parseDouble(obj.getString("lat"));
				lng = Double.parseDouble(obj.getString("lng"));
			} catch (Exception ex) {
				// unparsable coordinates leave navigation disabled
			}
			if (lat != 0 && lng != 0) {
				((ImageView) findViewById(R.id.navigate_img)).setAlpha(255);
	            findViewById(R.id.navigate_img).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	        					Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + obj.getString("lat") + "," + obj.getString("lng")));
	        				ctx.startActivity(intent);
	        	            LeafUtility.toast(ctx, R.string.navigation);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				((ImageView) findViewById(R.id.navigate_img)).setAlpha(55);
			}
            
            // Switching events stops whatever sound the previous event was playing.
            AudioQueue.stopSound(lastPlayedFile);
            if (obj.getString("sound").length() == 0) {
				((ImageView) findViewById(R.id.sound_img)).setAlpha(55);
			} else {
				((ImageView) findViewById(R.id.sound_img)).setAlpha(255);
                findViewById(R.id.sound_img).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					try {
							DownloadSoundTask task = new DownloadSoundTask(eventid, obj.getString("sound"));
							// From API 11 the task goes to the thread-pool executor, so it can run
							// alongside other AsyncTasks.
							if (F.api11above())
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							else
								task.execute();
						} catch (JSONException e) {
							e.printStackTrace();
						}
    				}
    			});
			}
            
			// Distance needs the last known location. The user's own events show 0. In welcome
			// mode the marker's position replaces the event's coordinates.
			if (Settings.lastlocation.length() > 0) {
				LatLng latlng = new LatLng(lat, lng);
				double dist = 0;
				if (obj.getInt("userid") != Settings.userid) {
					if (isCalledFromWelcomeActivity && ViewMapActivity.instance != null && ViewMapActivity.instance.eventMarkers.containsKey(eventid))
						latlng = ViewMapActivity.instance.eventMarkers.get(eventid).getPosition();
					
					LatLng myPos = F.splitCoordinatesToLatLng(Settings.lastlocation);
					dist = LeafUtility.getDistanceFromLatLonInKm(myPos.latitude, myPos.longitude, latlng.latitude, latlng.longitude);
				}
				// "#.##" keeps at most two decimals, so 1.2345 becomes "1.23" and 0 becomes "0".
				DecimalFormat df1 = new DecimalFormat("#.##");
				final String distance = df1.format(dist);
				((TextView) findViewById(R.id.distanceTV)).setText(ctx.getString(R.string.x_km_from_you, distance));
				findViewById(R.id.distanceTV).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.distanceTV).setVisibility(View.GONE);
			}
			
			// A row in emergency_histories means the user already has this event. The button then
			// opens it directly instead of asking to join.
			boolean alreadyHave = false;
			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(false);
				
				Cursor cur = db.rawQuery("SELECT * FROM emergency_histories WHERE eventid = " + eventid);
				if (cur.getCount() != 0)
					alreadyHave = true;
				cur.close();
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			
			if (alreadyHave) {
				((Button) findViewById(R.id.joinbtn)).setText(R.string.tap_to_goto_event);
				findViewById(R.id.joinbtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						F.openEmergencyEventActivity(ctx, eventid, true);
						NearbyEmergencyEventDialog.this.dismiss();
					}
				});
			} else {
				((Button) findViewById(R.id.joinbtn)).setText(R.string.tap_to_join_event);
				findViewById(R.id.joinbtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LeafUtility.vibrate(ctx, 30);
						
						LeafUI.showPrompt(ctx, ctx.getString(R.string.emergency_event),
								   ctx.getString(R.string.prompt_join_event), 
								   ctx.getString(R.string.yes), 
								   ctx.getString(R.string.no), 
								   new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  LeafUtility.toast(ctx, ctx.getString(R.string.loading) + "..");
										  
										  API.postAsync(NearbyEmergencyEventDialog.this, "emergency/join.php", "eventid=" + eventid, new API.APIResponseHandler() {
											@Override
											public void processResponse(API.APIResponse r) {
												// The response can arrive after clearMem, and with
												// no context nothing may be touched.
												if (ctx == null)
													return;
												
												// Status -3 is handled exactly like success.
												if (r.ok() || r.statusCode(-3)) {
													try {
														JSONObject obj = r.obj;
														DB.saveOneUser(ctx,
																obj.getInt("userid"),
																obj.getString("name"),
																obj.getString("profile_photo_md5"),
																obj.getString("email"),
																null);
														// The event is stored with isactive 0, and INSERT OR
														// IGNORE leaves any existing row unchanged.
														DB.getInstance(ctx).executeWithTransaction("INSERT OR IGNORE INTO emergency_histories " +
														    "(eventid, userid, msg, date, image_filename, lastupdate, isactive) VALUES (" +
			    												obj.getInt("eventid") + ", " +
			    												obj.getInt("userid") + ", " +
			    												"'" + DB.escapeSql(obj.getString("msg")) + "', " + 
			    												"'" + DB.escapeSql(obj.getString("date")) + "', " + 
			    												"'" + DB.escapeSql(obj.getString("image_filename")) + "', " +
			    												"'" + DB.escapeSql(obj.getString("date")) + "', " + 
			    												"0)");
														F.openEmergencyEventActivity(ctx, obj.getInt("eventid"), true);
														NearbyEmergencyEventDialog.this.dismiss();
													} catch (JSONException e) {
														e.printStackTrace();
														LeafUtility.toast(ctx, R.string.invalidrequest);
													}
												} else {
													r.toastError(ctx);
												}
											}
										});
								  }},
								  null);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches one event's sound off the UI thread, then plays it only if that event is still on
	 * screen.
	 */
	private class DownloadSoundTask extends AsyncTask<Void, Void, File> {
		String url;
		int eventid;
		public DownloadSoundTask(int eventid, String url) {
			this.eventid = eventid;
			this.url = url;
		}
		
		boolean canceled = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.sound_img_loading).setVisibility(View.VISIBLE);
		}
		@Override
		protected File doInBackground(Void... params) {
			// A copy in the emergency sound folder is used first. Next comes an earlier download
			// in the cache under an "evt--" prefix, and only then a fresh download. A failed
			// download returns null.
			final String filename = LeafUtility.getFilenameFromPath(url, true);
			File file = new File(ctx.getCacheDir(), "evt--" + filename);
			if (new File(F.EMERGENCYSOUND_FOLDER_PATH + filename).exists())
				file = new File(F.EMERGENCYSOUND_FOLDER_PATH + filename);
			else if (!file.exists())
				if (!LeafHttp.downloadFile(url, file))
					file = null;
			return file;
		}
		@Override
		protected void onPostExecute(final File file) {
			super.onPostExecute(file);
			
			findViewById(R.id.sound_img_loading).setVisibility(View.GONE);
			
			// Nothing is played once the task is cancelled or the dialog has been cleared.
			if (canceled) return;
			if (events == null) return;
			
			if (file == null)
				LeafUtility.toast(ctx, R.string.error);
			else {
				try {
					// the user may have moved to another event while the sound downloaded
					if (!events.getJSONObject(currindex).getString("eventid").equals(eventid + ""))
						return;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				lastPlayedFile = file;
				// The three callbacks show the stop button (with a volume hint when the volume is
				// below 30), hide it again, and report a playback failure.
				AudioQueue.playOrAddToQueue(new AudioQueue.AudioQueueItem(file, AudioQueue.AudioSource.EventSound, true, 
					new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.stop_img).setVisibility(View.VISIBLE);
							if (LeafUtility.getCurrentVolume(ctx) < 30)
								LeafUtility.toast(ctx, R.string.turn_up_volume);
						}
					}, 
					new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.stop_img).setVisibility(View.GONE);
						}
					}, 
					new Runnable() {
						@Override
						public void run() {
							LeafUtility.toast(ctx, R.string.failed_to_play);
						}
					}));
				
				// The stop button is bound to this exact file, so it stops the sound it appeared
				// for.
				findViewById(R.id.stop_img).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AudioQueue.stopSound(file);
					}
				});
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Sets the flag that onPostExecute checks before playing anything.
			canceled = true;
		}
	}
}
