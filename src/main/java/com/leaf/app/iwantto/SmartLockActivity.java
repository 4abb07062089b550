/*
 * Shows the user's smart locks and opens them in one of three ways: over Bluetooth LE through
 * LibDevModel, by showing a QR code or barcode fetched from the server, or by asking the server to
 * open the door. onCreate builds the banners for Bluetooth off, missing location permission and
 * location service, and setupPage then fills the far and QR lists from mySmartlocks. onResume
 * starts a repeating DM scan; its sightings, and those passed to foundBluetoothDevice, move a lock
 * into the near list through addNearbyButton. Each in-range sighting restarts a per-lock timer in
 * inactiveTimer that moves the lock back out after ten seconds without one. Tapping a near lock
 * opens the strongest-signal device among it and its clones; openingDoor and openedDoor block a
 * second open, and a success closes the screen after two seconds.
 */
package com.leaf.app.iwantto;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.intelligoo.sdk.LibDevModel;
import com.intelligoo.sdk.LibInterface.ManagerCallback;
import com.intelligoo.sdk.ScanCallback;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.obj.SmartLockDevice;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The static instance lets the static logger and the log report runnable reach the live activity.
 * It is set in onCreate and cleared in onPause once the activity is finishing.
 */
public class SmartLockActivity<mPermissionList> extends LeafActivity {
	/**
	 * Request code sent with the enable-Bluetooth intent in promptBluetoothIfNeeded.
	 */
	private final int REQUEST_ENABLE_BT = 1125;
	/**
	 * Reread from the default adapter in promptBluetoothIfNeeded and refreshBluetoothUI. The scan
	 * tick and adminOption read it to decide whether Bluetooth is on, and it stays null until one
	 * of those two methods runs.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * delayedGuideRunnable is created at most once per activity, on the first scan tick.
	 * dmScanDoorTimer is the repeating scan tick, built lazily by startDMScan and then reused.
	 */
	private Runnable delayedGuideRunnable, dmScanDoorTimer;
	private LinearLayout mainContent, farContent, nearContent, qrContent;
	private TextView bluetoothOffTextView, noPermissionTextView, delayedGuideTextView, oppoLocationServiceTextView;
	/**
	 * Loaded from settings in onCreate and replaced as a whole by doneSyncSmartLocks. Callbacks
	 * that hold an older SmartLockDevice therefore look the lock up again by id before changing
	 * it.
	 */
	private ArrayList<SmartLockDevice> mySmartlocks;
	/**
	 * Epoch seconds of the last sync request; onResume syncs again only when more than 180 seconds
	 * have passed since then.
	 */
	private long lastRefreshSmartLockApi = 0;
	/**
	 * removeFromNearbyMilliSecs is how long a lock stays in the near list after its last in-range
	 * sighting. current_popup_for_id_smart_lock holds the door_id of the lock whose code dialog is
	 * open, or 0 when none is.
	 */
	private int removeFromNearbyMilliSecs = 10000, current_popup_for_id_smart_lock = 0;
	private Dialog getQrcodeDialog;
	/**
	 * initiallyRequiresBluetooth records whether any Bluetooth lock existed at create time, so
	 * doneSyncSmartLocks can restart the screen when one appears. openingDoor blocks taps while a
	 * Bluetooth open is in flight, openedDoor blocks every open after a success, and toastedFail
	 * limits each attempt to one failure toast.
	 */
	private boolean initiallyRequiresBluetooth = false, dmIsScanning, openingDoor, toastedFail;
	public boolean openedDoor;

	public static SmartLockActivity instance;
	// debug log report
	private static String collectedLogs = "";
	/**
	 * Every 10 seconds while debug reporting is on, this sends the collected log lines to the
	 * server and clears the buffer. It then reschedules itself through the live instance, so the
	 * chain stops once instance is null.
	 */
	private static Runnable logReportRunnable = new Runnable() {
		@Override
		public void run() {
			if (instance != null && collectedLogs != null && collectedLogs.length() > 0) {
				F.log("logReportRunnable fired.");
				// The buffer is copied and emptied before the post, so lines logged while the
				// request runs go into the next batch and are not sent twice.
				final String finalLogs = collectedLogs;
				collectedLogs = "";
				API.postAsync(SmartLockActivity.instance, "resident/smart-card-debug.php", "log=" + F.urlEncode(finalLogs), new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {

					}
				});
			}
			if (instance != null) {
				instance.startDebugLogReport();
			}
		}
	};

	/**
	 * A DM scan lasts dmScanIntervalSecs: with 3 that is a 3000 ms scan with a 3500 ms timeout.
	 * The next scan starts dmRestIntervalSecs, here 1 second, after the previous one ends.
	 */
	private int dmScanIntervalSecs = 3, dmRestIntervalSecs = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the static log and report code can reach this activity from
		// the very start.
		instance = this;

		super.onCreate(savedInstanceState);
		// Asks for the Bluetooth runtime permissions on API 31 and up, and both location
		// permissions below that, before the layout is set.
		initPermission();
		log("onCreate()");

		setContentView(R.layout.layout_smartlock);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.smart_lock));

		mainContent = ((LinearLayout) findViewById(R.id.mainContent));
		nearContent = ((LinearLayout) findViewById(R.id.nearContent));
		farContent = ((LinearLayout) findViewById(R.id.farContent));
		qrContent = ((LinearLayout) findViewById(R.id.qrContent));
		inactiveTimer = new LinkedHashMap<Integer, Runnable>();

		// requiresBluetooth and hasQRCodeDoors both read this list, and every banner decision
		// below depends on them, so it must be loaded before any banner is built.
		mySmartlocks = SmartLockDevice.fromSettings(ctx);
		bluetoothOffTextView = __addCenterTextView(null, R.string.bluetooth_is_off, "btoff", true);
		bluetoothOffTextView.setBackgroundColor(getResources().getColor(R.color.leaforange));
		bluetoothOffTextView.setTextColor(Color.BLACK);
		bluetoothOffTextView.setTypeface(null, Typeface.BOLD);
		bluetoothOffTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				promptBluetoothIfNeeded();

			}
		});

		// hide bluetooth off textview if smart lock is not ready on this device
		if (!F.isSmartLockReady(ctx)) {
			bluetoothOffTextView.setVisibility(View.GONE);
		}
		// Oppo devices need Location Service enabled to detect smart locks
		if (F.getDeviceModelAndVersion().toLowerCase().contains("oppo")) {
			// On devices whose model string contains the checked vendor name, a location service
			// banner is built that opens location settings when tapped. The receiver registered
			// here refreshes that banner when providers change, and onDestroy unregisters it only
			// in this case.
			oppoLocationServiceTextView = __addCenterTextView(null, "Oppo devices must enable Location Service in order to detect smart locks", "locationserviceoff", true);
			oppoLocationServiceTextView.setBackgroundColor(getResources().getColor(R.color.red));
			oppoLocationServiceTextView.setTextColor(Color.WHITE);
			oppoLocationServiceTextView.setTypeface(null, Typeface.BOLD);
			oppoLocationServiceTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			registerReceiver(locationServiceBroadcastReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
		} else {
			// Non Oppo Phones
			F.log("smlock choose");
			// On other devices only Bluetooth locks get the delayed help banner. The scan tick
			// adds it six seconds after scanning begins, and addNearbyButton removes it as soon as
			// any lock is seen.
			if (requiresBluetooth()) {
				F.log("smlock yes bluetooth");
				delayedGuideTextView = __addCenterTextView(null, R.string.smart_lock_bluetooth_delayed_help_message);
				delayedGuideTextView.setBackgroundColor(Color.LTGRAY);
				delayedGuideTextView.setTextColor(Color.BLACK);
				delayedGuideTextView.setTypeface(null, Typeface.BOLD);
				F.log("smlock yes bluetooth 1");
				delayedGuideTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UI.showPrompt(ctx, R.string.smart_lock_bluetooth_delayed_help_message, R.string.smart_lock_bluetooth_delayed_help_message_content, R.string.ok, R.string.goto_settings, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
					}
				});
			}
		}

		// permission not granted textview (android 6 above only)
		F.log("smlock location permission");
		// The permission banner is built on every device, but refreshPermissionUI places it in
		// mainContent only while the location permission is missing.
		noPermissionTextView = __addCenterTextView(null, R.string.location_permission_required_smartlock, "perm", true);
		noPermissionTextView.setBackgroundColor(Color.RED);
		noPermissionTextView.setTextColor(Color.WHITE);
		noPermissionTextView.setTypeface(null, Typeface.BOLD);
		noPermissionTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				__requestPermission(getBluetoothRequiredLocationPermissionString(), new Runnable() {
					@Override
					public void run() {
						refreshPermissionUI();
					}
				}, 0, true);
			}
		});
		F.log("smlock location permission ready");

		if (!F.isSmartLockReady(ctx)) {
			noPermissionTextView.setVisibility(View.GONE);
		}

		// Bluetooth smartlock - sdk version below 18 detected
		if (requiresBluetooth() && !F.isSmartLockReady(ctx)) {
			// When Bluetooth locks exist but smart lock support is not ready, an explanatory
			// message takes the place of the Bluetooth UI.
			TextView oldDeviceTextView = __addCenterTextView(mainContent, getString(R.string.bluetooth_le_requires_api_18), "api18", true);
			oldDeviceTextView.setTextSize(18f);
			oldDeviceTextView.setTextColor(Color.BLACK);
			int padding = LeafUI.convertDpToPx(ctx, 25);
			oldDeviceTextView.setPadding(padding, padding, padding, padding);
			// if only has bluetooth smart lock but below 18, then stop here.
			if (!hasQRCodeDoors()) {
				// Returning here skips the side menu, the sync, the debug report and the delayed
				// page setup. A device with only Bluetooth locks and no support therefore shows
				// nothing but the message.
				return;
			}
		}
		F.log("smlock refresh bluetooth");
		// Places or removes the Bluetooth-off banner without a toast, because this is the first
		// check and not a state change.
		refreshBluetoothUI(false);
		F.log("smlock refresh bluetooth 1");
		// region android 6 above changes
		if (requiresBluetooth()) {
			if (F.api23above()) {
				F.log("smlock refresh permission");
				refreshPermissionUI();
				F.log("smlock refresh permission1");
				// If the permission is missing, the Bluetooth prompt waits until the permission is
				// granted; otherwise the prompt runs at once. Below API 23 no runtime check is
				// made at all.
				if (ContextCompat.checkSelfPermission(ctx, getBluetoothRequiredLocationPermissionString()) != PackageManager.PERMISSION_GRANTED) {
					F.log("smlock no Grant");
					__requestPermission(getBluetoothRequiredLocationPermissionString(), new Runnable() {
						@Override
						public void run() {   // this will only run if permission granted
							F.log("smlock prompt bluetooth");
							refreshPermissionUI();
							promptBluetoothIfNeeded();
							F.log("smlock prompt bluetooth 1");

						}
					}, 0, true);
				} else {
					F.log("smlock prompt Grant");
					promptBluetoothIfNeeded();
				}
			} else {
				promptBluetoothIfNeeded();
			}
		}
		// endregion

		// help
		__setupTopTextButton(3, getString(R.string.help), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bit 0 marks usable Bluetooth locks and bit 1 marks QR locks. Bluetooth ready
				// plus a QR lock gives 3, and having neither gives 0; both show the combined text.
				// A flag of 1 or 2 picks the text for that single method.
				int flag = 0;

				if (requiresBluetooth() && F.isSmartLockReady(ctx)) {
					flag |= 1 << 0;
				}
				if (hasQRCodeDoors()) {
					flag |= 1 << 1;
				}

				if (flag == 3 || flag == 0) {
					LeafUI.showMessageBox(ctx, R.string.smart_lock, R.string.smart_lock_bluetooth_and_qrcode_desc, null);
				} else if (flag == 1) {
					LeafUI.showMessageBox(ctx, R.string.smart_lock, R.string.smart_lock_bluetooth_only_desc, null);
				} else if (flag == 2) {
					LeafUI.showMessageBox(ctx, R.string.smart_lock, R.string.smart_lock_qrcode_only_desc, null);
				}
			}
		});

		// "..." button to open extras
		__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightmenu.toggle();
			}
		});
		// The shortcut item is added only outside SDK mode. In SDK mode the menu stays empty and
		// updateMenu is never called.
		rightmenu = new RightSideMenu(1, ctx);
		if (!LeafAppSDKManager.getIsSdkMode()) {
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					LeafUtility.createShortcut(ctx, getIntent(), getString(R.string.smart_lock), R.drawable.w8_smartlock);
					rightmenu.hide();
				}
			}));
			rightmenu.updateMenu();
		}

		// Taken after the stored list is loaded. doneSyncSmartLocks compares against it and
		// restarts the screen when a sync brings the first Bluetooth lock.
		initiallyRequiresBluetooth = requiresBluetooth();

		// Stamping the time before syncing keeps an early onResume from starting a second sync
		// within three minutes.
		lastRefreshSmartLockApi = LeafUtility.getEpochSeconds();
		API.syncSmartLocks(ctx, null);

		startDebugLogReport();

		// delay start SetupPage
		__delaySetupPage();
	}

	/**
	 * Returns the location permission that refreshPermissionUI checks and the banner requests:
	 * fine location from API 29 on, coarse location below.
	 */
	private String getBluetoothRequiredLocationPermissionString() {
		if (F.apiAtLeast(29)) {
			F.log("smlock getBluetoothRequiredLocationPermissionString1");
			return android.Manifest.permission.ACCESS_FINE_LOCATION;
		} else {
			F.log("smlock getBluetoothRequiredLocationPermissionString2");
			return android.Manifest.permission.ACCESS_COARSE_LOCATION;
		}
	}


	/**
	 * Schedules a single logReportRunnable tick 10 seconds out when the debug setting is 1. The
	 * runnable calls this again after each tick, which makes the report repeat.
	 */
	private void startDebugLogReport() {
		if (Settings.smart_lock_debug == 1) {
			handler.postDelayed(logReportRunnable, 10000); // 10 seconds
		}
	}

	/**
	 * Always writes to the app log. A timestamped line is appended to the report buffer only while
	 * an instance exists and its window is active, so lines logged in the background are not
	 * reported.
	 */
	public static void log(String smartlock) {
		F.log("Smart Lock: " + smartlock);
		if (instance != null && instance.windowActive) {
			collectedLogs += F.dateformatter_sqltime.format(new Date()) + ":" + smartlock + "\n";
		}
	}

	/**
	 * True when at least one lock uses the bluetooth mechanism, and false for a null or empty
	 * list. Most banners, scanning and permission checks return early when this is false.
	 */
	private boolean requiresBluetooth() {
		if (mySmartlocks == null || mySmartlocks.size() == 0) {
			return false;
		} else {
			for (int i = 0; i < mySmartlocks.size(); i++) {
				if (mySmartlocks.get(i).door_mechanism.equals("bluetooth")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when at least one lock uses the qrcode mechanism. The help text uses it, and so does
	 * onCreate to keep the screen going on devices without smart lock support.
	 */
	private boolean hasQRCodeDoors() {
		if (mySmartlocks == null || mySmartlocks.size() == 0) {
			return false;
		} else {
			for (int i = 0; i < mySmartlocks.size(); i++) {
				if (mySmartlocks.get(i).door_mechanism.equals("qrcode")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does nothing without Bluetooth locks. Otherwise it launches the system enable request when
	 * there is no adapter or the adapter is off. The banner is then refreshed either way, so it
	 * shows the state from before the user answers.
	 */
	private void promptBluetoothIfNeeded() {
		if (!requiresBluetooth()) {
			return;
		}
		log("promptBluetoothIfNeeded()");
		F.log("smlock promptBluetoothIfNeeded()");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) { // if bluetooth OFF, prompt user
			F.log("smlock on Bluetooth Im IN!");
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			F.log("smlock on Bluetooth Im OUT!");

		}
		refreshBluetoothUI(false);
	}

	/**
	 * Reloads mySmartlocks from settings and decides how much UI to rebuild. If Bluetooth locks
	 * appear where there were none when the screen opened, the activity restarts itself so the
	 * Bluetooth setup in onCreate runs. Otherwise the far and QR lists are rebuilt only when the
	 * list changed or there was no previous list.
	 */
	public void doneSyncSmartLocks() {
		ArrayList<SmartLockDevice> oldSmartlocks = null;
		if (mySmartlocks == null) {
			oldSmartlocks = null;
		} else {
			// A shallow copy of the old list is kept so the comparison can still see the previous
			// entries after the field is replaced.
			oldSmartlocks = new ArrayList<SmartLockDevice>(mySmartlocks);
		}
		mySmartlocks = SmartLockDevice.fromSettings(ctx);
		log("doneSyncSmartLocks()");
		if (!initiallyRequiresBluetooth && requiresBluetooth()) {
			Intent intent = getIntent();
			finish();
			startActivity(intent);    // if smart lock added bluetooth after entering this activity, restart the activity again
		} else {
			if (oldSmartlocks == null || isSmartLockArrayChanged(oldSmartlocks, mySmartlocks)) {
				F.log("Smart lock array changed");
				// then follow from top if have change to smart locks
				refreshFarUI();
			} else {
				F.log("Smart lock array unchanged");
			}
		}
	}

	/**
	 * A difference in size counts as a change. Otherwise the selected fields of each lock are
	 * concatenated in list order and the two strings are compared, so the same locks in a
	 * different order also count as a change.
	 */
	private boolean isSmartLockArrayChanged(ArrayList<SmartLockDevice> oldArray, ArrayList<SmartLockDevice> newArray) {
		if (oldArray.size() != newArray.size()) {
			return true;
		}
		String oldConcat = "", newConcat = "";
		for (SmartLockDevice ds : oldArray) {
			oldConcat += ds.card_number +
					ds.door_bluetooth_name +
					ds.door_mac +
					ds.door_mechanism +
					ds.door_name +
					ds.door_sn +
					ds.ekey +
					ds.can_manage +
					ds.clone_id_smart_lock +
					ds.door_id +
					ds.qrcode_get_online +
					ds.door_type +
					ds.door_version +
					ds.open_door_online
			;
		}
		for (SmartLockDevice ds : newArray) {
			newConcat += ds.card_number +
					ds.door_bluetooth_name +
					ds.door_mac +
					ds.door_mechanism +
					ds.door_name +
					ds.door_sn +
					ds.ekey +
					ds.can_manage +
					ds.clone_id_smart_lock +
					ds.door_id +
					ds.qrcode_get_online +
					ds.door_type +
					ds.door_version +
					ds.open_door_online
			;
		}
		return !oldConcat.equals(newConcat);
	}

	/**
	 * Puts the permission banner at the top of mainContent when the required location permission
	 * is missing, and removes it otherwise. Removing before addView keeps the banner from being
	 * added twice, because adding a view that already has a parent throws.
	 */
	private void refreshPermissionUI() {
		if (!requiresBluetooth()) {
			return;
		}
		if (!F.api23above()) {
			return;
		}
		if (ContextCompat.checkSelfPermission(ctx, getBluetoothRequiredLocationPermissionString()) != PackageManager.PERMISSION_GRANTED) { // if no permission, prompt user
			mainContent.removeView(noPermissionTextView);
			mainContent.addView(noPermissionTextView, 0);
		}
		else {
			mainContent.removeView(noPermissionTextView);
		}
	}

	/**
	 * While a code dialog is open, a screenshot closes the dialog and reports the lock id to the
	 * server with screenshot_detected=1.
	 */
	@Override
	protected void onScreenshotDetected() {
		log("onScreenshotDetected()");
		if (getQrcodeDialog != null) {
			getQrcodeDialog.dismiss();
			getQrcodeDialog = null;
		}

		String qs = "screenshot_detected=1&id_smart_lock=" + current_popup_for_id_smart_lock;
		API.postAsync(ctx, "resident/smart-card.php", qs, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {

			}
		});
	}

	@Override
	protected void setupPage() {
		refreshFarUI();
	}

	/**
	 * Filled once by initPermission; what it holds depends only on the API level.
	 */
	private List<String> mPermissionList = new ArrayList<>();

	/**
	 * Both branches add permissions, so the list is never empty and a permission request is always
	 * made on create.
	 */
	private void initPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
			mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
			mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
		} else {
			mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// Request permission if necessary
		if (mPermissionList.size() > 0) {  // request
			ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
		}
	}


	/**
	 * Refreshes the location service banner whenever location providers change. It is registered
	 * only when that banner exists.
	 */
	private BroadcastReceiver locationServiceBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.matches("android.location.PROVIDERS_CHANGED")) {
				refreshOppoLocationServiceTextView();
			}
		}
	};
	/**
	 * Starts the repeating scan loop unless there are no Bluetooth locks or the activity is
	 * finishing. The tick is built once and then reused. If a scan is already running, nothing is
	 * scheduled, because that scan's result or its timeout will schedule the next tick.
	 */
	private void startDMScan() {
		if (!requiresBluetooth()) {
			return;
		}
		if (finished) {
			return;
		}

		if (dmScanDoorTimer == null) {
			dmScanDoorTimer = new Runnable() {
				@Override
				public void run() {
					if (ctx == null || finished) {
						return;
					}

					// When Bluetooth is off the tick ends without rescheduling. The loop then
					// stays stopped until bluetoothStateChange or onResume calls startDMScan
					// again.
					if (!(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) { // skip if bluetooth not enabled
						return;
					}

					// show guide after waited for 6 seconds
					if (delayedGuideRunnable == null && delayedGuideTextView != null) {
						// Created at most once, because the field stays set afterward.
						// addNearbyButton cancels it if a lock is seen before it fires.
						delayedGuideRunnable = new Runnable() {
							@Override
							public void run() {
								mainContent.addView(delayedGuideTextView, 0);
							}
						};
						handler.postDelayed(delayedGuideRunnable, 6000);
					}

					log("DM scanSmartDoorTimer fired");
					// Set before the scan starts, so startDMScan will not schedule a second tick
					// while this one is running.
					dmIsScanning = true;
					try {
						if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) { // if no permission, prompt user
							ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.BLUETOOTH}, 1);
						}

						// dm lib scanning
						LibDevModel.scanDevice(ctx, true, dmScanIntervalSecs * 1000, new ScanCallback() {
							@Override
							public void onScanResult(ArrayList<String> devSns, ArrayList<Integer> rssis) {
								if (ctx == null || finished) {
									return;
								}
								log("DM onScanResult()");
								// Clearing the flag here and removing scanTimeoutRun means only
								// one of the two paths schedules the next tick. The next tick is
								// scheduled only while the window is active, so a paused screen
								// stops scanning.
								dmIsScanning = false;
								handler.removeCallbacks(scanTimeoutRun);
								if (windowActive) {
									log("DM arrange next run");
									handler.removeCallbacks(dmScanDoorTimer);
									handler.postDelayed(dmScanDoorTimer, dmRestIntervalSecs * 1000);
								}
							}

							@Override
							public void onScanResultAtOnce(String devSn, int rssi) {
								if (ctx == null || finished) {
									return;
								}
								log("DM onScanResultAtOnce() devSn=" + devSn + " rssi=" + rssi);
								// Matches the reported serial number exactly against each lock's
								// door_sn. Clones are not checked on this path.
								if (mySmartlocks.size() > 0) {
									for (SmartLockDevice lock : mySmartlocks) {
										if (lock.door_sn.equals(devSn)) {
											addNearbyButton(lock, rssi);
										}
									}
								}
							}
						});
						// With a 3 second interval this fires 3500 ms after the scan starts, which
						// covers scans that never deliver onScanResult.
						handler.postDelayed(scanTimeoutRun, (long) ((dmScanIntervalSecs + 0.5) * 1000)); // after each scan, give it another 0.5 seconds timeout
					} catch (Exception e) {
						e.printStackTrace();
						dmIsScanning = false;
					}
				}
			};
		}

		if (dmIsScanning) {
			return;
		}

		handler.removeCallbacks(dmScanDoorTimer);
		handler.postDelayed(dmScanDoorTimer, 1000); // first scan delay 1 second after startDMScan()

	}

	/**
	 * Only cancels a pending tick; a scan that has already started still reports its results.
	 */
	private void stopDMScan() {
		log("DM stopDMScan()");
		if (dmScanDoorTimer != null) {
			handler.removeCallbacks(dmScanDoorTimer);
		}
	}

	/**
	 * Restarts the loop when a scan ends without its final callback. If onScanResult has already
	 * cleared the flag, this does nothing.
	 */
	private Runnable scanTimeoutRun = new Runnable() {
		@Override
		public void run() {
			log("DM scanTimeoutRun fired. isScanning=" + dmIsScanning);
			if (dmIsScanning) {
				dmIsScanning = false;
				if (windowActive) {
					log("DM arrange next run");
					handler.removeCallbacks(dmScanDoorTimer);
					handler.postDelayed(dmScanDoorTimer, dmRestIntervalSecs * 1000);
				}
			}
		}
	};

	/**
	 * Delegates with the device name and hardware address.
	 */
	public void foundBluetoothDevice(BluetoothDevice device, int rssi) {
		foundBluetoothDevice(device.getName(), device.getAddress(), rssi);
	}

	/**
	 * Public entry for scan results given by address and name. It is ignored once the activity is
	 * finishing or a door has been opened.
	 */
	public void foundBluetoothDevice(String devicename, String address, int rssi) {
		if (finished) {
			return;
		}
		if (openedDoor) {
			return;
		}
		log("foundBluetoothDevice() devicename=" + devicename + " ; address=" + address + " ; rssi=" + rssi);
		try {
			// A null name becomes empty so the case-insensitive comparisons below cannot fail.
			// Empty stored names are skipped, so they never match it.
			if (devicename == null) {
				devicename = "";
			}
			// check door_mac OR door_bluetooth_name
			if (mySmartlocks.size() > 0) {
				for (final SmartLockDevice lock : mySmartlocks) {
					boolean foundLock = false;
					// A lock matches by MAC address or by either Bluetooth name, all compared
					// ignoring case. A match records the signal strength on the lock itself.
					if (lock.door_mac.toLowerCase().equals(address.toLowerCase()) || (lock.door_bluetooth_name.length() > 0 && lock.door_bluetooth_name.toLowerCase().equals(devicename.toLowerCase())) || (lock.door_bluetooth_name2.length() > 0 && lock.door_bluetooth_name2.toLowerCase().equals(devicename.toLowerCase()))) {
						lock.current_rssi = rssi;
						log("found smart lock. devicename=" + devicename + " ; address=" + address);
						foundLock = true;
					}
					// Clones are searched only when the main device did not match, and only the
					// first matching clone gets the reading.
					if (!foundLock && lock.clones.size() > 0) {
						for (int i = 0; i < lock.clones.size(); i++) {
							SmartLockDevice sub = lock.clones.get(i);
							if (sub.door_mac.toLowerCase().equals(address.toLowerCase()) || (sub.door_bluetooth_name.length() > 0 && sub.door_bluetooth_name.toLowerCase().equals(devicename.toLowerCase())) || (sub.door_bluetooth_name2.length() > 0 && sub.door_bluetooth_name2.toLowerCase().equals(devicename.toLowerCase()))) {
								foundLock = true;
								log("found smart lock in clone. devicename=" + devicename + " ; address=" + address);
								lock.clones.get(i).current_rssi = rssi;
								break;
							}
						}
					}
					if (foundLock) {
						// The near-list update changes views, so it is posted to the UI thread.
						ctx.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addNearbyButton(lock, rssi);
							}
						});
					} else {
						log("this smart lock not found. devicename=" + devicename + " ; address=" + address);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Admin users see extra details: signal strength, clone count and card number.
	 */
	private boolean showMoreInfo() {
		return F.isAdmin();
	}

	/**
	 * Rebuilds the far and QR lists from scratch. QR and internet locks go into qrContent. Every
	 * other mechanism goes into farContent under a single not-in-range header, and is skipped
	 * entirely when smart lock support is not ready. Each row is tagged with door_id so other
	 * methods can find it, and an empty lock list shows the none-at-the-moment text instead.
	 */
	private void refreshFarUI() {
		log("refreshFarUI()");
		farContent.removeAllViews();
		qrContent.removeAllViews();
		if (mySmartlocks.size() > 0) {
			boolean added = false;
			for (int i = 0; i < mySmartlocks.size(); i++) {
				final SmartLockDevice smartLock = mySmartlocks.get(i);
				LinearLayout layout;
				if (smartLock.door_mechanism.equals("qrcode") || smartLock.door_mechanism.equals("internet")) {
					layout = qrContent;
				} else {
					layout = farContent;
				}
				final TextAndThumbnailView view = new TextAndThumbnailView(ctx, layout);
				// For an admin, a lock with two clones is labelled with its name followed by "
				// +2".
				view.setCenterText(smartLock.door_name + ((showMoreInfo() && smartLock.clones.size() > 0) ? (" +" + smartLock.clones.size()) : ""));
				view.setTag(smartLock.door_id);
				if (smartLock.door_mechanism.equals("qrcode")) {
					view.getLeftImageView().setupResourcePhoto(R.drawable.qrcode);
					view.setClickable(true);
					// Only locks whose qrcode_get_online is 1 react to taps.
					if (smartLock.qrcode_get_online == 1) {
						setQRCodeOnClick(view);
					}

					// The options button is set up but hidden. addNearbyButton shows it while this
					// lock is seen in range, and the removal timer hides it again.
					if (smartLock.can_manage) {
						view.getRightImageView().setImageResource(R.drawable.extra_button);
						int padding = UI.convertDpToPx(ctx, 13);
						view.getRightImageView().setPadding(padding, padding, padding, padding);
						view.getRightImageView().setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								adminOption(smartLock);
							}
						});
						view.getRightImageView().setVisibility(View.GONE);
					}
				} else if (smartLock.door_mechanism.equals("internet")) {
					view.getLeftImageView().setupResourcePhoto(R.drawable.icon_unlock_black);
					view.setClickable(true);
					if (smartLock.open_door_online == 1) {
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								openDoorOnline(smartLock);
							}
						});
					}
				} else {
					// Without smart lock support a Bluetooth row is neither shown nor counted. The
					// header is therefore added only when at least one such row is added.
					if (!F.isSmartLockReady(ctx)) {
						continue;
					}
					if (!added) {
						__addDarkGrayTitleTextView(farContent, R.string.not_in_range);
						added = true;
					}
					view.viewHolder.centertext.setTextColor(Color.GRAY);
					view.setClickable(false);
					view.getLeftImageView().setupResourcePhoto(R.drawable.icon_smartlock);
					// if already inside near content, hide
					if (nearContent.findViewWithTag(smartLock.door_id) != null) {
						// Keeps a lock from appearing in both lists when the list is rebuilt while
						// that lock is nearby.
						view.toView().setVisibility(View.GONE);
					}
				}
				layout.addView(view.toView());
			}
		} else {
			__addNoneAtTheMomentTextView(farContent);
		}


	}

	/**
	 * Sets the tap handler that fetches and shows a lock's code. The lock is looked up by the
	 * row's tag at tap time, so a reloaded list is used. A cool-down blocks repeat taps: with
	 * cool_down_secs 30 and a last use 10 seconds ago, the tap only shows a toast. Otherwise the
	 * time of this tap is saved as the last use before the dialog opens.
	 */
	private void setQRCodeOnClick(TextAndThumbnailView view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view1) {
				if (view1.getTag() == null) {
					return;
				}
				String idstr = view1.getTag().toString();
				final SmartLockDevice smartLock = getSmartLockDeviceById(idstr);
				if (smartLock == null) {
					return;
				}
				if (smartLock.cool_down_secs > 0) {
					long lastUseEpochSecs = SmartLockDevice.getLastUseEpochSecond(ctx, smartLock);
					if (F.getEpochSeconds() - lastUseEpochSecs < smartLock.cool_down_secs) {
						log("qrcode: cool_down_secs = " + smartLock.cool_down_secs + " ; still cooling down...");
						F.toastLong(ctx, getString(R.string.unavailable_at_the_moment_try_again_later));
						return;
					}
					else {
						SmartLockDevice.saveLastUseEpochSecond(ctx, smartLock, F.getEpochSeconds());
					}
				}

				// Only one code dialog exists at a time; a previous one is dismissed before the
				// field is replaced.
				if (getQrcodeDialog != null) {
					getQrcodeDialog.dismiss();
				}

				current_popup_for_id_smart_lock = smartLock.door_id;

				getQrcodeDialog = new Dialog(ctx);
				// For non-admin users the dialog window is marked secure, which keeps the system
				// from capturing it in screenshots and in the recents view.
				if (!F.isAdmin()) {
					getQrcodeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
				}
				getQrcodeDialog.setCanceledOnTouchOutside(false);
				getQrcodeDialog.setCancelable(true);
				getQrcodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				getQrcodeDialog.setContentView(R.layout.dialog_smartlock_qrcode);

				String title = smartLock.door_name;
				if (showMoreInfo()) {
					title += "\n" + smartLock.card_number;
				}

				((TextView) getQrcodeDialog.findViewById(R.id.titleTV)).setText(title);

				final ProgressBar loadingProgressBar = (ProgressBar) getQrcodeDialog.findViewById(R.id.loadingProgressBar);
				final TextView descTV = (TextView) getQrcodeDialog.findViewById(R.id.descTV);
				final TextView usageLimitTv = (TextView) getQrcodeDialog.findViewById(R.id.usageLimitTv);
				final MyImageView qrcodeImage = (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage);
				final RelativeLayout qrcodeXFormationRL = (RelativeLayout) getQrcodeDialog.findViewById(R.id.qrcodeXFormationRL);

				int maxDialogWidth = 360;
				// The X-formation area is 360 dp wide, but never wider than the screen.
				qrcodeXFormationRL.getLayoutParams().width = Math.min(UI.convertDpToPx(ctx, maxDialogWidth), UI.getScreenWidth(ctx));

				getQrcodeDialog.findViewById(R.id.closebtn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getQrcodeDialog != null) {
							getQrcodeDialog.dismiss();
						}
					}
				});

				String qs = "get_qrcode=1&id_smart_lock=" + smartLock.door_id;
				API.postAsync(ctx, "resident/smart-card.php", qs, new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse response) {
						// A response that arrives after the activity has finished or the dialog
						// has been closed is dropped. A closed dialog stays in the field, but it
						// reports not showing.
						if (ctx == null || ctx.finished || getQrcodeDialog == null || !getQrcodeDialog.isShowing()) {
							return;
						}
						loadingProgressBar.setVisibility(View.GONE);

						if (response.ok()) {
							try {
								// Screenshot detection starts only once a code is actually
								// returned, and the dismiss listener stops it.
								startScreenshotDetector();

								// 1 = Show Barcode
								boolean showBarcode = (response.obj.optInt("show_barcode", 0) == 1);
								// resize_percentage scales every code size and defaults to 1.0.
								double resizePercentage = response.obj.optDouble("resize_percentage", 1.0);

								// 1 = Show X Formation QRCode
								boolean XFormation = response.obj.optInt("qrcode_x_formation") == 1;

								String qrcode_content = response.obj.getString("qrcode_content");

								// The letter sent by the server picks the error correction level.
								// A missing or unrecognised letter leaves L.
								ErrorCorrectionLevel qrcodeErrorCorrection = ErrorCorrectionLevel.L;
								String errorCorrection = response.obj.optString("qrcode_error_correction", "L");
								if (errorCorrection.equals("Q")) {
									qrcodeErrorCorrection = ErrorCorrectionLevel.Q;
								} else if (errorCorrection.equals("M")) {
									qrcodeErrorCorrection = ErrorCorrectionLevel.M;
								} else if (errorCorrection.equals("H")) {
									qrcodeErrorCorrection = ErrorCorrectionLevel.H;
								} else if (errorCorrection.equals("L")) {
									qrcodeErrorCorrection = ErrorCorrectionLevel.L;
								}
								if (qrcode_content.length() > 0) {
									// The X formation shows the same content five times: one main
									// code and four corner codes. At resize 1.0 these are 250 dp
									// and 130 dp each; at 0.8 they become 200 dp and 104 dp. Sizes
									// are truncated to whole dp before conversion to pixels.
									if (XFormation){
										qrcodeImage.setVisibility(View.GONE);
										qrcodeXFormationRL.setVisibility(View.VISIBLE);

										// show content on all positions
										int maxXQRCodeWidth = (int) (250 * resizePercentage);
										int maxXQRCodeWidth_TopLeft = (int) (130 * resizePercentage);
										int maxXQRCodeWidth_TopRight = (int) (130 * resizePercentage);
										int maxXQRCodeWidth_BottomLeft = (int) (130 * resizePercentage);
										int maxXQRCodeWidth_BottomRight = (int) (130 * resizePercentage);

										// show main QRCode
										maxXQRCodeWidth = UI.convertDpToPx(ctx, maxXQRCodeWidth);
										MyImageView mainQR = (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage_XFormation_Main);
										UI.generateQRCode(ctx, qrcode_content, mainQR, maxXQRCodeWidth, qrcodeErrorCorrection);

										// show the others
										maxXQRCodeWidth_TopLeft = UI.convertDpToPx(ctx, maxXQRCodeWidth_TopLeft);
										UI.generateQRCode(ctx, qrcode_content, (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage_XFormation_TopLeft), maxXQRCodeWidth_TopLeft, qrcodeErrorCorrection);
										maxXQRCodeWidth_TopRight = UI.convertDpToPx(ctx, maxXQRCodeWidth_TopRight);
										UI.generateQRCode(ctx, qrcode_content, (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage_XFormation_TopRight), maxXQRCodeWidth_TopRight, qrcodeErrorCorrection);
										maxXQRCodeWidth_BottomLeft = UI.convertDpToPx(ctx, maxXQRCodeWidth_BottomLeft);
										UI.generateQRCode(ctx, qrcode_content, (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage_XFormation_BottomLeft), maxXQRCodeWidth_BottomLeft, qrcodeErrorCorrection);
										maxXQRCodeWidth_BottomRight = UI.convertDpToPx(ctx, maxXQRCodeWidth_BottomRight);
										UI.generateQRCode(ctx, qrcode_content, (MyImageView) getQrcodeDialog.findViewById(R.id.qrcodeImage_XFormation_BottomRight), maxXQRCodeWidth_BottomRight, qrcodeErrorCorrection);
										final MyScrollView SV = (MyScrollView) getQrcodeDialog.findViewById(R.id.SV);
										SV.scrollToBottom();
									} else
									{
										// Without the X formation, either a Code 128 barcode or a
										// single QR code of 300 dp times the resize factor is
										// drawn into the plain image view.
										if (showBarcode) {
											UI.generateBarcodeCode128(ctx, qrcode_content, qrcodeImage);
										} else {
											int maxQRCodeWidth = (int) (300.0 * resizePercentage);
											maxQRCodeWidth = UI.convertDpToPx(ctx, maxQRCodeWidth);
											UI.generateQRCode(ctx, qrcode_content, qrcodeImage, maxQRCodeWidth, qrcodeErrorCorrection);
										}
										qrcodeXFormationRL.setVisibility(View.GONE);
									}
								} else {
									// An empty content string hides both code areas, leaving only
									// the text fields.
									qrcodeXFormationRL.setVisibility(View.GONE);
									qrcodeImage.setVisibility(View.GONE);
								}

								// usage limit / expire date
								int max_use_count = response.obj.getInt("max_use_count");
								String usageLimitStr = "";
								if (max_use_count > 0) {
									if (max_use_count == 1) {
										usageLimitStr += getString(R.string.one_time_use) + "\n";
									} else {
										usageLimitStr += getString(R.string.can_be_used_x_times, "" + max_use_count) + "\n";
									}
								}

								String expire_sqldatetime = response.obj.getString("expire_date");
								// The all-zero SQL date is skipped, and so is a date that fails to
								// parse, so only a real expiry line is shown.
								if (!expire_sqldatetime.equals("0000-00-00 00:00:00")) {
									Date expire_date = F.convertSqlDateTimeToDate(expire_sqldatetime);
									if (expire_date != null) {
										usageLimitStr += getString(R.string.expires_on_x, F.dateformatter_nicedatetime_withday.format(expire_date)) + "\n";
									}
								}
								// The usage view stays hidden unless at least one line was built;
								// trim drops the trailing newline.
								if (usageLimitStr.length() > 0) {
									usageLimitTv.setVisibility(View.VISIBLE);
									usageLimitTv.setText(usageLimitStr.trim());
								}

								// description
								String description = response.obj.getString("description");
								if (description.length() > 0) {
									descTV.setVisibility(View.VISIBLE);
									descTV.setText(description);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// On an error, the popup's button also closes the code dialog.
							response.popupError(ctx, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (getQrcodeDialog != null) {
										getQrcodeDialog.dismiss();
									}
								}
							});

						}
					}
				});
				// Dismissing by any route clears the open lock id, stops screenshot detection and
				// restores brightness.
				getQrcodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						current_popup_for_id_smart_lock = 0;
						stopScreenshotDetector();
						restoreBrightness();
					}
				});
				getQrcodeDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
				LeafUI.makeDialogFullWidthHeight(ctx, getQrcodeDialog);
				getQrcodeDialog.show();

				// Full brightness is applied unless the user has turned off the
				// show_qrcode_auto_full_brightness preference.
				if (F.getDefaultSharedPreferences(ctx).getBoolean("show_qrcode_auto_full_brightness", true)) {
					fullBrightness();
				}
			}
		});
	}

	/**
	 * Maps each door_id to the pending runnable that will move that lock out of the near list.
	 * addNearbyButton cancels and replaces the entry on each in-range sighting.
	 */
	private LinkedHashMap<Integer, Runnable> inactiveTimer;

	/**
	 * Handles one sighting of a lock with its signal strength. The first sighting cancels and
	 * removes the delayed help banner for good. Locks still cooling down and readings outside
	 * distance_rssi are ignored, apart from updating an admin's label. An in-range reading
	 * restarts the lock's ten second removal timer. It then shows or refreshes the near row for a
	 * Bluetooth lock, or reveals the options button for a QR lock.
	 */
	private void addNearbyButton(final SmartLockDevice lock, final int currentRssi) {
		if (delayedGuideRunnable != null) {
			handler.removeCallbacks(delayedGuideRunnable);
		}
		// remove the delayed guide textview if there's nearby smart lock found.
		if (delayedGuideTextView != null) {
			mainContent.removeView(delayedGuideTextView);
			delayedGuideTextView = null;
		}

		// With cool_down_secs 60 and a last use 20 seconds ago, the sighting is dropped, so a lock
		// that was just opened does not reappear until its cool-down ends.
		if (lock.cool_down_secs > 0) {
			long lastUseEpochSecs = SmartLockDevice.getLastUseEpochSecond(ctx, lock);
			if (F.getEpochSeconds() - lastUseEpochSecs < lock.cool_down_secs) {
				log("bluetooth: cool_down_secs = " + lock.cool_down_secs + " ; still cooling down...");
				return;
			}
			else {
				log("bluetooth: cool_down_secs = " + lock.cool_down_secs + " ; cooling done!");
			}
		}

		log("addNearbyButton() sn=" + lock.door_sn + " ; currentRssi=" + currentRssi);

		// For an admin, a reading of -62 with two clones gives the door name, then " (-62) + 2",
		// then the card number on a new line.
		String nameTV_text = lock.door_name + (showMoreInfo() ? (" (" + currentRssi + ") " + (lock.clones.size() > 0 ? ("+ " + lock.clones.size()) : "")) : "");
		if (showMoreInfo()) {
			nameTV_text += "\n" + lock.card_number;
		}

		// out of allowed rssi range, only update the shown name
		if (lock.distance_rssi != 0 && Math.abs(currentRssi) > Math.abs(lock.distance_rssi)) {
			// A distance_rssi of 0 turns the range check off. Otherwise magnitudes are compared:
			// with distance_rssi -70, a reading of -80 is out of range and -65 is in range.
			log("addNearbyButton() not in range currentRssi=" + currentRssi + " ; allowedRssi = " + lock.distance_rssi);
			if (showMoreInfo()) {
				View view = nearContent.findViewWithTag(lock.door_id);
				if (view != null) {
					TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
					nameTV.setText(nameTV_text);
				} else {
					view = farContent.findViewWithTag(lock.door_id);
					if (view != null) {
						TextView nameTV = (TextView) view.findViewById(R.id.centertext);
						nameTV.setText(nameTV_text);
					}
				}
			}
			return;
		}

		// Cancelling the old timer before posting a new one means a lock leaves the near list only
		// after removeFromNearbyMilliSecs with no in-range sighting.
		if (inactiveTimer.containsKey(lock.door_id)) {
			handler.removeCallbacks(inactiveTimer.get(lock.door_id));
			inactiveTimer.remove(lock.door_id);
		}

		Runnable removeFromNearbyRun = new Runnable() {
			@Override
			public void run() {
				// After a successful open the near row is left in place, so the tick stays visible
				// until the screen closes.
				if (openedDoor) {
					return;
				}
				log("removeFromNearbyTimerRun() sn=" + lock.door_sn);
				// bluetooth button
				View farView = farContent.findViewWithTag(lock.door_id);
				if (farView != null) {
					farView.setVisibility(View.VISIBLE);
				}
				View view = nearContent.findViewWithTag(lock.door_id);
				if (view != null) {
					nearContent.removeView(view);
				}

				// qrcode inner 3 dots button
				if (lock.door_mechanism.equals("qrcode") && lock.can_manage) {
					view = qrContent.findViewWithTag(lock.door_id);
					if (view != null) {
						view.findViewById(R.id.imgright).setVisibility(View.GONE);
					}
				}
				// The lock is looked up again by id because mySmartlocks may have been reloaded
				// since this runnable was made. The -99999 value ranks it and its clones below any
				// real reading when the nearest lock is chosen.
				SmartLockDevice ds = getSmartLockDeviceById(lock.door_id + "");
				if (ds != null) {
					ds.current_rssi = -99999;
					for (int i = 0; i < ds.clones.size(); i++) {
						ds.clones.get(i).current_rssi = -99999;
					}
				}
			}
		};
		handler.postDelayed(removeFromNearbyRun, removeFromNearbyMilliSecs);
		inactiveTimer.put(lock.door_id, removeFromNearbyRun);

		// For a Bluetooth lock, the far row is hidden. The near row is created on the first
		// sighting and reused after that.
		if (lock.door_mechanism.equals("bluetooth")) { // bluetooth button
			if (!F.isSmartLockReady(ctx)) { // disable BLE, cannot detect smart lock
				return;
			}
			View view = farContent.findViewWithTag(lock.door_id);
			if (view != null) { // in UI, remove from far content
				view.setVisibility(View.GONE);
			}
			View existingView = nearContent.findViewWithTag(lock.door_id);
			view = existingView;
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(R.layout.infl_one_smartlock, nearContent, false);
			}

			// for image
			if (lock.lock_icon_url.length() > 0) {
				MyImageView img = (MyImageView) view.findViewById(R.id.img);

				// this will try to load from local only
				File localFile = new File(F.IWANTTO_FOLDER_PATH + F.getFilenameFromPath(lock.lock_icon_url));
				// When the icon file already exists locally, the previous bitmap is cleared before
				// the view is set up again from that file.
				if (localFile.exists()) {
					img.setImageBitmap(null);
				}

				img.isShowingImage = false;
				img.setupUrlPhoto_LocalOnly(lock.lock_icon_url, R.drawable.icon_smartlock_nearby, localFile);
			}

			if (lock.can_manage) {
				view.findViewById(R.id.optionimg).setVisibility(View.VISIBLE);
				view.findViewById(R.id.optionimg).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						adminOption(lock);
					}
				});
			} else {
				view.findViewById(R.id.optionimg).setVisibility(View.GONE);
			}


			// for name
			final TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
			nameTV.setText(nameTV_text);

			// An existing row has just had its icon, options button and label refreshed. Its tag
			// and click handlers were set when it was first added.
			if (existingView != null) { // already in NearContent, skip process
				return;
			}
			// The row and its three tappable children all carry door_id, so openDoorClickListener
			// can find the lock from whichever one was tapped.
			view.setTag(lock.door_id);
			// set on click for name text view
			view.findViewById(R.id.nameTV).setOnClickListener(openDoorClickListener);
			view.findViewById(R.id.nameTV).setTag(lock.door_id);
			// set on click for press text view
			view.findViewById(R.id.pressTV).setOnClickListener(openDoorClickListener);
			view.findViewById(R.id.pressTV).setTag(lock.door_id);
			// set on click for icon image
			view.findViewById(R.id.img).setOnClickListener(openDoorClickListener);
			view.findViewById(R.id.img).setTag(lock.door_id);

			nearContent.addView(view);
		} else if (lock.door_mechanism.equals("qrcode")) { // inner 3 dots button
			if (lock.can_manage) {
				View view = qrContent.findViewWithTag(lock.door_id);
				if (view != null) {
					view.findViewById(R.id.imgright).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Opens the tapped Bluetooth lock, or sends locks marked open_door_online to the server.
	 * Otherwise the lock and its clones are keyed by their last RSSI in a TreeMap and the highest
	 * key is chosen: with readings -75 and -50, the clone at -50 is opened. Devices reset by the
	 * removal timer rank last. Devices with equal readings share a key, and the one put later
	 * replaces the earlier.
	 */
	private OnClickListener openDoorClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (openedDoor) { // already opened door, do nth
				return;
			}

			if (openingDoor) { // already clicked on open door, but no result yet, do nth
				return;
			}

			final Object obj = v.getTag();
			if (obj == null) {
				return;
			}
			final String smartLockId = obj.toString();

			final SmartLockDevice smartLock = getSmartLockDeviceById(smartLockId);
			if (smartLock == null) {
				return;
			}

			if (smartLock.open_door_online == 1) {
				openDoorOnline(smartLock);
				return;
			}


			LinkedHashMap<Integer, SmartLockDevice> rssi_pair = new LinkedHashMap<>();

			rssi_pair.put(smartLock.current_rssi, smartLock);
			if (smartLock.clones.size() > 0) {  // if have clones
				for (int i = 0; i < smartLock.clones.size(); i++) {
					rssi_pair.put(smartLock.clones.get(i).current_rssi, smartLock.clones.get(i));
				}
			}

			Map<Integer, SmartLockDevice> treemap = new TreeMap<>(rssi_pair); // treemap using rssi as key
			Map.Entry<Integer, SmartLockDevice> nearest = ((TreeMap<Integer, SmartLockDevice>) treemap).lastEntry();
			log("Open Door, nearest Smart Lock is " + nearest.getValue().door_sn);

			final ArrayList<SmartLockDevice> toOpen = new ArrayList<>();
			toOpen.add(nearest.getValue());  // only put nearest one in array

			// Set before the thread starts, so repeat taps are ignored until the result callback
			// or the 12 second indicator timeout clears it.
			openingDoor = true;
			toastedFail = false;

			// If no result arrives within 12000 ms, loadingIndicatorTimeoutRun clears openingDoor
			// and asks the user to try again.
			__showLoadingIndicator(false, 12000, loadingIndicatorTimeoutRun);
			final View finalV = v;
			// for loop includes the only smart lock to open
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < toOpen.size(); i++) {
						final SmartLockDevice lock = toOpen.get(i);
						LibDevModel devModel = new LibDevModel();

						devModel.devMac = lock.door_mac;
						devModel.devSn = lock.door_sn;
						devModel.eKey = lock.ekey;
						devModel.devType = lock.door_type;
						devModel.endDate = "";
						devModel.startDate = "";

						log("Open Door now " + devModel.devSn);
						// The open runs off the UI thread. In the callback, status 0 is treated as
						// success and any other status as failure.
						LibDevModel.controlDevice(ctx, 0, devModel, null, new ManagerCallback() {
							@Override
							public void setResult(int status, Bundle reserve) {
								if (ctx == null || finished) return;
								__hideLoadingIndicator();
								if (status == 0) { // success
									log("Open Door success");
									// The success effects run only for the first success, so a
									// second callback cannot repeat the sound, the report or the
									// close.
									if (!openedDoor) {
										LeafUtility.playSoundEffect(ctx, R.raw.card_granted);
										LeafUtility.toast(ctx, R.string.success);
										// In the tapped view's parent row, the press text is
										// swapped for the tick image.
										ctx.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((ViewGroup) finalV.getParent()).findViewById(R.id.pressTV).setVisibility(View.GONE);
												((ViewGroup) finalV.getParent()).findViewById(R.id.tickimg).setVisibility(View.VISIBLE);
											}
										});

										// The activity closes itself two seconds after the first
										// success.
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												SmartLockActivity.this.finish();
											}
										}, 2000);
										// record open door times after open success
										if (lock.report_back == 1) {
											// When report_back is 1, the open is queued as a
											// pending JSON report in the local database. A failure
											// to build the report is only printed.
											try {
												JSONObject obj = new JSONObject();
												obj.put("type", "smart_lock_report");
												obj.put("date", F.getSqlDateTimeString());
												obj.put("id_user", Settings.userid);
												obj.put("id_smart_lock", lock.door_id);
												obj.put("door_sn", lock.door_sn);
												DB.addPendingReportJson(ctx, obj);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										// The cool-down starts at the successful open, which is
										// the same timestamp that addNearbyButton and the QR tap
										// handler check.
										if (lock.cool_down_secs > 0) {
											SmartLockDevice.saveLastUseEpochSecond(ctx, lock, F.getEpochSeconds());
										}

									}
									openedDoor = true;
								} else {  // failed
									log("Open Door failed");
									// The failure toast is shown once per attempt, because
									// toastedFail is reset only when a new open starts.
									// openingDoor is cleared so the user can tap again.
									if (!openedDoor && !toastedFail) { // toast failure only once
										toastedFail = true;
										LeafUtility.toast(ctx, R.string.please_try_again);
									}
									openingDoor = false;
								}

							}
						});
					}
				}

				;  // end of runnable
			}).start();


		}
	};

	/**
	 * Asks the server to open the door, and is ignored while a Bluetooth open is running or after
	 * any success. On success the door counts as opened and the screen closes after two seconds.
	 * On failure, status -2 shows the offline text, -3 the sending-failed text, and anything else
	 * the invalid request text.
	 */
	private void openDoorOnline(final SmartLockDevice smartLock) {
		if (openedDoor || openingDoor) {
			return;
		}

		__showLoadingIndicator(false);
		String qs = "open_door=1&id_smart_lock=" + smartLock.door_id;
		API.postAsync(ctx, "resident/smart-card.php", qs, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null || ctx.finished) {
					return;
				}
				__hideLoadingIndicator();
				if (response.ok()) {
					F.toast(ctx, R.string.success);
					openedDoor = true;
					LeafUtility.playSoundEffect(ctx, R.raw.card_granted);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							SmartLockActivity.this.finish();
						}
					}, 2000);
				} else {

					if (response.statusCode(-2)) {
						UI.showMessageBox(ctx, R.string.sorry, R.string.offline, null);
					} else if (response.statusCode(-3)) {
						UI.showMessageBox(ctx, R.string.sorry, R.string.sending_failed, null);
					} else {
						UI.showMessageBox(ctx, R.string.sorry, R.string.invalidrequest, null);
					}
				}
			}
		});
	}

	/**
	 * Offers admin actions for a lock over Bluetooth: sync the lock's clock, or set a 26 or 34 bit
	 * Wiegand output. mBluetoothAdapter must already be filled and enabled, and a null adapter is
	 * treated as off. The labels and the runnables are built in parallel lists, so the index
	 * chosen in the selection dialog runs the runnable at the same position.
	 */
	private void adminOption(final SmartLockDevice smartLock) {
		if (!(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) { // if bluetooth not enabled, return
			F.toast(ctx, R.string.bluetooth_is_off);
			return;
		}
		final LibDevModel devModel = new LibDevModel();
		devModel.devMac = smartLock.door_mac;
		devModel.devSn = smartLock.door_sn;
		devModel.eKey = smartLock.ekey;
		devModel.devType = smartLock.door_type;
		devModel.endDate = "";
		devModel.startDate = "";

		ArrayList<String> list = new ArrayList<>();
		ArrayList<Runnable> runnables = new ArrayList<>();

		// sync time
		list.add(getString(R.string.sync_date_time));
		runnables.add(new Runnable() {
			@Override
			public void run() {
				__showLoadingIndicator(false, 12000, loadingIndicatorTimeoutRun);

				new Thread(new Runnable() {
					@Override
					public void run() {
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat simpledat = new SimpleDateFormat("yyyyMMddHHmmss");
						SimpleDateFormat simpledat_week = new SimpleDateFormat("u");
						// The time string is yyyyMMddHHmmss followed by the ISO weekday from
						// format letter u, where 1 is Monday and 7 is Sunday. The weekday is
						// padded to two digits, making 16 characters in all; a Wednesday ends in
						// 03.
						String newTime = simpledat.format(calendar.getTime());
						String week = simpledat_week.format(calendar.getTime());  // 1 = Monday
						if(week.length() < 2) {
							week = "0" + week;
						}
						newTime += week;
						log("Syncing date time as " + newTime + " for SmartLock " + smartLock.door_sn);
						LibDevModel.syncDeviceTime(ctx, devModel, newTime, new ManagerCallback() {
							@Override
							public void setResult(int state, Bundle reserve) {
								__hideLoadingIndicator();
								// State 0 counts as success; any other state shows the retry
								// toast.
								if (state == 0) {
									log("Sync date time success");
									F.toast(ctx, R.string.success);
								} else {
									log("Sync date time failed");
									F.toast(ctx, R.string.please_try_again);
								}
							}
						});
					}

					;
				}).start();
			}
		});

		// set 26 bit wiegand
		list.add(getString(R.string.set_wiegand_x_bit, "26"));
		runnables.add(new Runnable() {
			@Override
			public void run() {
				changeWiegandBit(26, devModel);
			}
		});

		// set 34 bit wiegand
		list.add(getString(R.string.set_wiegand_x_bit, "34"));
		runnables.add(new Runnable() {
			@Override
			public void run() {
				changeWiegandBit(34, devModel);
			}
		});

		UI.showSelectionDialog(ctx, getString(R.string.actions), list.toArray(new String[list.size()]), runnables.toArray(new Runnable[runnables.size()]));

	}

	/**
	 * Sends the chosen Wiegand bit count to the lock on a background thread, under the 12 second
	 * loading timeout. State 0 in the callback counts as success.
	 */
	private void changeWiegandBit(final int bit, final LibDevModel devModel) {
		__showLoadingIndicator(false, 12000, loadingIndicatorTimeoutRun);

		new Thread(new Runnable() {
			@Override
			public void run() {
				F.log("changeWiegandBit to " + bit + " for Smart Lock " + devModel.devSn);

				LibDevModel.setDeviceConfig(ctx, devModel, bit, 5, 0, new ManagerCallback() {
					@Override
					public void setResult(int state, Bundle reserve) {
						__hideLoadingIndicator();
						if (state == 0) {
							log("Change wiegand bit success");
							F.toast(ctx, R.string.success);
						} else {
							log("Change wiegand bit failed");
							F.toast(ctx, R.string.please_try_again);
						}
					}
				});
			}

			;
		}).start();
	}

	/**
	 * Runs when a 12 second loading indicator times out. It clears openingDoor so a stuck open can
	 * be retried, and shows the retry toast. It also fires when an admin action times out.
	 */
	private Runnable loadingIndicatorTimeoutRun = new Runnable() {
		@Override
		public void run() {
			openingDoor = false;
			LeafUtility.toast(ctx, R.string.please_try_again);
		}
	};

	/**
	 * Finds a lock by comparing door_id as a string, because view tags are turned into strings. It
	 * returns null for an unknown id or an empty list, and clones are not searched.
	 */
	private SmartLockDevice getSmartLockDeviceById(String id) {
		if (mySmartlocks.size() > 0) {
			for (int i = 0; i < mySmartlocks.size(); i++) {
				if ((mySmartlocks.get(i).door_id + "").equals(id)) {
					return mySmartlocks.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Public hook for Bluetooth adapter state changes. It is ignored when the activity is
	 * finishing, has no Bluetooth locks, or lacks smart lock support. On either off or on the
	 * banner is refreshed, and the take-a-while toast shows only when the adapter is on. Turning
	 * on also restarts the scan loop, which stopped itself while Bluetooth was off.
	 */
	public void bluetoothStateChange(int state) {
		// for BLE case only...
		if (finished) {
			return;
		}

		// for use BLE case
		if (!requiresBluetooth()) {
			log("bluetoothStateChange - no need bluetooth");
			return;
		}

		// real state checking
		if (!F.isSmartLockReady(ctx)) {
			log("bluetoothStateChange - no BLE lib");
			return;
		}

		log("bluetoothStateChange - state = " + state);
		if (state == BluetoothAdapter.STATE_OFF) {
			refreshBluetoothUI(true);
		} else if (state == BluetoothAdapter.STATE_ON) {
			refreshBluetoothUI(true);
		}
		if (useDMLib(ctx) && state == BluetoothAdapter.STATE_ON) { // dm only
			startDMScan();
		}
	}


	/**
	 * Without Bluetooth locks the banner is removed. Otherwise the adapter is reread, and the
	 * banner is placed at the top when there is no adapter or it is off, and removed when it is
	 * on. Removing before adding keeps the banner from being added twice.
	 */
	private void refreshBluetoothUI(boolean showToastIfTurnedOn) {
		if (!requiresBluetooth()) {
			mainContent.removeView(bluetoothOffTextView);
			return;
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) { // if bluetooth OFF, prompt user
			mainContent.removeView(bluetoothOffTextView);
			mainContent.addView(bluetoothOffTextView, 0);
		} else {
			if (showToastIfTurnedOn) {
				LeafUtility.toastLong(ctx, getString(R.string.turned_on_bluetooth_take_a_while));
			}
			mainContent.removeView(bluetoothOffTextView);
		}
	}

	/**
	 * From the second resume on, the lock list is synced again when more than 180 seconds have
	 * passed since the last sync. Every resume restarts the scan loop and rechecks the location
	 * service banner.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		log("onResume()");

		if (resumeCount > 1 && LeafUtility.getEpochSeconds() - lastRefreshSmartLockApi > 60 * 3) { // last refresh time > 3 minutes
			lastRefreshSmartLockApi = LeafUtility.getEpochSeconds();
			API.syncSmartLocks(ctx, null);
		}

		if (useDMLib(ctx)) { // if dm, enable DM scan
			startDMScan();
		}

		refreshOppoLocationServiceTextView();
	}

	/**
	 * Acts only when the location service banner exists. The banner is shown while Bluetooth locks
	 * exist and location service is off. Exceptions are caught so a failed view change cannot
	 * break onResume or the receiver.
	 */
	private void refreshOppoLocationServiceTextView() {
		try {
			if (oppoLocationServiceTextView != null) {
				if (requiresBluetooth()) {
					if (F.locationServiceEnabled(ctx)) {
						mainContent.removeView(oppoLocationServiceTextView);
					} else {
						mainContent.addView(oppoLocationServiceTextView, 0);
					}

				} else {
					mainContent.removeView(oppoLocationServiceTextView);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores brightness in case a code dialog raised it, and stops the scan loop. When the
	 * activity is finishing, instance is cleared so the static log report chain and logger no
	 * longer reach this activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		log("onPause() finished=" + finished);
		restoreBrightness();
		if (finished) {
			instance = null;
		}
		if (useDMLib(ctx)) { // if dm, disable scan
			stopDMScan();
		}
	}

	/**
	 * The receiver is unregistered only when the location service banner exists, because only that
	 * branch of onCreate registers it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (oppoLocationServiceTextView != null) {
			unregisterReceiver(locationServiceBroadcastReceiver);
		}
	}

	/**
	 * Always returns true, so the DM scan loop is started and stopped on every resume, pause and
	 * Bluetooth-on change.
	 */
	public static boolean useDMLib(Context ctx) {
		return true;
	}


}
