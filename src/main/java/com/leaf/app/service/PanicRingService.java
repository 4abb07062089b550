/*
 * Plays a looping alarm sound as a foreground service for a panic event and controls it through
 * start commands. Each command goes through handleCommand, which stops the service unless the user
 * is logged in and the intent carries a name, a non-zero userid, a msg, a non-zero eventid and a
 * time. After those checks it posts the panic notification and goes foreground. The MediaPlayer is
 * built once and kept across commands, and the int extra "key" then picks play, pause or
 * pause-and-rewind. When the preference asks for max volume, the notification stream is raised,
 * and its earlier level is saved so onDestroy can put it back.
 */
package com.leaf.app.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;

import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;

public class PanicRingService extends Service {

    private MediaPlayer mMediaPlayer;
    /**
     * -999 means no level was saved; the stream is restored only once this holds the level read
     * just before raising it to max.
     */
    private int originalVolume = -999;
    /**
     * Playback and the volume change both use this stream, so the restore in onDestroy acts on the
     * same stream that was raised.
     */
    private int audioStreamType = AudioManager.STREAM_NOTIFICATION;
    private Intent thisIntent;

    public void onCreate(){
        super.onCreate();
    }

    private void log(String str){
        F.log("PanicRingService: " + str);
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");

        // Teardown and the volume restore run only if a player was built; a service stopped early
        // by a failed check leaves audio untouched.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            if(originalVolume != -999){
                AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(audioStreamType, originalVolume, 0);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system recreate the service with a null intent, which
        // handleCommand answers by stopping itself.
        return Service.START_STICKY;
    }

    public void handleCommand(Intent intent) {
        thisIntent = intent;

        if (!Settings.isLoggedIn()) {
            stopSelf();
            return;
        }

        if (intent == null) {
            stopSelf();
            return;
        }

        String name = intent.getStringExtra("name");
        int userid = intent.getIntExtra("userid", 0);
        String msg = intent.getStringExtra("msg");
        int eventid = intent.getIntExtra("eventid", 0);
        String time = intent.getStringExtra("time");
        // A missing string, or an id left at its default of 0 because the extra is absent, aborts
        // before going foreground.
        if(name == null || userid == 0 || msg == null || eventid == 0 || time == null){
            stopSelf();
            return;
        }

        Notification notification = NotifyManager.getPanicNotification(this, name, userid, msg, eventid, time);
        // The notification id comes from the event id, so repeat commands for one event reuse one
        // id; eventid 7 gives the hash of "panic7".
        startForeground(("panic" + eventid).hashCode(), notification);
        log("start and go foreground");

        int state = intent.getIntExtra("key", 0);

        // The existing player is reused, so later commands only change playback state instead of
        // starting a second alarm.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm);

                mMediaPlayer.setAudioStreamType(audioStreamType);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Once setDataSource returns, the player no longer needs this descriptor, so it
                // can be closed here.
                afd.close();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setVolume(1f, 1f);
                mMediaPlayer.prepare();

                final AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                SharedPreferences sp = F.getDefaultSharedPreferences(getApplicationContext());
                // Any stored value other than "max" leaves the stream at the user's level; when
                // nothing is stored, the default is "max".
                String wantvolume = sp.getString("panicbutton_volume", "max");
                if(wantvolume.equals("max")){
                    originalVolume = audio.getStreamVolume(audioStreamType);
                    int maxVolume = audio.getStreamMaxVolume(audioStreamType);
                    audio.setStreamVolume(audioStreamType, maxVolume, 0);

                    mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            audio.setStreamVolume(audioStreamType, originalVolume, 0);
                        }
                    });
                }

            } catch (Exception e) {
                // A failure while loading or preparing is only printed; the player object is still
                // kept, and the state switch below runs on it.
                e.printStackTrace();
            }
        }

        // 0, the default, starts the alarm if it is silent; 1 pauses it; 2 pauses and rewinds so
        // the next start plays from the beginning; other values do nothing.
        if(state == 0){
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }else if (state == 1) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }else if(state == 2){
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayer.seekTo(0);
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
