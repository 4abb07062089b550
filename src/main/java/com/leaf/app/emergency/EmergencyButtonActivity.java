/*
 * Runs an emergency screen where tapping an event button starts a ten-second countdown that
 * records audio and then uploads a panic report with the best location fix seen so far. Each
 * trigger stores a send action in panic_runnable before calling show_countdown. The countdown
 * plays a cue, starts recording after 500 ms, and at zero stops the recorder and posts that action
 * one second later. The camera button first takes a photo, and its countdown begins only in
 * onActivityResult. A successful response writes an emergency_histories row, opens the event
 * screen and finishes this activity.
 */
package com.leaf.app.emergency;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ibbhub.mp3recorderlib.Mp3Recorder;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.settings.EmergencyContactActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Also the shared click handler for the five views registered near the end of setupPage; onClick
 * dispatches on view id.
 */
public class EmergencyButtonActivity extends LeafActivity implements View.OnClickListener {
	/**
	 * Coordinates of the most accurate fix received so far; they stay 0 until a first fix arrives,
	 * and are sent as they are.
	 */
	private double lat, lng;
	/**
	 * Starts high so the first real fix always replaces it. Afterwards a fix replaces the stored
	 * one only if its accuracy number is strictly smaller: after fixes of 30 then 50, the 30 fix
	 * is kept.
	 */
	private double acc = 99999;
	/**
	 * Pixel size used when decoding the panic image, computed once in onCreate.
	 */
	private int dp140;
	private LocationManager mLocationManager;
	private LocationListener myLocationListener;
	
	/**
	 * Holds the pending countdown tick so cancel and the zero branch can remove it from the
	 * handler.
	 */
	private Runnable countdown_runnable;
	/**
	 * The send action chosen by the last trigger. start_countdown posts it at zero, retry runs it
	 * directly, and cancel removes it and sets it to null.
	 */
	private Runnable panic_runnable;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When emergency is disabled, the activity finishes before any layout, location or
		// recording setup runs.
		if(Settings.enable_emergency==0){
			finish();
			return;
		}
		
		dp140 = LeafUI.convertDpToPx(ctx, 140);
		// Deletes any leftover temporary recording, so a file from an earlier session is not
		// renamed and uploaded with a new panic.
		getTempPanicMp3File().delete();
		
		initUI();
	}
	
	
	/**
	 * Called from onCreate and again on every configuration change; the null checks keep the
	 * location listener and manager from being replaced on the second pass.
	 */
	private void initUI(){
		setContentView(R.layout.layout_emergency);	
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.emergency_menu, R.string.askforhelp);
		
		__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});
		
		__delaySetupPage();
		
		//setup location
		if(myLocationListener == null) myLocationListener = new LocationListener() {
		    @Override
		    public void onLocationChanged(Location location) {
		        if( location == null ) return;
		        double aLatitude = location.getLatitude();
		        double alongitude = location.getLongitude();
		        double acc2 = location.getAccuracy();
		        
		        F.log("location: lat="+aLatitude+" ; long="+alongitude+" ; acc="+acc2);
		        
		        if( acc2 < acc ) {
	        		lat = aLatitude;
	        		lng = alongitude;
	        		acc = acc2;
		        }
		    }
		    
		    @Override
		    public void onStatusChanged(String provider, int status, Bundle extras){
		        Log.i("onStatusChanged", "onStatusChanged");
		    }
		    @Override
		    public void onProviderEnabled(String provider){
		        Log.i("onProviderEnabled", "onProviderEnabled");
		    }
		    @Override
		    public void onProviderDisabled(String provider){
		        Log.i("OnProviderDisabled", "OnProviderDisabled");
		    }
		};
		
		if(mLocationManager == null) mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	
		{
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		
		// Status text is refreshed here and again on every resume, so returning from the system
		// location settings updates it.
		refresh_location_service_status();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		sidemenu = null;
		initUI();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only resumes after the first reload panicpushto from the database, so adding a contact
		// on another screen hides the empty-contact button on return.
		if( resumeCount > 1 ) {
			Settings.panicpushto = DB.getSettings(ctx, "panicpushto");
			refreshNoEmergencyContactBtn();
		}
		
		// Uses the configured explanation when it is non-empty; otherwise a default string is
		// shown.
		if(Settings.emergency_button_explanation.length()>0){
			__setText(R.id.panicDescriptionTV, Settings.emergency_button_explanation);
		}else{
			__setText(R.id.panicDescriptionTV, R.string.panic_will_notify_nearby);
		}
		
		// onPause removes the listener, so it is registered again on each resume.
		startLocationProvider();
		refresh_location_service_status();
	}
	
	/**
	 * Registers the listener with a minimum time and distance of 0, so every update is delivered.
	 * GPS is preferred and network is added when it is also on. Without fine location permission
	 * nothing is registered. An exception from isProviderEnabled leaves that provider treated as
	 * off.
	 */
	private void startLocationProvider(){
		if(F.hasFineLocationPermission(ctx)){
			
			boolean gps_enabled = false;
		    boolean network_enabled = false;
		    try {
		    	gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    } catch(Exception ex) {
		    }
		    try {
		    	network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    } catch(Exception ex) {
		    }
		    if( gps_enabled ) {
		    	try {
		    		// Only the GPS request is wrapped in try; the network requests are not.
		    		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
		    	} catch(Exception ex){}
		    	if( network_enabled ) mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
		    } else if(network_enabled) {
		    	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
		    }
		}
	}
	
	/**
	 * Chooses the status text in this order: no settings screen leads to the no-feature text, GPS
	 * on to the GPS text, network only to a prompt to enable GPS, and neither to a prompt to
	 * enable location. Tapping the label opens location settings from onClick.
	 */
	private void refresh_location_service_status(){
		findViewById(R.id.location_status).setVisibility(View.VISIBLE);
		
		boolean has_location_feature = true;
		boolean gps_enabled = false;
	    boolean network_enabled = false;
		
		{
	    	Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
	      // A device with no activity for the location-settings intent is treated as having no
	      // location feature, and the provider checks are skipped.
	      if (myIntent.resolveActivity(getPackageManager()) == null) {
	          // no activity can open the location settings
	         has_location_feature = false;
	      }
		}
		
		if(has_location_feature){
		    try {
		    	gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    } catch(Exception ex) {
		    }
		    try {
		    	network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    } catch(Exception ex) {
		    }
		    
		    if(gps_enabled){
		    	((TextView)findViewById(R.id.location_status)).setText(R.string.gps_is_on);
		    }else if(network_enabled){
		    	((TextView)findViewById(R.id.location_status)).setText(R.string.click_enable_gps_for_accurate);
		    }else{
		    	((TextView)findViewById(R.id.location_status)).setText(R.string.click_enable_location);
		    }
		}else{
			((TextView)findViewById(R.id.location_status)).setText(R.string.no_location_feature);
		}
		
		F.log("gps_enabled="+gps_enabled);
		F.log("network_enabled="+network_enabled);
	}
	
	@Override
	protected void setupPage() {
		
		// Button sizes come from the screen width. For width 1080, colWidth is 540, the large size
		// is 270 and the small size is 1080/3/2 = 180.
		int width = LeafUI.getScreenWidth(ctx);
		int colWidth = width/2;
		int emergencywidth = colWidth / 2;
		int emergencySmallWidth = width/3 / 2;

		LinearLayout content_LL = (LinearLayout)findViewById(R.id.mainContent);

		// For each tag, the first returned view is cast to ViewGroup and its first child must be a
		// MyImageView. A null or empty result simply skips that button.
		ArrayList<View> emergency_areas = UI.getViewsByTag(content_LL, "emergency");
		if(emergency_areas!=null && emergency_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)emergency_areas.get(0);
				MyImageView iv_emergency2 = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv_emergency2.sampleAdd = 2;
				}
				iv_emergency2.setupResourcePhoto(R.drawable.panic_emergency, emergencywidth, emergencywidth);
				iv_emergency2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each category passes its drawable and the event type string that
						// send_panic sends as msg.
						preparePanicImageAndShowCountDown(R.drawable.panic_emergency, "Emergency");
					}
				});
			}
		}
		
		ArrayList<View> camera_areas = UI.getViewsByTag(content_LL, "camera");
		if(camera_areas!=null && camera_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)camera_areas.get(0);
				MyImageView iv_camera = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv_camera.sampleAdd = 2;
				}
				iv_camera.setupResourcePhoto(R.drawable.panic_camera, emergencywidth, emergencywidth);
				iv_camera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This button does not start a countdown; the photo countdown begins in
						// onActivityResult once a result with request code 1888 arrives and the
						// temp file exists.
						__getCameraPhoto(getTempCameraFile());
					}
				});
			}
		}
		
		ArrayList<View> ambulance_areas = UI.getViewsByTag(content_LL, "ambulance");
		if(ambulance_areas!=null && ambulance_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)ambulance_areas.get(0);
				MyImageView iv = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv.sampleAdd = 2;
				}
				iv.setupResourcePhoto(R.drawable.panic_ambulance, emergencySmallWidth, emergencySmallWidth);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preparePanicImageAndShowCountDown(R.drawable.panic_ambulance, "Ambulance");
					}
				});
			}
		}
		
		ArrayList<View> fire_areas = UI.getViewsByTag(content_LL, "fire");
		if(fire_areas!=null && fire_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)fire_areas.get(0);
				MyImageView iv = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv.sampleAdd = 2;
				}
				iv.setupResourcePhoto(R.drawable.panic_fire, emergencySmallWidth, emergencySmallWidth);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preparePanicImageAndShowCountDown(R.drawable.panic_fire, "Fire");
					}
				});
			}
		}
		
		ArrayList<View> burglar_areas = UI.getViewsByTag(content_LL, "burglar");
		if(burglar_areas!=null && burglar_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)burglar_areas.get(0);
				MyImageView iv = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv.sampleAdd = 2;
				}
				iv.setupResourcePhoto(R.drawable.panic_thief, emergencySmallWidth, emergencySmallWidth);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preparePanicImageAndShowCountDown(R.drawable.panic_thief, "Burglar");
					}
				});
			}
		}
		
		ArrayList<View> lost_areas = UI.getViewsByTag(content_LL, "lost");
		if(lost_areas!=null && lost_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)lost_areas.get(0);
				MyImageView iv = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv.sampleAdd = 2;
				}
				iv.setupResourcePhoto(R.drawable.panic_lost, emergencywidth, emergencywidth);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preparePanicImageAndShowCountDown(R.drawable.panic_lost, "Lost");
					}
				});
			}
		}
		
		ArrayList<View> sick_areas = UI.getViewsByTag(content_LL, "sick");
		if(sick_areas!=null && sick_areas.size()>0){
			{
				ViewGroup vg = (ViewGroup)sick_areas.get(0);
				MyImageView iv = (MyImageView)vg.getChildAt(0);
				if(F.api11above()==false){
					iv.sampleAdd = 2;
				}
				iv.setupResourcePhoto(R.drawable.panic_sick, emergencySmallWidth, emergencySmallWidth);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preparePanicImageAndShowCountDown(R.drawable.panic_sick, "Sick");
					}
				});
			}
		}
		
		// The five views below share this activity's onClick, which tells them apart by id.
		refreshNoEmergencyContactBtn();
		findViewById(R.id.emergency_contact_empty).setOnClickListener(this);
		findViewById(R.id.retry_btn).setOnClickListener(this);
		findViewById(R.id.location_status).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.testingbtn).setOnClickListener(this);
		
		rightmenu = new RightSideMenu(1, this);
		rightmenu.addItem(new RightSideMenuItem(getString(R.string.emergency_contacts), R.drawable.gear, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				F.openActivity(ctx, EmergencyContactActivity.class);
				rightmenu.hide();
			}
		}));
		rightmenu.addItem(new RightSideMenuItem(getString(R.string.emergency_events), R.drawable.icon_list, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				F.openActivity(ctx, EventListActivity.class);
				rightmenu.hide();
			}
		}));
		
		// The shortcut item is added only outside SDK mode. REORDER_TO_FRONT brings an existing
		// instance of this screen forward rather than stacking a new one.
		if(LeafAppSDKManager.getIsSdkMode()==false){
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx, EmergencyButtonActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					LeafUtility.createShortcut(ctx, intent, getString(R.string.emergency), R.drawable.panic_notficon_big);
					rightmenu.hide();
				}
			}));
		}
		
		rightmenu.updateMenu();
		
		// If the microphone permission is denied, startRecording and stopRecording return early
		// and panics are sent without a sound file.
		__requestPermission(Manifest.permission.RECORD_AUDIO, null, R.string.ask_allow_access_microphone, false);
		
		
		// Without fine location permission a panel with an allow button is shown, and location
		// updates begin only after that button grants access.
		if(F.hasFineLocationPermission(ctx)){
			findViewById(R.id.noPermissionRL).setVisibility(View.GONE);
			startLocationProvider();
		}else{
			
			findViewById(R.id.noPermissionRL).setVisibility(View.VISIBLE);
			
			findViewById(R.id.allowbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On the runtime-permission branch the panel is hidden and updates start only
					// from the grant callback. On the other branch a preference flag is stored and
					// updates start at once.
					if(F.api23above()){
						__requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
							
							@Override
							public void run() {
								findViewById(R.id.noPermissionRL).setVisibility(View.GONE);
								startLocationProvider();
							}
						}, 0, false);
					}else{
						// for android system under 6.0, no details permission prompt
						F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_location", true).apply();
						
						findViewById(R.id.noPermissionRL).setVisibility(View.GONE);
						startLocationProvider();
					}
				}
			});
		}
	}
	
	/**
	 * Lazily created path reused for every photo. The camera writes here, and onActivityResult
	 * saves a resized copy under a per-user name.
	 */
	private File tempCameraFile;
	private File getTempCameraFile(){
		if(tempCameraFile==null){
			tempCameraFile = new File(F.EMERGENCYPHOTO_FOLDER_PATH+".temp.jpg");
		}
		return tempCameraFile;
	}
	
	/**
	 * The recorder always writes to this temporary path; a send renames it to a per-user,
	 * timestamped file.
	 */
	private File getTempPanicMp3File(){
		return new File(F.EMERGENCYSOUND_FOLDER_PATH+".mypanic.mp3");
	}
	
	/**
	 * Event type of the last plain panic, read by the response handler to fill the msg column of
	 * the history row.
	 */
	private String lasteventtype = "";
	private File soundFile;
	private void send_panic(String eventType){
		lasteventtype = eventType;
		
		// preparePanicImageAndShowCountDown sets soundFile to null, so each new panic gets a fresh
		// name "<userid>_<epochseconds>.mp3". A retry keeps the name, and its rename finds no temp
		// file, so the already-moved recording is reused.
		if(soundFile==null) soundFile = new File(F.EMERGENCYSOUND_FOLDER_PATH+Settings.userid+"_"+LeafUtility.getEpochSeconds()+".mp3");
		// The rename result is ignored; if nothing was recorded, soundFile does not exist and no
		// sound part is attached.
		getTempPanicMp3File().renameTo(soundFile);
		
		LinkedHashMap<String, String> payload = new LinkedHashMap<String, String>();
	    // Location values are sent as Java double strings, so a send with no fix carries lat 0.0,
	    // long 0.0 and acc 99999.0.
	    payload.put("msg", F.urlEncode(eventType));
	    payload.put("lat", lat+"");
	    payload.put("long", lng+"");
	    payload.put("acc", acc+"");
	    
	    ArrayList<LeafHttp.UploadFileInfo> uploadFiles = new ArrayList<LeafHttp.UploadFileInfo>();
		if(soundFile.exists()){
			uploadFiles.add(new LeafHttp.UploadFileInfo(soundFile, "sound", "audio/mp3"));
		}
	    
	    // The response handler is created once and reused by every send and retry.
	    API.uploadAsync(ctx, "emergency/send-panic-v3.php", payload, uploadFiles, getPanicAjaxResponse(), null);
	}
	
	private File photoFile;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result with request code 1888 is handled; a cancelled camera returns
		// here without showing anything.
		if (requestCode == 1888 && resultCode == RESULT_OK ) {
			
			try{
				if( getTempCameraFile().exists() ){
					
					// The timestamp is taken once, so the photo and the later sound file share the
					// same "<userid>_<secs>" stem.
					long secs = LeafUtility.getEpochSeconds();
					photoFile = new File(F.EMERGENCYPHOTO_FOLDER_PATH+Settings.userid+"_"+secs+".jpg");
					
					UI.resizeJpegPhotoAndResave(getTempCameraFile(), photoFile, 500);
					
					ImageView iv_photo = (ImageView)findViewById(R.id.panic_img);
					if(iv_photo.getBackground()!=null) iv_photo.getBackground().setCallback(null);
					iv_photo.setImageBitmap(LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), dp140, dp140));
					iv_photo.setBackgroundColor(Color.parseColor("#ccffffff"));
					
					
					// The photo send clears lasteventtype, so its history row stores an empty msg.
					// It rebuilds soundFile from secs on every run and always attaches the photo,
					// adding the sound only when the renamed file exists.
					panic_runnable = new Runnable() {
						@Override
						public void run() {
							lasteventtype = "";
							
							LinkedHashMap<String, String> payload = new LinkedHashMap<String, String>();
						    payload.put("lat", lat+"");
						    payload.put("long", lng+"");
						    payload.put("acc", acc+"");
						    
						    soundFile = new File(F.EMERGENCYSOUND_FOLDER_PATH+Settings.userid+"_"+secs+".mp3");
						    getTempPanicMp3File().renameTo(soundFile);
						    
						    ArrayList<LeafHttp.UploadFileInfo> uploadFiles = new ArrayList<LeafHttp.UploadFileInfo>();
						    uploadFiles.add(new LeafHttp.UploadFileInfo(photoFile, "file", "image/jpeg"));
							if(soundFile.exists()){
								uploadFiles.add(new LeafHttp.UploadFileInfo(soundFile, "sound", "audio/mp3"));
							}
						    
						    API.uploadAsync(ctx, "emergency/send-photo-v3.php", payload, uploadFiles, getPhotoPanicAjaxResponse(), null);
						}
					};
					
					// panic_runnable is assigned before the countdown starts, so reaching zero
					// posts this photo send.
					show_countdown();
				}else{
					LeafUtility.toast(ctx, R.string.error);
				}
			}catch(Exception e){
				LeafUtility.toast(ctx, R.string.error);
				e.printStackTrace();
			}
		}
	}
	
	
	private Runnable startRecordingRunnable;
	/**
	 * Shows the overlay, locks orientation (both branches request the same lock), vibrates, resets
	 * the counter text to "10", plays a cue and schedules recording. start_countdown reads its
	 * starting value back from that text, so the "10" must be set first.
	 */
	private void show_countdown(){
		findViewById(R.id.panic_countdown_RL).setVisibility(View.VISIBLE);
		
		if(LeafUI.isLandscape(ctx)){
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}else{
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		
		LeafUtility.vibrate(ctx, 50);
	    
		
		((TextView)findViewById(R.id.panic_countdown_label)).setText(R.string.sending_panic_in);
		findViewById(R.id.panic_countdown_tv).setVisibility(View.VISIBLE);
		findViewById(R.id.retry_btn).setVisibility(View.GONE);
		findViewById(R.id.recording_TV).setVisibility(View.VISIBLE);
		findViewById(R.id.mic).setVisibility(View.VISIBLE);
		findViewById(R.id.recording_progressbar).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.panic_countdown_tv)).setText("10");

		// The cue plays on the ring stream. Any setup exception releases the player, and the asset
		// descriptor is closed in finally whether or not setup succeeded.
		MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_RING);
        AssetFileDescriptor afd = null;
        try{
	        afd = getResources().openRawResourceFd(R.raw.recording_sound);
	        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
	                afd.getLength());
	        mp.prepare();
	        mp.start();
	        
	        // The player releases itself when the cue finishes. If setup throws, it is released
	        // without being started.
	        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	                mp.stop();
	                mp.release();
	            }
	        
	    });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (Exception e) {
            e.printStackTrace();
            mp.release();
        } finally {
            try{
                if(afd!=null) afd.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
	    
		// Recording starts 500 ms after the cue begins; the runnable is kept so cancel can remove
		// it before it fires.
		handler.postDelayed(startRecordingRunnable = new Runnable() {
			@Override
			public void run() {
				startRecording();
			}
		}, 500);
	    
		start_countdown();
	}
	
	private Mp3Recorder mp3recorder = null;
	private Runnable recordLengthLimitRunnable;
	/**
	 * Any earlier recorder is stopped before a new one writes to the temp file. Recording starts
	 * about 500 ms into a 10 s countdown, so it normally runs about 9.5 s before start_countdown
	 * stops it. The 11000 ms limit only fires if that stop never happens.
	 */
	private void startRecording(){
		if(ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
			// recording needs the microphone permission
		    return;
		}
		try{
			if(mp3recorder!=null){
				mp3recorder.stop();
			}
			mp3recorder = new Mp3Recorder();
			mp3recorder.start(getTempPanicMp3File().getAbsolutePath());
			
			if(recordLengthLimitRunnable==null) recordLengthLimitRunnable = new Runnable() {
				@Override
				public void run() {
					if(mp3recorder!=null){
						mp3recorder.stop();
					}
				}
			};
		}catch(Exception e){
			e.printStackTrace();
		}
		handler.postDelayed(recordLengthLimitRunnable, 11000);
	}
	
	/**
	 * Setting the recorder to null keeps onDestroy from stopping it a second time; removing the
	 * limit callback keeps a later recorder from being stopped early by an old timer.
	 */
	private void stopRecording(){
		if(ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
			// nothing was recorded without the microphone permission
		    return;
		}
		try{
			if(mp3recorder!=null){
				mp3recorder.stop();
				mp3recorder = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		handler.removeCallbacks(recordLengthLimitRunnable);
	}
	
	/**
	 * Restores user-controlled orientation, undoing the lock taken in show_countdown.
	 */
	private void hide_countdown(){
		
		ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		
		findViewById(R.id.panic_countdown_RL).setVisibility(View.GONE);
	}
	
	/**
	 * Leaves the overlay visible and shows the retry button with the given message, so the user
	 * can resend with the same panic_runnable.
	 */
	private void show_retry(int messageId){
		
		findViewById(R.id.retry_btn).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.panic_countdown_label)).setText(messageId);
	}
	
	/**
	 * Counts down from the number shown in the text view rather than from a field: each tick
	 * writes count-1 and calls itself. From "10", zero is reached after ten 1000 ms ticks. At
	 * zero, recording stops, the label changes, and the send is posted 1000 ms later if one is
	 * still set.
	 */
	private void start_countdown(){
		final TextView tv = (TextView)findViewById(R.id.panic_countdown_tv);
		final int count = Integer.parseInt(tv.getText().toString());
		if(count>0){
			countdown_runnable = new Runnable() {
				@Override
				public void run() {
					tv.setText((count-1)+"");
					start_countdown();
				}
			};
			handler.postDelayed(countdown_runnable, 1000);
		}else{
			handler.removeCallbacks(countdown_runnable);
			stopRecording();
			((TextView)findViewById(R.id.panic_countdown_label)).setText(R.string.sending);
			findViewById(R.id.panic_countdown_tv).setVisibility(View.GONE);
			findViewById(R.id.recording_TV).setVisibility(View.GONE);
			findViewById(R.id.mic).setVisibility(View.GONE);
			findViewById(R.id.recording_progressbar).setVisibility(View.GONE);
			
			// A null panic_runnable, left by cancel, means nothing is sent.
			if(panic_runnable!=null) handler.postDelayed(panic_runnable, 1000);
		}
	}
	
	public void refreshNoEmergencyContactBtn() {
		// The empty-contact button shows only when no push target is saved and the app package
		// differs from the one named here.
		if (Settings.panicpushto.length() == 0 && !ctx.getPackageName().equals("com.leaf.setiacommunity")) {
			findViewById(R.id.emergency_contact_empty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.emergency_contact_empty).setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// A false result from the base behaviors means the back press was already handled there.
		if(__onBackPressedBehaviors()==false) return;
		
		// Back during a countdown acts exactly like the cancel button instead of leaving the
		// screen.
		if(findViewById(R.id.panic_countdown_RL).getVisibility()==View.VISIBLE){
			findViewById(R.id.cancel_btn).performClick();
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

		countdown_runnable = null;
		panic_runnable = null;
		
		// Stops location delivery to this screen before the listener and manager references are
		// dropped.
		if(mLocationManager != null && myLocationListener != null) mLocationManager.removeUpdates(myLocationListener);
		
		mLocationManager = null;
		myLocationListener = null;
		
		try{
			// Stops an active recording so the recorder does not keep writing after the screen is
			// gone.
			if(mp3recorder!=null){
				mp3recorder.stop();
				mp3recorder = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen is paused; onResume registers them again.
		if(mLocationManager != null && myLocationListener != null) mLocationManager.removeUpdates(myLocationListener);
	}
	
	API.APIResponseHandler panicresp;
	/**
	 * On success with a positive event id, writes a history row with the event type and sound file
	 * name, opens the event screen and finishes. On success with id 0 a toast is shown and the
	 * overlay stays. Otherwise an error popup is shown along with retry.
	 */
	private API.APIResponseHandler getPanicAjaxResponse(){
		if(panicresp!=null) return panicresp;
		
		
		return panicresp = new API.APIResponseHandler(){
	        @Override
	        public void processResponse(API.APIResponse resp) {
	        	if( resp.ok() ) {
	        		hide_countdown();
	        		
	        		// string_2 is parsed as the new event id; a missing or non-numeric value
	        		// becomes 0 and is reported as an invalid request.
	        		int lastinsertid = LeafUtility.parseIntOrZero(resp.string_2);
	        		if(lastinsertid>0){
		        		DB db = DB.getInstance(ctx);
						db.executeWithTransaction("INSERT INTO emergency_histories (userid, eventid, msg, date, isactive, sound_filename) VALUES ("+Settings.userid+", "+lastinsertid+", '"+DB.escapeSql(lasteventtype)+"', '"+LeafUtility.getSqlDateTimeString()+"', 1, '"+soundFile.getName()+"')");
		        		
		        		F.openEmergencyEventActivity(ctx, lastinsertid, false);
		        		finish();
	        		}else{
	        			LeafUtility.toast(ctx, R.string.invalidrequest);
	        		}
	        	}else{
	        		resp.popupError(ctx);
	        		show_retry(R.string.failedtoconnect);
	        	}
	        }
		};
	}
	
	API.APIResponseHandler photopanicresp;
	/**
	 * Matches the plain handler on success, but adds the photo file name to the history row.
	 * Status "-99" keeps the overlay and offers retry. Any other failure hides the overlay with no
	 * retry, choosing the photo-specific message for -2 or -3.
	 */
	private API.APIResponseHandler getPhotoPanicAjaxResponse(){
		if(photopanicresp!=null) return photopanicresp;
		
		
		return photopanicresp = new API.APIResponseHandler(){
	        @Override
	        public void processResponse(API.APIResponse resp) {
	        	if( resp.ok() ) {
	        		hide_countdown();
	        		
	        		int lastinsertid = LeafUtility.parseIntOrZero(resp.string_2);
	        		if(lastinsertid>0){
		        		DB db = DB.getInstance(ctx);
						db.executeWithTransaction("INSERT INTO emergency_histories (userid, eventid, msg, date, isactive, image_filename, sound_filename) VALUES ("+Settings.userid+", "+lastinsertid+", '"+DB.escapeSql(lasteventtype)+"', '"+LeafUtility.getSqlDateTimeString()+"', 1, '"+photoFile.getName()+"', '"+soundFile.getName()+"')");
		        		
		        		F.openEmergencyEventActivity(ctx, lastinsertid, false);
		        		finish();
	        		}else{
	        			LeafUtility.toast(ctx, R.string.invalidrequest);
	        		}
	        		
	        		
	        	}else if (resp.statusCode("-99")){//failed to connect server
	        		LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.failedtoconnect), null);
	        		show_retry(R.string.failedtoconnect);
	        		return;
	        	}else{
	        		hide_countdown();
	        		
	        		String msg = getString(R.string.invalidrequest);
	        		if(resp.statusCode(-2) || resp.statusCode(-3)) msg = getString(R.string.invalid_photo);
	        		LeafUI.showMessageBox(ctx, getString(R.string.error), msg, null);
	        	}
	        }
		};
	}

	
	/**
	 * Shows the chosen drawable in the overlay, with a transparent background for the emergency
	 * icon and translucent white for the others. It clears soundFile so send_panic names a new
	 * file, and must assign panic_runnable before show_countdown so that zero sends this type.
	 */
	private void preparePanicImageAndShowCountDown(int resourceID, final String type){
		ImageView iv_photo = (ImageView)findViewById(R.id.panic_img);
		if(iv_photo.getBackground()!=null) iv_photo.getBackground().setCallback(null);
		iv_photo.setImageBitmap(LeafUI.decodeSampledBitmapFromResource(getResources(), resourceID, dp140, dp140));
		iv_photo.setBackgroundColor(resourceID==R.drawable.panic_emergency ? 0x00000000 : Color.parseColor("#ccffffff"));
		soundFile = null;

		
		panic_runnable = new Runnable() {
			@Override
			public void run() {
				send_panic(type);
			}
		};
		
		show_countdown();
	}
	

	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.emergency_contact_empty){
			F.openActivity(ctx, EmergencyContactActivity.class);
		}else if(view.getId()==R.id.retry_btn){
			// Retry runs the stored send immediately, with no new countdown or recording, and does
			// nothing once cancel has cleared it.
			if(panic_runnable!=null){
				((TextView)findViewById(R.id.panic_countdown_label)).setText(R.string.sending);
				findViewById(R.id.retry_btn).setVisibility(View.GONE);
				panic_runnable.run();
			}
		}else if(view.getId()==R.id.location_status){
			try{
				// A failure to open the location settings screen is shown as the
				// no-location-feature message.
				Intent myIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(myIntent); 
            } catch( Exception e ) {
            	 e.printStackTrace();
            	 LeafUI.showMessageBox(ctx, R.string.error, R.string.no_location_feature, null);
            }
		}else if(view.getId()==R.id.cancel_btn){
			// Removes the pending tick, the delayed recording start and any send already posted at
			// zero. Clearing panic_runnable then stops a later tick or retry from sending.
			handler.removeCallbacks(countdown_runnable);
			handler.removeCallbacks(startRecordingRunnable);
			handler.removeCallbacks(panic_runnable);
			panic_runnable = null;
			stopRecording();
			hide_countdown();
		}else if(view.getId()==R.id.testingbtn){
			// The testing button runs the full countdown, recording and upload path with the event
			// type "Testing".
			preparePanicImageAndShowCountDown(R.drawable.panic_testing, "Testing");
		}
	}
}
