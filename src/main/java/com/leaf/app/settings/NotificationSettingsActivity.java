/*
 * Builds a notification settings screen whose rows read their starting state from the default
 * SharedPreferences and write each change straight back. Some toggles also post the new value to
 * the server. onResume rebuilds the whole page through setupPage, so rows always show current
 * preferences and system permission state. The ringtone, vibration and panic-volume rows re-run
 * their refresh method after each choice, which updates both the label and the preselected dialog
 * index. Sound-on, tone and vibration changes raise a flag that onDestroy reads on Android O and
 * above. When it is set, onDestroy deletes the notification channel and recreates it under a new
 * id.
 */
package com.leaf.app.settings;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.uiobject.CheckBoxFormItem;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Holds the page views and the RingtoneManager. Also keeps the volume stream that was active
 * before onCreate changed it, so onDestroy can restore it.
 */
public class NotificationSettingsActivity extends LeafActivity {

    private LinearLayout parent;

    private TextAndThumbnailView ringtoneTti;

    private TextAndThumbnailView vibrateTti;

    private RingtoneManager ringtoneManager;

    private TextAndThumbnailView panicVolumeTti;

    /**
     * Set only by the sound toggle, a ringtone choice and a vibration choice. The incoming-call
     * and panic settings leave it alone because they do not belong to the notification channel.
     * onDestroy replaces the channel only when this is true.
     */
    private boolean notificationSoundVibrateChanged = false;

    private SharedPreferences sharedPrefs;

    /**
     * Captured in onCreate before setVolumeControlStream overrides it, and restored as the last
     * step of onDestroy.
     */
    private int oriStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.notification_settings);

        // Must be read before the call below replaces it; otherwise the stream to restore would be
        // lost.
        oriStream = getVolumeControlStream();
        ringtoneManager = new RingtoneManager(ctx);
        // Restricting the manager to notification sounds makes its cursor list only notification
        // tones. inferStreamType then returns the matching stream, so the hardware volume keys
        // adjust notification volume while this screen is open.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        setVolumeControlStream(ringtoneManager.inferStreamType());

        sharedPrefs = F.getDefaultSharedPreferences(ctx);
    }

    @Override
    protected void setupPage() {
        parent = findViewById(R.id.mainContent);
        // setupPage runs on every onResume, so clearing first prevents every row from being added
        // again after returning from a system settings page.
        parent.removeAllViews();

        TextAndThumbnailView tti = new TextAndThumbnailView(ctx, parent);
        tti.getLeftImageView().setupResourcePhoto(R.drawable.question_blue_circle);
        int p = UI.convertDpToPx(ctx, 10);
        tti.getLeftImageView().setPadding(p, p, p, p);
        tti.setCenterText(getString(R.string.important) + ": " + getString(R.string.why_i_cant_receive_call_sometimes));
        tti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F.openExternalURL(ctx, F.getAutoStartOrBatterySaverGuideUrl(ctx));
            }
        });
        parent.addView(tti.toView());

        try {
            // isIgnoringBatteryOptimizations needs API 23. The row appears only while the app is
            // still subject to battery optimization, and any exception simply leaves the row out.
            if (F.apiAtLeast(23)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(ctx.getPackageName()) == false) {
                    tti = new TextAndThumbnailView(ctx, parent);
                    tti.getLeftImageView().setupResourcePhoto(R.drawable.question_blue_circle);
                    tti.getLeftImageView().setPadding(p, p, p, p);
                    tti.setCenterText(R.string.disable_battery_optimization);
                    tti.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            F.goToBatteryOptimizationSettingPage(ctx);
                        }
                    });
                    parent.addView(tti.toView());
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        __addDarkGrayTitleTextView(parent, getString(R.string.all_notifications));

        // Besides saving the choice and raising the channel flag, this dims the tone row to half
        // alpha and makes it unclickable when sound is off. setAlpha is guarded because it needs
        // API 11.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                F.getDefaultSharedPreferences(ctx).edit().putBoolean("notification_play_sound", isChecked).apply();
                notificationSoundVibrateChanged = true;
                if (!isChecked) {
                    if (F.api11above())
                        ringtoneTti.toView().setAlpha(0.5f);
                    ringtoneTti.toView().setEnabled(false);
                    ringtoneTti.toView().setClickable(false);
                } else {
                    if (F.api11above())
                        ringtoneTti.toView().setAlpha(1.0f);
                    ringtoneTti.toView().setEnabled(true);
                    ringtoneTti.toView().setClickable(true);
                }
            }
        };
        // An unset key counts as sound on, so a fresh install shows the box checked and the tone
        // row enabled.
        boolean displaySound = sharedPrefs.getBoolean("notification_play_sound", true);
        RelativeLayout rl = new CheckBoxFormItem(ctx,
                parent,
                getString(R.string.enable_sound),
                "",
                displaySound,
                listener).toView();
        parent.addView(rl);

        ringtoneTti = new TextAndThumbnailView(ctx, parent);
        parent.addView(ringtoneTti.toView());
        refreshRingtoneTti();
        // The listener fires only on later changes, so the initial disabled look for a saved
        // "sound off" must be applied here by hand, mirroring the listener's branch.
        if (!displaySound) {
            if (F.api11above())
                ringtoneTti.toView().setAlpha(0.5f);
            ringtoneTti.toView().setEnabled(false);
            ringtoneTti.toView().setClickable(false);
        }

        vibrateTti = new TextAndThumbnailView(ctx, parent);
        parent.addView(vibrateTti.toView());
        refreshVibrateTTi("notification_vibrate_pattern");

        __addDarkGrayTitleTextView(parent, getString(R.string.incoming_call));

        // Shown from API 29 upward. Its checked state comes from canDrawOverlays each time the
        // page is built, so after the user returns from the system page, onResume shows the real
        // permission.
        if (F.apiAtLeast(29)) {
            listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox mirrors the system permission, so undo the toggle and open the system page instead
                    buttonView.setChecked(!isChecked);
                    Intent requestIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    requestIntent.setData(Uri.parse("package:" + NotificationSettingsActivity.this.getPackageName()));
                    NotificationSettingsActivity.this.startActivityForResult(requestIntent, 0);
                }
            };
            rl = new CheckBoxFormItem(ctx,
                    parent,
                    getString(R.string.draw_overlay_for_sipcall),
                    getString(R.string.ask_allow_draw_overlay),
                    Settings.canDrawOverlays(ctx),
                    listener).toView();
            parent.addView(rl);
        }

        // A fixed informational row: its checkbox is forced checked, disabled and unclickable. It
        // has no preference behind it and only tells the user that call sound follows the system
        // volume.
        tti = new TextAndThumbnailView(ctx, parent);
        tti.toView().setClickable(false);
        tti.viewHolder.checkbox.setVisibility(View.VISIBLE);
        tti.viewHolder.checkbox.setEnabled(false);
        tti.viewHolder.checkbox.setClickable(false);
        tti.viewHolder.checkbox.setChecked(true);
        tti.setText(getString(R.string.enable_sound), getString(R.string.use_system_volume), null);
        parent.addView(tti.toView());

        // Stored locally only and leaves notificationSoundVibrateChanged untouched, so toggling it
        // never replaces the notification channel.
        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                F.getDefaultSharedPreferences(ctx).edit().putBoolean("incomingcall_vibrate", isChecked).apply();
            }
        };
        boolean displayVibrate = sharedPrefs.getBoolean("incomingcall_vibrate", true);
        rl = new CheckBoxFormItem(ctx,
                parent,
                getString(R.string.vibrate),
                "",
                displayVibrate,
                listener).toView();
        parent.addView(rl);

        // The panic section exists only when this setting equals 1. Otherwise panicVolumeTti stays
        // null, which is why refreshPanicVolumeTTi is called only inside this branch.
        if (com.leaf.app.util.Settings.enable_emergency_receive == 1) {
            __addDarkGrayTitleTextView(parent, getString(R.string.emergency_panic_alert));

            panicVolumeTti = new TextAndThumbnailView(ctx, parent);
            parent.addView(panicVolumeTti.toView());
            refreshPanicVolumeTTi();
        }

        __addDarkGrayTitleTextView(parent, getString(R.string.enable_disable_specific_notification));

        // The news row appears only when the stored setting is the string "1". It opens a separate
        // activity instead of toggling anything here.
        if (DB.getSettings(ctx, "settings_show_news_notification").equals("1")) {
            tti = new TextAndThumbnailView(ctx, parent);
            tti.getLeftImageView().setVisibility(View.GONE);
            tti.setCenterText(getString(R.string.news));
            tti.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
            tti.getRightImageView().setAlpha(0.5f);
            tti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    F.openActivity(ctx, NewsNotificationSettingsActivity.class);
                }
            });
            parent.addView(tti.toView());
        }

        // Each of the three server-synced toggles saves locally first, then posts type, save=1 and
        // value. For example, unchecking access card use sends
        // "type=access_card_use&save=1&value=0". No callback is passed, so the post result is not
        // handled here.
        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                F.getDefaultSharedPreferences(ctx).edit().putBoolean("notification_enable_accesscard_use", isChecked).apply();
                String params = "type=access_card_use&save=1&value=" + (isChecked ? "1" : "0");
                API.postAsync(ctx, "user/notification-settings.php", params, null);
            }
        };
        boolean enableAccessCardUse = sharedPrefs.getBoolean("notification_enable_accesscard_use", true);
        rl = new CheckBoxFormItem(ctx,
                parent,
                getString(R.string.access_card_use),
                "",
                enableAccessCardUse,
                listener).toView();
        parent.addView(rl);

        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                F.getDefaultSharedPreferences(ctx).edit().putBoolean("notification_enable_visitor_inout", isChecked).apply();
                String params = "type=visitor_in_out&save=1&value=" + (isChecked ? "1" : "0");
                API.postAsync(ctx, "user/notification-settings.php", params, null);
            }
        };
        boolean enableVisitorInOut = sharedPrefs.getBoolean("notification_enable_visitor_inout", true);
        rl = new CheckBoxFormItem(ctx,
                parent,
                getString(R.string.visitor_in_out),
                "",
                enableVisitorInOut,
                listener).toView();
        parent.addView(rl);

        listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                F.getDefaultSharedPreferences(ctx).edit().putBoolean("notification_enable_facility_booking", isChecked).apply();
                String params = "type=facility_booking_reminder&save=1&value=" + (isChecked ? "1" : "0");
                API.postAsync(ctx, "user/notification-settings.php", params, null);
            }
        };
        boolean enableFacilityBooking = sharedPrefs.getBoolean("notification_enable_facility_booking", true);
        rl = new CheckBoxFormItem(ctx,
                parent,
                getString(R.string.facility_booking_reminder),
                "",
                enableFacilityBooking,
                listener).toView();
        parent.addView(rl);
    }

    /**
     * Turns the stored tone index into a label and a preselected dialog position. With 5 tones: a
     * stored -1 shows the default label and preselects 5, the default slot. A stored 2 shows tone
     * 2's title and preselects 2. A stored 7 is out of range, so it shows the default label and
     * toneIdx stays -1.
     */
    private void refreshRingtoneTti() {
        Cursor cursor = ringtoneManager.getCursor();
        int tonePref = sharedPrefs.getInt("notification_ringtone", -1);
        int toneIdx = tonePref;
        // Guards against a saved index that no longer exists, for example after tones were
        // removed, so getRingtone is never asked for a missing position.
        if (cursor.getCount() <= tonePref) {
            toneIdx = -1;
        }

        String soundName = getString(R.string.default_);
        if (toneIdx >= 0) {
            soundName = ringtoneManager.getRingtone(toneIdx).getTitle(ctx);
        }
        // The "default" entry sits after all ringtones in the selection dialog
        if (tonePref == -1) {
            toneIdx = cursor.getCount();
        }
        F.log("toneIdxPref=" + toneIdx);
        ringtoneTti.setText(getString(R.string.notification_tone), soundName, null);
        // Captured as final for the listener below, so each refresh installs a new listener
        // carrying the current position.
        final int selectedIdx = toneIdx;
        ringtoneTti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is fetched again at click time. If it reports no tones, the click
                // does nothing and no dialog opens.
                Cursor cursor = ringtoneManager.getCursor();
                if (cursor.getCount() > 0) {
                    // One extra slot in each array holds the trailing default entry, which is
                    // filled in after the loop.
                    String [] items = new String[cursor.getCount() + 1];
                    Runnable[] actions = new Runnable[cursor.getCount() + 1];
                    Runnable[] previewActions = new Runnable[cursor.getCount() + 1];
                    int i = 0;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // The cursor rows are read in order, so dialog position i matches the
                        // index passed to getRingtone and the value stored in preferences.
                        items[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                        final int index = i;
                        // Stores the position, raises the channel flag and calls
                        // refreshRingtoneTti. Without that call, the row label and the captured
                        // selectedIdx would stay stale.
                        actions[i] = new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putInt("notification_ringtone", index).apply();
                                notificationSoundVibrateChanged = true;
                                refreshRingtoneTti();
                            }
                        };
                        previewActions[i] = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Stopping the previous preview first keeps quick taps from
                                    // playing several tones at once. Playback errors are printed
                                    // and ignored so the dialog stays usable.
                                    ringtoneManager.stopPreviousRingtone();
                                    Ringtone ringtone = ringtoneManager.getRingtone(index);
                                    ringtone.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        i++;
                        cursor.moveToNext();
                    }
                    // Index i now equals the cursor count, so the default entry lands in the last
                    // slot. Choosing it stores -1, and previewing it only silences any preview
                    // that is playing.
                    items[i] = getString(R.string.default_);
                    actions[i] = new Runnable() {
                        @Override
                        public void run() {
                            F.getDefaultSharedPreferences(ctx).edit().putInt("notification_ringtone", -1).apply();
                            notificationSoundVibrateChanged = true;
                            refreshRingtoneTti();
                        }
                    };
                    previewActions[i] = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ringtoneManager.stopPreviousRingtone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    UI.showSelectionDialog(ctx, getString(R.string.notification_tone), items, actions, null, previewActions, selectedIdx);
                }
            }
        });
    }

    private void refreshVibrateTTi(final String prefkey) {
        // An unset key reads as "short", which matches the second-to-last entry of the map below.
        String prefValue = sharedPrefs.getString(prefkey, "short");

        // The row to update is chosen from prefkey. The only key mapped to a row here is
        // notification_vibrate_pattern.
        TextAndThumbnailView _tti = null;
        if(prefkey.equals("notification_vibrate_pattern"))
            _tti = vibrateTti;

        // Insertion order fixes the dialog order and the position lookup: off 0, default 1, short
        // 2, long 3. For example, a stored "long" shows the long label and preselects 3.
        final LinkedHashMap<String, String> vibrateSettings = new LinkedHashMap<>();
        vibrateSettings.put("off", getString(R.string.off));
        vibrateSettings.put("default", getString(R.string.default_));
        vibrateSettings.put("short", getString(R.string.short_));
        vibrateSettings.put("long", getString(R.string.long_));

        List<String> list = Arrays.asList(vibrateSettings.keySet().toArray(new String[0]));
        int toneIdxPref = list.indexOf(prefValue);

        _tti.setText(getString(R.string.vibrate), vibrateSettings.get(prefValue), null);
        final TextAndThumbnailView tti = _tti;
        tti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These actions must stay in the same order as the map keys, because the dialog
                // runs the action at the tapped item's position. Each one stores its key,
                // refreshes the row so the next dialog preselects it, and raises the channel flag.
                Runnable [] actions = new Runnable[] {
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString(prefkey, "off").apply();
                                refreshVibrateTTi(prefkey);
                                notificationSoundVibrateChanged = true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString(prefkey, "default").apply();
                                refreshVibrateTTi(prefkey);
                                notificationSoundVibrateChanged = true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString(prefkey, "short").apply();
                                refreshVibrateTTi(prefkey);
                                notificationSoundVibrateChanged = true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString(prefkey, "long").apply();
                                refreshVibrateTTi(prefkey);
                                notificationSoundVibrateChanged = true;
                            }
                        }
                };

                UI.showSelectionDialog(ctx, getString(R.string.vibrate), vibrateSettings.values().toArray(new String[0]), actions, null, null, toneIdxPref);
            }
        });
    }

    private void refreshPanicVolumeTTi() {
        // An unset key means forced maximum volume. The map orders "system" as 0 and "max" as 1,
        // so by default the dialog preselects 1.
        String prefValue = sharedPrefs.getString("panicbutton_volume", "max");

        final LinkedHashMap<String, String> volumeSettings = new LinkedHashMap<>();
        volumeSettings.put("system", getString(R.string.use_system_volume));
        volumeSettings.put("max", getString(R.string.force_max_volume));

        List<String> list = Arrays.asList(volumeSettings.keySet().toArray(new String[0]));
        int toneIdxPref = list.indexOf(prefValue);

        panicVolumeTti.setText(getString(R.string.ring_volume), volumeSettings.get(prefValue), null);
        panicVolumeTti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These actions follow the map order too. They do not touch
                // notificationSoundVibrateChanged because panic volume is not part of the
                // notification channel.
                Runnable [] actions = new Runnable[] {
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString("panicbutton_volume", "system").apply();
                                refreshPanicVolumeTTi();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                F.getDefaultSharedPreferences(ctx).edit().putString("panicbutton_volume", "max").apply();
                                refreshPanicVolumeTTi();
                            }
                        }
                };

                UI.showSelectionDialog(ctx, getString(R.string.ring_volume), volumeSettings.values().toArray(new String[0]), actions, null, null, toneIdxPref);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here, rather than once in onCreate, lets the page pick up changes made on
        // system pages or in the news settings screen.
        setupPage();
    }

    @Override
    public void onDestroy() {
        // Notification channels exist only from Android O. sharedPrefs is checked because it is
        // assigned only at the end of onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (notificationSoundVibrateChanged && sharedPrefs != null) {
                    // Replace the notification channel with one under a new id so the changed sound/vibration take effect
                    String currentId = sharedPrefs.getString("notification_channel_id", "default");
                    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.deleteNotificationChannel(currentId);

                    // The new id is the old numeric suffix plus one: "default" has no underscore,
                    // so it becomes "default_1", and "default_3" splits into two parts, so it
                    // becomes "default_4". "default_" splits into a single part and also stays
                    // "default_1".
                    String newId = "default_1";
                    if (currentId.contains("_")) {
                        String [] parts = currentId.split("_");
                        if (parts.length > 1) {
                            int v = F.parseIntOrZero(parts[1]);
                            newId = "default_" + (v + 1);
                        }
                    }
                    F.log("New NotificationChannel Id=" + newId);
                    // commit writes synchronously rather than in the background like apply, so the
                    // new id is saved before the activity finishes and before the channel is
                    // recreated.
                    sharedPrefs.edit().putString("notification_channel_id", newId).commit();

                    NotifyManager.initDefaultNotificationChannel(ctx);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
        // Restores the stream captured in onCreate, undoing the notification-stream volume-key
        // behaviour this screen set.
        setVolumeControlStream(oriStream);
    }
}
