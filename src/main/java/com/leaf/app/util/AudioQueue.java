/*
 * Plays sounds one at a time from a static first-in, first-out queue of AudioQueueItem. Each item
 * names a file or a raw resource and carries optional callbacks for before start, after finish or
 * stop, and on error. playOrAddToQueue enqueues an item and then either starts playback when idle
 * or cuts short a skipable current item. _playNext moves the queue head into currentPlayingItem,
 * and _playCurrent prepares a new MediaPlayer for it. Completion, error and stopSound all go
 * through _resetMediaPlayer, which clears currentPlayingItem and releases the player, and then
 * call _playNext, so the queue keeps advancing until it is empty.
 */
package com.leaf.app.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.leaf.app.chat.ChatHelper;
import com.leaf.appsdk.LeafAppSDKManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;

public class AudioQueue {
	public enum AudioSource {
		Independent, // no specific reason to be played
		SingleChat, //play from single chat page (other people's Audio source)
		EventChat, //play from event chat page (other people's Audio source)
		EventSound, //event-related sound (e.g. yammer out sound, another staff join sound ...)
		WalkieTalkie
	}

	/**
	 * Created on demand in _playCurrent and released and set to null after every item, so each
	 * item plays on a new instance.
	 */
	public static MediaPlayer mediaPlayer;

	public static class AudioQueueItem {
		File file;
		int rawResId; //val from R class
		AudioSource audiosource;
		/**
		 * When true, adding another item while this one is playing stops this one through
		 * stopSound.
		 */
		boolean skipable;
		/**
		 * No constructor sets this, so callers set it after construction. When true the player
		 * uses STREAM_RING.
		 */
		public boolean forceSpeaker;
		Runnable runnable_before;
		Runnable runnable_after;
		Runnable runnable_error;

		public AudioQueueItem(File f, ChatHelper.ChatPage page, boolean skipable, Runnable runnable_before,
				Runnable runnable_after, Runnable runnable_error){
			file = f;
			this.skipable = skipable;
			// Any page other than Single or Event leaves audiosource null. rawResId stays 0, so
			// playback uses the file.
			if(page == ChatHelper.ChatPage.Single){
				audiosource = AudioSource.SingleChat;
			}else if (page == ChatHelper.ChatPage.Event){
				audiosource = AudioSource.EventChat;
			}

			this.runnable_before = runnable_before;
			this.runnable_after = runnable_after;
			this.runnable_error = runnable_error;
		}

		public AudioQueueItem(int resId, AudioSource audiosource, boolean skipable, Runnable runnable_before,
				Runnable runnable_after, Runnable runnable_error) {
			this.rawResId = resId;
			this.audiosource = audiosource;
			this.skipable = skipable;
			this.runnable_before = runnable_before;
			this.runnable_after = runnable_after;
			this.runnable_error = runnable_error;
		}

		public AudioQueueItem(File f, AudioSource audiosource, boolean skipable, Runnable runnable_before,
				Runnable runnable_after, Runnable runnable_error){
			file = f;
			this.audiosource = audiosource;
			this.skipable = skipable;
			this.runnable_before = runnable_before;
			this.runnable_after = runnable_after;
			this.runnable_error = runnable_error;
		}
	}
	/**
	 * Holds only waiting items, because the playing one is moved out into currentPlayingItem. It
	 * is created lazily by getQueue, which every method here goes through.
	 */
	public static LinkedList<AudioQueueItem> queue;
	public static AudioQueueItem currentPlayingItem;

	private static LinkedList<AudioQueueItem> getQueue(){
		if(queue == null){
			queue = new LinkedList<AudioQueueItem>();
		}
		return queue;
	}

	public static boolean isPlayingSound = false;
	
	public static void playOrAddToQueue(AudioQueueItem item){
		// The duplicate check covers only waiting items, so a sound that is already playing can be
		// queued again.
		if(AudioQueue.hasFile(item.file, item.rawResId)){
			return;
		}

		getQueue().add(item);
		if(item.file != null) {
			F.log("AudioQueue: added file = " + item.file.getAbsolutePath());
		}
		// Stopping a skipable current item runs its after callback and starts the queue head,
		// which is this new item only if nothing else was waiting.
		if(currentPlayingItem != null){
			if(currentPlayingItem.skipable){ //drop the playing one now
				AudioQueue.stopSound(currentPlayingItem.file, currentPlayingItem.rawResId);
			}
		}else{
			// Being idle with exactly one queued item means the queue was empty before this add.
			if(AudioQueue.getQueue().size() == 1) {
				_playNext();
			}
		}
	}

	private static void _playNext(){
		if(AudioQueue.getQueue().size() == 0){
			return;
		}

		currentPlayingItem = AudioQueue.getQueue().removeFirst();
		_playCurrent();
	}

	private static void _playCurrent(){
		if(currentPlayingItem == null){
			return;
		}

		boolean error = false;

		// Because the player is new after each _resetMediaPlayer, a STREAM_RING setting never
		// carries over to the next item.
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		if(currentPlayingItem.forceSpeaker) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		}

		try {
			if(currentPlayingItem.file != null){
				// The stream is closed as soon as setDataSource returns; playback does not need
				// the caller to keep it open.
				FileInputStream fs = new FileInputStream(currentPlayingItem.file);
				try {
					mediaPlayer.setDataSource(fs.getFD());
				} finally {
					fs.close();
				}

			}else if(currentPlayingItem.rawResId > 0){
				// A raw resource sits inside the package file at an offset, so the descriptor,
				// start offset and length are all passed to setDataSource.
				Resources res = LeafAppSDKManager.context.getResources();
				AssetFileDescriptor afd = res.openRawResourceFd(currentPlayingItem.rawResId);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			}

			// An exception from opening the source or from prepare sends control to the error path
			// below.
			mediaPlayer.prepare();

		}catch(Exception e){
			e.printStackTrace();

			error = true;
		}

		if(error){
			if(currentPlayingItem.runnable_error != null) {
				try {
					currentPlayingItem.runnable_error.run();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			// A failed item never runs its before or after callback. _playNext then tries the next
			// item, recursing through consecutive failures.
			_resetMediaPlayer();
			_playNext(); //play next queue
			return;
		}
		
		// The before callback runs only after prepare has succeeded, just ahead of start.
		if(currentPlayingItem.runnable_before != null) {
			try {
				currentPlayingItem.runnable_before.run();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// Exceptions from the callback are caught so that the reset and the advance to the
				// next item still happen.
				if(currentPlayingItem.runnable_after != null) {
					try {
						currentPlayingItem.runnable_after.run();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}

				_resetMediaPlayer();
				_playNext();
			}
		});

		mediaPlayer.start();
	}

	public static void stopSound(File filename){
		stopSound(filename, 0);
	}

	public static void stopSound(int resId){
		stopSound(null, resId);
	}
	
	/**
	 * A match with the playing item, by absolute path or by non-zero resource id, runs its after
	 * callback and advances the queue. Otherwise the first waiting match is removed silently, with
	 * no callbacks.
	 */
	public static void stopSound(File filename, int resId){
		
		if(filename == null && resId == 0){
			return;
		}

		if(currentPlayingItem != null){
			// Paths are compared as getAbsolutePath strings, so two spellings of the same file,
			// such as one containing "..", do not match.
			if( ( (currentPlayingItem.file != null && filename != null && filename.getAbsolutePath().equals(currentPlayingItem.file.getAbsolutePath())  ) )
					|| ( currentPlayingItem.rawResId != 0 && currentPlayingItem.rawResId == resId )
							){
				if(currentPlayingItem.runnable_after != null){
					try {
						currentPlayingItem.runnable_after.run();
					}catch(Exception ee) {
						ee.printStackTrace();
					}
				}

				_resetMediaPlayer();
				_playNext(); //stop current playing, then start next queue
				return;
			}
		}
		_removeFile(filename, resId);
	}

	private static void _removeFile(File f, int resId){
		//remove the first queued item of this file
		if(AudioQueue.getQueue().size() == 0){
			return;
		}

		AudioQueueItem itemToRemove = null;

		for(AudioQueueItem item : getQueue()){
			// A null f skips the path test. Resource ids match only when positive, and the first
			// item matching either test is taken.
			if(item.file != null && f != null && item.file.getAbsolutePath().equals(f.getAbsolutePath())){
				itemToRemove = item;
				break;
			}else if(item.rawResId > 0 && item.rawResId == resId){
				itemToRemove = item;
				break;
			}
		}

		if(itemToRemove != null){
			getQueue().remove(itemToRemove);
		}
	}

	/**
	 * Returns true when any waiting item matches f by absolute path or matches resId when that id
	 * is positive.
	 */
	public static boolean hasFile(File f, int resId) {
		if(AudioQueue.getQueue().size() == 0){
			return false;
		}

		for(AudioQueueItem item : getQueue()){
			if(item.file != null && f != null && item.file.getAbsolutePath().equals(f.getAbsolutePath())){
				return true;
			}else if(item.rawResId >0 && resId == item.rawResId) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * currentPlayingItem is cleared before the null check, so the queue counts as idle even when
	 * no player exists. Stop, reset and release are each wrapped separately, so a failure in one
	 * still lets the later ones run.
	 */
	private static void _resetMediaPlayer(){

		currentPlayingItem = null;

		if(mediaPlayer == null){
			return;
		}

		try {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
		try {
			mediaPlayer.reset();
		}catch(Exception ee){
			ee.printStackTrace();
		}

		try {
			mediaPlayer.release();
			mediaPlayer = null;
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
}
