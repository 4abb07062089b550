/*
 * Gets one device location, posts it to the server and then stops itself. Work can come through
 * onHandleWork, onStartCommand or onStart, and each path leads to startTask, which runs
 * handleCommand on a new thread. handleCommand either reuses the map screen's last location, or
 * registers one listener for GPS and/or network fixes on the main looper together with a 30-second
 * fallback. The listener and the fallback call saveLocation, whose server response leads to
 * onDoneWork. onDoneWork unregisters the listener, drops pending callbacks, releases the latch
 * that onHandleWork waits on and stops the service, while the finished and posted flags guard
 * against repeat saves.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.concurrent.CountDownLatch;

import com.leaf.app.ViewMapActivity;
import com.leaf.app.database.DB;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.common.LeafUtility;

public class GetLocationService extends JobIntentService {
	private Context ctx = this;
	/**
	 * True only when GPS is wanted (patrol info contains "gps" or an event is ongoing) and the GPS
	 * provider is enabled. It also makes the listener hold out for an accuracy of 10 or better.
	 */
	boolean gps_enabled=false;
	boolean network_enabled=false;
	/**
	 * Set by the first fix; after that, a new fix replaces lat/lng/acc only when its accuracy
	 * value is smaller.
	 */
	boolean gotfirstlocation = false;
	/**
	 * Best fix so far; saveLocation treats 0 in any of lat, lng or acc as no usable location.
	 */
	private double lat; 
	private double lng; 
	private double acc;

	private LocationManager mLocationManager;
	private LocationListener myLocationListener;

	private Intent thisIntent;

	private Handler handler;

	boolean wifienabled;
	boolean firstcheckwifi = false;

	/**
	 * Set as soon as saveLocation starts. After that the listener unregisters itself and the
	 * timeout does not save again.
	 */
	private boolean finished = false;

	/**
	 * Created only in onHandleWork and null on the other start paths, where onDoneWork skips the
	 * countDown. It is volatile because it is written on the work thread and counted down from
	 * other threads.
	 */
	private volatile CountDownLatch doneLatch;

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("GetLocationService destroyed.");
	}

	private void log(String msg) {
		F.log("GetLocationService: " + msg);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// This start path runs the task without waiting, as onHandleWork would block this thread.
		startTask(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Before API 26 the base class queues every start. From API 26 it runs only enqueued
		// work, so a plain start (a push asking for the location) runs the task here.
		if (Build.VERSION.SDK_INT < 26) return super.onStartCommand(intent, flags, startId);
		startTask(intent);
		return START_NOT_STICKY;
	}

	private void startTask(final Intent intent) {
		Thread theTask = new Thread(new Runnable() {
			@Override
			public void run()  {
				handleCommand(intent);
			}
		});
		theTask.start();
	}

	@Override
	protected void onHandleWork(final Intent intent) {
		// handleCommand runs on its own thread, and this waits until onDoneWork is reached.
		// Listener and timeout callbacks run on the main looper.
		doneLatch = new CountDownLatch(1);
		startTask(intent);
		try {
			doneLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onDoneWork() {
		log("onDoneWork()");
		try {
			if (mLocationManager != null && myLocationListener != null) {
				mLocationManager.removeUpdates(myLocationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mLocationManager = null;
        myLocationListener = null;
		if (handler != null) handler.removeCallbacksAndMessages(null);
		// Releases onHandleWork's await, letting the enqueued job finish.
		if (doneLatch != null) doneLatch.countDown();
		stopSelf();
	}

	/**
	 * Static, so all instances share it. It is reset at the start of each handleCommand and set
	 * once the server responds.
	 */
	public static boolean posted = false;

	public void handleCommand(final Intent intent) {
		log("handleCommand()");
		thisIntent = intent;
		posted = false;

		//if no permission, return
		if (!F.hasLocationPermission(ctx)) {
			log("no permission to get location, quit");
			onDoneWork();
			return;
		}

		// Bound to the main looper, so the timeout runnable runs on the same thread as the
		// listener callbacks.
		handler = new Handler(Looper.getMainLooper());

		try {
			if (!LeafUtility.isNetworkAvailable(this)) {
				log("no internet, quit");
				onDoneWork();
				return;
			}

			Settings.initVariables(this);

			if (!Settings.isLoggedIn()) {
				onDoneWork();
				return;
			}

			//check current emergency
			if (Settings.has_ongoing_event == 1) {
				// When settings still flag an ongoing event but the count is 0,
				// F.setupLocationServiceTimer is called.
				int eventCount = F.getActiveEmergencyEventCount(ctx);
				log("emergency event count=" + eventCount);
				if (eventCount == 0)
					F.setupLocationServiceTimer(ctx);
			}

			//use the map's last location if the map screen is active
			if (ViewMapActivity.instance != null && ViewMapActivity.instance.lastMapLocation != null && ViewMapActivity.instance.windowActive) {

				// Takes the map's fix instead of starting providers. lastMapLocation is cleared so
				// the same fix is not reused, and no timeout is posted on this path;
				// saveLocation's response ends the work.
				log("using ViewMapActivity's lastMapLocation");

				//set location
				lat = ViewMapActivity.instance.lastMapLocation.getLatitude();
				lng = ViewMapActivity.instance.lastMapLocation.getLongitude();
				acc = ViewMapActivity.instance.lastMapLocation.getAccuracy();

				//release
				ViewMapActivity.instance.lastMapLocation = null;

				saveLocation();

				return;
			}

			//if did not finish after 30 sec, kill
			Runnable r = new Runnable() {
				@Override
				public void run() {
					log("30 secs auto kill. posted = " + posted);
					if (!posted && !finished)
						saveLocation();
					onDoneWork();
				}
			};
			handler.postDelayed(r, 30000);

			myLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location argLocation) {

					if (argLocation == null) {
						return;
					}

					//if already finished, exit
					if (finished) {
						// Updates can still arrive after saveLocation began, so the listener
						// removes itself here.
						if (mLocationManager != null) {
							mLocationManager.removeUpdates(myLocationListener);
						}
						return;
					}

					double latitude = argLocation.getLatitude();
					double longtitude = argLocation.getLongitude();
					double accuracy = argLocation.getAccuracy();

					log("onLocationChanged() lat=" + latitude + " ; long=" + longtitude + " ; acc=" + accuracy);

					// Get the first location details
					if(!gotfirstlocation) {
						gotfirstlocation = true;

						lat = latitude;
						lng = longtitude;
						acc = accuracy;

					} else if (accuracy < acc) {
						lat = latitude;
						lng = longtitude;
						acc = accuracy;
					}

					// With GPS on, a fix is saved only once the best accuracy is 10 or less:
					// readings of 25 then 8 keep listening after the first and save on the second.
					// Without GPS, the first fix is saved.
					if (gps_enabled && acc > 10) {
						log("using gps, acc is not accurate enough");
						return;
					}

					try {
						saveLocation();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				@Override
				public void onProviderDisabled(String provider) { Log.i("OnProviderDisabled", "OnProviderDisabled"); }
				@Override
				public void onProviderEnabled(String provider) { Log.i("onProviderEnabled", "onProviderEnabled"); }
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { Log.i("onStatusChanged", "onStatusChanged"); }
			};
	
			mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			try {
				// An exception from either provider check leaves its flag false, so that provider
				// is simply not used.
				gps_enabled = ( 
						Settings.nfc_patrol_report_back_device_info.contains("gps") 
						|| Settings.has_ongoing_event == 1
					) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
			} catch (Exception e) {}
			try {
				network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
			} catch (Exception e) {}
			
			if(!gps_enabled && !network_enabled) {
				log("no location access settings enabled");
				onDoneWork();
				return;
			}

			//get the looper..
	        final Looper looper = Looper.getMainLooper();

			if (gps_enabled) {
				log("using GPS provider");
				try {
	        		// Both providers may be registered on the one listener; minTime and
	        		// minDistance of 0 ask for every update, delivered on the main looper.
	        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener, looper);
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
			if (network_enabled) {
				log("using network provider");
		        mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener, looper);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void saveLocation() {

		// Marked before anything else, so late listener updates and the timeout stop trying to
		// save.
		finished = true;

		if (posted) {
			onDoneWork();
			return;
		}

		//has location?
		if (lat == 0 || lng == 0 || acc == 0) {
			// Zero in any field counts as no fix. If patrol info is set, a nudge=1 post is still
			// sent and its response ends the work; otherwise the work ends at once.
			log("saveLocation() prob lat=" + lat + " ; lng=" + lng + " ; acc=" + acc);
			if (Settings.nfc_patrol_report_back_device_info.length() > 0) {
				API.postAsync(ctx, "user/save-location.php", "nudge=1", new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						posted = true;
						onDoneWork();
					}
				});
			} else {
				onDoneWork();
			}
			return;
		}

		log("saveLocation()");

		// Settings.lastlocation is the text "lat,lng,acc", for example 1.3,103.8,15.0. It and
		// last_location_date are updated before the post, whatever the post's outcome.
		Settings.lastlocation = lat + "," + lng + "," + acc;
		DB.saveMySettings(ctx, "lastlocation", Settings.lastlocation);

		Settings.last_location_date = System.currentTimeMillis();
		DB.saveMySettings(ctx, "last_location_date", "" + Settings.last_location_date);

		String postdata = "lat=" + lat + "&long=" + lng + "&acc=" + acc;

		// The handler calls onDoneWork without looking at the response, so the work ends once the
		// post completes either way.
		API.postAsync(ctx, "user/save-location.php", postdata, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				posted = true;
				onDoneWork();
			}
		});

	}
}
