/*
 * Sets up process-wide services when the application starts, tracks whether any activity is
 * visible, and keeps a list of open LeafActivity instances. onCreate runs the startup steps and
 * registers AppLifecycleTracker, whose started-activity count drives the foreground flag shared
 * with LeafAppSDKManager. The activity list is filled and emptied through addActivity and
 * popActivity. Each list method does nothing, or returns null, in SDK mode.
 */
package com.leaf.app.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.service.ConnectionReceiver;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;

public class LeafApplication extends Application
{
	public ArrayList<LeafActivity> activities;
	private AppLifecycleTracker appLifecycleTracker;

	public boolean acra_inited = false;

	private static LeafApplication instance;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex is installed here, before onCreate, so classes in secondary dex files can be
		// loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		LeafAppSDKManager.init(this, "internal_use", null);

		F.log("LeafApplication: initACRA()");
		F.initACRA(getApplicationContext(), true);

		NotifyManager.initDefaultNotificationChannel(this);

		// The policy is built with no detections or penalties, so VM checks are off for the
		// process.
		StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build() ;
		StrictMode.setVmPolicy(policy);

		if (this.getString(R.string.app_type).equals("community"))
		{
			// The connectivity receiver is registered at runtime because manifest-declared
			// receivers no longer get CONNECTIVITY_ACTION on recent Android versions.
			if (F.apiAtLeast(26)) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(new ConnectionReceiver(), filter);
			}

			F.runLegacyStorageMigrationIfNeeded();

			try {
				F.createRequiredFolders();

				// Temp folders are emptied at every start. A failure here is logged and startup
				// continues.
				LeafUtility.deleteAllFilesInDir(new File(F.TEMP_FOLDER_PATH));
				LeafUtility.deleteAllFilesInDir(new File(F.SEASONPASS_TEMP_FOLDER_PATH));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		try {
			appLifecycleTracker = new AppLifecycleTracker();
			registerActivityLifecycleCallbacks(appLifecycleTracker);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks
	{
		/**
		 * Counts activities that are started and not yet stopped. When one activity opens another,
		 * the new one starts before the old one stops, so the count goes 1, 2, 1 and never reaches
		 * 0. Only the 0-to-1 and 1-to-0 steps mark foreground and background.
		 */
		private int numStarted = 0;
		public boolean isAppInForeground = true;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {

		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			if (numStarted == 0) {
				// app went to foreground
				F.log("app went foreground!");
				isAppInForeground = true;

				LeafAppSDKManager.isAppInForeground = true;
			}

			numStarted++;
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			numStarted--;

			if (numStarted == 0)
			{
				// app went to background
				F.log("app went background!");
				isAppInForeground = false;
				LeafAppSDKManager.isAppInForeground = false;

				NotifyManager.updateAppIconBadgeNotificationCount(getApplicationContext());
			}
		}
	}

	/**
	 * Returns the activity added just before the latest one, or null when fewer than two are
	 * listed.
	 */
	public LeafActivity peepSecondLastActivity() {
		if (LeafAppSDKManager.getIsSdkMode()) return null;

		if (activities == null) return null;
		if (activities.size() < 2) return null;

		return activities.get(activities.size()-2);
	}

	public LeafActivity peepLastActivity() {
		if (LeafAppSDKManager.getIsSdkMode()) return null;

		if (activities == null) return null;
		if (activities.size() < 1) return null;

		return activities.get(activities.size()-1);
	}

	public void addActivity(LeafActivity activity)
	{
		if (LeafAppSDKManager.getIsSdkMode()) return;

		if (activities == null) {
			activities = new ArrayList<>();
		}

		activities.add(activity);
	}

	public void popActivity(LeafActivity activity)
	{
		if (LeafAppSDKManager.getIsSdkMode()) return;

		if (activities == null) return;

		if (activities.size() == 0) return;

		int pos = -1;
		// Compares by identity. If the same instance was added twice, the last occurrence is
		// removed.
		for (int i=0; i<activities.size(); i++) {
			if (activities.get(i) == activity) pos = i;
		}

		if (pos == -1) return;
		activities.remove(pos);
	}

	public void exitsAllActivities() {
		if (LeafAppSDKManager.getIsSdkMode()) return;

		if (activities == null) return;

		// Calls finish on each activity but leaves the list itself unchanged.
		for (int i=0; i<activities.size(); i++) {
			activities.get(i).finish();
		}
	}
}
