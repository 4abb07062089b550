/*
 * Runs a chat screen. It connects the text field, the send, attach and sticker buttons and a
 * press-and-hold voice recorder to a ChatHelper, which does the sending, loading and recording.
 * Chat rows are children of chatContent inside the scroll view sv. Each row is found by the string
 * form of its view tag: a chat id, or "-1" for a date separator. Two lazily created maps, keyed by
 * chat id, hold ChatItem objects; the context menu reads one of them to pick actions. A subclass
 * must call uiInitComplete before setupBasePage, which uses sv, and must set chatHelper before any
 * touch, click or result handler runs.
 */
package com.leaf.app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RelativeLayoutWithResizeListener;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.io.File;
import java.util.LinkedHashMap;

public class BaseChatActivity extends LeafActivity implements ChatInterface, View.OnClickListener {

	public final int chatsPerPage = 30;
	
	public RelativeLayoutWithResizeListener RLWithResizeListener;
	
	public LinearLayout chatContent;
	public MyScrollView sv;
	
	public View firstViewInSV;
	
	public ChatHelper chatHelper;
	
	/**
	 * -1 means no chat id has been recorded yet; resetAttributes restores this value.
	 */
	public int smallest_chatid = -1;
	public int biggest_chatid = -1;
	
	public String oldestDate;
	public String newestDate;
	/**
	 * Gates loading of older chats when the list is scrolled to the top.
	 */
	public boolean hasPrevPage;
	
	public File tempCameraFile;

	/**
	 * Insertion-ordered and keyed by chat id; created on first access by its getter and set back
	 * to null on reset and destroy.
	 */
	private LinkedHashMap<Integer, ChatItem> _chatIdAndChatItems;
	private LinkedHashMap<Integer, ChatItem> _unsentChatIdAndChatItems;
	
	/**
	 * The names serve as Bundle keys; onSaveInstanceState writes the draft message under
	 * msgETText.
	 */
	private enum INSTANCESTATE {smallest_chatid, biggest_chatid, oldestDate, newestDate, hasPrevPage, msgETText}

	/**
	 * Start time of the current hold-to-talk press, compared on release to reject very short
	 * clips.
	 */
	private long recordMillis;
	
	/**
	 * Returns paging and lookup state to its starting values. When a handler exists, pending
	 * callbacks such as the automatic record release are dropped and a fresh Handler replaces it.
	 * chatHelper is told to shut down but the reference is kept.
	 */
	protected void resetAttributes() {
		smallest_chatid = -1;
		biggest_chatid = -1;
		resumeCount = 0;
	
		oldestDate = null;
		newestDate = null;
		
		RLWithResizeListener = null;
		
		firstViewInSV = null;

		_chatIdAndChatItems = null;
		_unsentChatIdAndChatItems = null;
	
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = new Handler();
		}
		
		if (chatHelper != null) chatHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// Wrapped so that a missing msgET view (null from findViewById) cannot stop the state
		// save.
		try {
			outstate.putString(INSTANCESTATE.msgETText.toString(), ((EditText) findViewById(R.id.msgET)).getText().toString());
		} catch (Exception e) { e.printStackTrace(); }
		super.onSaveInstanceState(outstate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the state is reset and the draft is restored, but only if msgET can
		// already be found at this point.
		if (savedInstanceState != null) {
			resetAttributes();
			EditText ET = (EditText) findViewById(R.id.msgET);
			if (ET != null) ET.setText(savedInstanceState.getString(INSTANCESTATE.msgETText.toString()));
		}
	}
	
	@Override
	protected void setupPage() {}
	@Override
	protected void onDestroy() {
		// Drops view references and maps, then shuts down and releases the helper.
		super.onDestroy();
		RLWithResizeListener = null;
		_chatIdAndChatItems = null;
		_unsentChatIdAndChatItems = null;
		firstViewInSV = null;
		chatContent = null;
		sv = null;
		if (chatHelper != null) {
			chatHelper.onDestroy();
			chatHelper = null;
		}
	}

	public void uiInitComplete() {
		// Must run after the layout is inflated; almost every other method depends on chatContent
		// and sv.
		chatContent = (LinearLayout) findViewById(R.id.chatContent);
		sv = (MyScrollView) findViewById(R.id.chatSV);
		sv.setHideNonVisibleImages(true);
		
		findViewById(R.id.attachbtn).setOnClickListener(this);
		findViewById(R.id.stickerbtn).setOnClickListener(this);
		
		// Minimum heights for the text field and record button are applied only on API 11 and
		// above.
		if (F.api11above()) {
			findViewById(R.id.msgET).setMinimumHeight(LeafUI.convertDpToPx(ctx, 48));
			findViewById(R.id.recordbtn).setMinimumHeight(LeafUI.convertDpToPx(ctx, 43));
		}
	}
	
	public File getTempCameraFile() {
		// Built once in the helper's photo folder and reused for every camera capture, so
		// chatHelper must already be set.
		if (tempCameraFile == null) tempCameraFile = new File(chatHelper.photofolderpath + ".tempchat.jpg");
		return tempCameraFile;
	}
	
	public void setupBasePage() {

		RLWithResizeListener = (RelativeLayoutWithResizeListener) findViewById(R.id.floatBtmRL);
		// When the floating bottom bar changes height, the scroll view and banner margins follow
		// it.
		RLWithResizeListener.setSizeChangedListener(new Runnable() { public void run() {
			refresh_marginBtm();
		}});

		// When the scroll view resizes, for example as the keyboard opens, it stays pinned to the
		// bottom only if already near it.
		sv.setSizeChangedListener(new Runnable() { public void run() {
			scrollBottomIfAtBottomHalf();
		}});
		
		sv.setScrolledTopRunnable(new Runnable() { public void run() {
			// Locking on ctx and clearing the flag before loading stops repeated top-scroll
			// callbacks from starting a second load until hasPrevPage is set true again.
			synchronized (ctx) {
				
				if (hasPrevPage) {
					hasPrevPage = false;
					chatHelper.load_old_chats();
				}
				
			}
		}});
		
		sv.setAlmostScrolledBottomRunnable(new Runnable() { 
		
			public void run() {
				// Hides the unseen-reply banner once the user is near the bottom.
				findViewById(R.id.unseenreplyTV).setVisibility(View.GONE);
			}
			
		});
		
		findViewById(R.id.sendbtn).setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space in the layout while the field is
		// empty.
		findViewById(R.id.sendbtn).setVisibility(View.INVISIBLE);
		
		if (LeafAppSDKManager.getIsSdkMode()) {
			// SDK mode, disable audio btn
			findViewById(R.id.audiobtn).setTag("disabled");
			findViewById(R.id.audiobtn).setVisibility(View.GONE);
		}
		
		((EditText) findViewById(R.id.msgET)).addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) {
				
				// Non-empty text swaps the audio button for the send button; empty text swaps them
				// back unless audio is disabled.
				if (s.toString().length() > 0) {
					findViewById(R.id.audiobtn).setVisibility(View.GONE);
					findViewById(R.id.sendbtn).setVisibility(View.VISIBLE);
				} else {
					if (findViewById(R.id.audiobtn).getTag() == null) 
						findViewById(R.id.audiobtn).setVisibility(View.VISIBLE);
					findViewById(R.id.sendbtn).setVisibility(View.INVISIBLE);
				}
				
			}});
		
		findViewById(R.id.audiobtn).setOnClickListener(this);

		// Ends a recording by dispatching a synthetic ACTION_UP to the record button, so it takes
		// the same stop-and-send path as a real release; it is scheduled 59 seconds after
		// recording starts.
		final Runnable letgoRunnable = new Runnable() {
			public void run() {
				F.log("let go");

				long time = System.currentTimeMillis();
				MotionEvent event = MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0);
				findViewById(R.id.recordbtn).dispatchTouchEvent(event);
			}
		};
		
		findViewById(R.id.recordbtn).setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				
				// The button is disabled during the 800 ms cooldown after a stop or cancel, so
				// presses in that window are ignored.
				if (v.isEnabled() == false) return false;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					if (chatHelper.isRecording == false) {
						F.log("start record");
						
						chatHelper.startRecording();
						recordMillis = System.currentTimeMillis();
						
						Runnable r = new Runnable() { public void run() {
							if (chatHelper.isRecording == false) return;
							
							findViewById(R.id.recording).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.recordbtn)).setText(R.string.slide_up_to_cancel);

							LeafUtility.vibrate(ctx, 40);
						}};
						
						// On API 11+ the recording indicator appears at once; on older versions it
						// appears after 750 ms, and only if recording is still active then.
						if (F.api11above()) r.run();
						else handler.postDelayed(r, 750);
						
						// 59 seconds,  auto let go
						handler.postDelayed(letgoRunnable, (60-1)* 1000); 
					}
					
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (chatHelper.isRecording == true) {
						// The finger has lifted, or the timeout fired itself, so the pending
						// automatic release is cancelled.
						handler.removeCallbacks(letgoRunnable);
						F.log("stop record");

						final Button recordbtn = ((Button) findViewById(R.id.recordbtn)); 
						recordbtn.setText(R.string.hold_to_talk);
						recordbtn.setEnabled(false);
						findViewById(R.id.recording).setVisibility(View.GONE);

						// Example: a 1200 ms hold stops and sends 400 ms later; a 300 ms hold
						// stops at once, shows a toast and sends nothing.
						if (System.currentTimeMillis() - recordMillis > 500) {
							handler.postDelayed(new Runnable() { public void run() {
								chatHelper.stopRecording();
								chatHelper.sendAudioChat();
						}}, 400);
						} else {
							chatHelper.stopRecording();
							LeafUtility.toast(ctx, R.string.duration_too_short);
						}
						
						// Re-enables the button 800 ms after release so an immediate second press
						// cannot start a new recording.
						handler.postDelayed(new Runnable() { public void run() {
							recordbtn.setEnabled(true);
						}}, 800);
						
						LeafUtility.vibrate(ctx, 40);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (chatHelper.isRecording == true) {

						// Y is relative to the button, so sliding more than 30 px above its top
						// edge cancels the clip.
						if (event.getY() < -30) {
							handler.removeCallbacks(letgoRunnable);
							
							F.log("cancel record");
							
							findViewById(R.id.canceled).setVisibility(View.VISIBLE);
							handler.postDelayed(new Runnable() { public void run() {
								findViewById(R.id.canceled).setVisibility(View.GONE);
							}}, 1000);
							
							// Clearing isRecording first makes the later ACTION_UP skip the send
							// path entirely.
							chatHelper.isRecording = false;
							chatHelper.stopRecording();

							final Button recordbtn = ((Button) findViewById(R.id.recordbtn)); 
							recordbtn.setEnabled(false);
							recordbtn.setText(R.string.hold_to_talk);
							findViewById(R.id.recording).setVisibility(View.GONE);

							LeafUtility.vibrate(ctx, 40);
							
							handler.postDelayed(new Runnable() { public void run() {
								recordbtn.setEnabled(true);
							}}, 800);
							
						}

					}
				}
				
				// Returning false lets the button continue its own touch handling.
				return false;
			}
		});

		findViewById(R.id.keyboardbtn).setOnClickListener(this);
		
	}
	
	/**
	 * Sets the bottom margins of the scroll view and the unseen-reply banner to the bottom bar's
	 * height, so content is not hidden under the bar. Both views must sit in FrameLayouts or the
	 * casts fail.
	 */
	public void refresh_marginBtm() {
		int btmH = findViewById(R.id.floatBtmRL).getHeight();
		FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams) sv.getLayoutParams();
		lpp.bottomMargin = btmH;
		sv.setLayoutParams(lpp);
		
		TextView unseenreplyTV = (TextView) findViewById(R.id.unseenreplyTV);
		lpp = (FrameLayout.LayoutParams) unseenreplyTV.getLayoutParams();
		lpp.bottomMargin = btmH;
		unseenreplyTV.setLayoutParams(lpp);
		
	}
	
	public boolean scrollBottomIfAtBottomHalf() {
		try {
			boolean scrollbottom = false;
			// Example: content height 3000, scrollY 2200, screen 1920; 800 < 1920, so it scrolls.
			// The scroll is posted so it runs after pending layout. A false return also covers
			// exceptions such as sv having no child.
			if (sv.getChildAt(0).getHeight() - sv.getScrollY() < LeafUI.getScreenHeight(ctx)) {
				scrollbottom = true;
				sv.post(new Runnable() { public void run() {
					try {
						sv.fullScroll(View.FOCUS_DOWN);
					} catch (Exception e) { e.printStackTrace(); }
				}});
			}
			return scrollbottom;
		} catch (Exception e) { e.printStackTrace(); }
		
		return false;
	}
	
	public void removeCenterDateViewWithDate(String date) {
		for (int i = 0; i < chatContent.getChildCount(); i ++) {
			Object tag = chatContent.getChildAt(i).getTag();
			// Date separators carry the tag "-1"; only the first one whose date text matches is
			// removed.
			if (tag != null && tag.toString().equals("-1")) {
				
				String curdate = ((TextView) chatContent.getChildAt(i).findViewById(R.id.date)).getText().toString();
				
				if (curdate.equals(date)) {
					chatContent.removeView(chatContent.getChildAt(i));
					break;
				}
				
			}
		}
	}
	
	public void addLatestDateViewIfNeeded() {
		boolean needtoadd = true;
		// Adds a separator for today only if newestDate is not already today's date string, then
		// records that date as newestDate.
		if (newestDate != null && newestDate.equals(LeafUtility.convertSqlDateTimeToDateString(ctx, LeafUtility.getSqlDateTimeString())))
			needtoadd = false;
	
	    if (needtoadd) {
	    	newestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, LeafUtility.getSqlDateTimeString()); 
	    	View dateView = ChatItem.getCenterDateView(ctx, chatContent, newestDate);
	    	chatContent.addView(dateView);
	    }
	}
	
	/**
	 * Returns the index of the first child whose tag string equals the given tag, or -1.
	 */
	public int getChatViewIndexByTag(String tag) {
		int index = -1;
		for (int i = 0; i < chatContent.getChildCount(); i ++) {
            Object tagobj = chatContent.getChildAt(i).getTag();
    	    if (tagobj != null && tagobj.toString().equals(tag)) {
    	    	index = i;
    	    	break;
    	    }
    	}

		return index;
	}
	
	/**
	 * Same search as getChatViewIndexByTag but returns the view, or null.
	 */
	public View getChatViewByTag(String tag) {
		View view = null;
		for (int i = 0; i < chatContent.getChildCount(); i ++) {
            Object tagobj = chatContent.getChildAt(i).getTag();
    	    if (tagobj != null && tagobj.toString().equals(tag)) {
    	    	view = chatContent.getChildAt(i);
    	    	break;
    	    }
    	}

		return view;
	}
	
	@Override
	public void performResumedActionIfActive() {
		// Marks the chat as read only when a context exists and the window is active.
		if (ctx == null) return;
		if (windowActive == false) return;

		chatHelper.markAsRead();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);

		// A new destination file is generated for every result, including cancelled or unrelated
		// ones.
		final File newFile = chatHelper.generateNewPhotoFile();
		F.log("newfilename="+newFile);
		
		// photo picked from gallery
		if (requestCode == 2888 && resultCode == RESULT_OK) {
			
			// Request 2888 is a gallery pick: its content is copied to a temp file, shown for
			// confirmation, resized with argument 500 into newFile, then sent.
			File photoFile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
			copyActivityResultGalleryContentToTempFile(data, photoFile);

			if (photoFile.exists() == true) {
				
				F.openConfirmPhotoActivity(ctx, photoFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
					public void OnCallback(File final_file) {
						UI.resizeJpegPhotoAndResave(final_file, newFile, 500);
						gotImageSuccess(newFile);
					}
				}, new Runnable() { public void run() {

				}});
				
			} else {
				
				// The gallery copy produced no file.
				F.toast(ctx, R.string.invalidrequest);
				
			}
			
		// photo taken with camera
		} else if (requestCode == 1888 && resultCode == RESULT_OK) {
			
			// Request 1888 is a camera capture written to the temp camera file; it is confirmed
			// and resized with argument 400 before sending.
			F.openConfirmPhotoActivity(ctx, getTempCameraFile().getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
				public void OnCallback(File final_file) {
					UI.resizeJpegPhotoAndResave(final_file, newFile, 400);
					gotImageSuccess(newFile);
				}
			}, new Runnable() { public void run() {

			}});

		}

	}
	
	private void gotImageSuccess(File renamedFile) {
		// Nothing is sent if the resize left no file at the destination.
		if (renamedFile.exists() == false) return;
		
		chatHelper.sendImageChat(renamedFile);
		
	}
	
	public LinkedHashMap<Integer, ChatItem> getChatIdAndChatItems() {
		if (_chatIdAndChatItems == null) _chatIdAndChatItems = new LinkedHashMap<Integer, ChatItem>();
		return _chatIdAndChatItems;
	}

	public LinkedHashMap<Integer, ChatItem> getUnsentChatIdAndChatItems() {
		if (_unsentChatIdAndChatItems == null) _unsentChatIdAndChatItems = new LinkedHashMap<Integer, ChatItem>();
		return _unsentChatIdAndChatItems;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.setHeaderTitle(R.string.actions);
		
		if (view.getTag() == null) return;
		// The view tag is parsed as a chat id; a missing tag or a result of 0 shows no items. The
		// chat id is used as each item id so onContextItemSelected can find the chat again.
		int chatid = LeafUtility.parseIntOrZero(view.getTag().toString());
		if (chatid == 0) return;
			
		if (getChatIdAndChatItems().containsKey(chatid)) {
			
			ChatItem chatItem = getChatIdAndChatItems().get(chatid);
			if (chatItem.type == ChatItem.ChatItemType.Text) {
				menu.add(0, chatid, 0, R.string.share);
				menu.add(0, chatid, 0, R.string.copy);
			} else if (chatItem.type == ChatItem.ChatItemType.Image) {
				menu.add(0, chatid, 0, R.string.share);
			} else if (chatItem.type == ChatItem.ChatItemType.Audio) {
				menu.add(0, chatid, 0, R.string.share);
			}
			
			// Delete is offered only on a single-chat page.
			if (chatHelper.chatpage == ChatHelper.ChatPage.Single)
				menu.add(0, chatid, 0, R.string.delete);
	    	
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// All items share the chat id, so the action is chosen by comparing the title with
		// localized strings. The method returns false for an unknown chat or title.
		int chatid = item.getItemId();
		
		if (getChatIdAndChatItems().containsKey(chatid)) {
			
			ChatItem chatItem = getChatIdAndChatItems().get(chatid);

			if (item.getTitle().equals(getString(R.string.share))) {
				
				if (chatItem.type == ChatItem.ChatItemType.Text) {
					LeafUtility.shareText(ctx, chatItem.msg);
				} else if (chatItem.type == ChatItem.ChatItemType.Image) {
					// Image and audio chats are shared from the helper's folders using the stored
					// file name.
					LeafUtility.sharePhoto(ctx, chatHelper.photofolderpath + chatItem.filename);
				} else if (chatItem.type == ChatItem.ChatItemType.Audio) {
					LeafUtility.shareAudio(ctx, chatHelper.soundfolderpath + chatItem.filename);
				}
				
			} else if (item.getTitle().equals(getString(R.string.copy))) {
				
				if (chatItem.type == ChatItem.ChatItemType.Text) {
					LeafUtility.copyText(ctx, chatItem.msg);
					LeafUtility.toast(ctx, R.string.copied);
				}

			} else if (item.getTitle().equals(getString(R.string.delete))) {
				if (chatHelper.chatpage == ChatHelper.ChatPage.Single)
					chatHelper.deleteSingleChat(chatid);
			} else {
				return false;
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.sendbtn) {
			// sendmessage
			EditText msgET = (EditText) findViewById(R.id.msgET);
			// The message is trimmed and whitespace-only input is ignored; the field is cleared
			// before the helper sends.
			String message = msgET.getText().toString().trim();
			if (message.length() > 0) {
				msgET.setText("");
				chatHelper.sendTextChat(message);
			}
			
		} else if (view.getId() == R.id.stickerbtn) { 
			
			chatHelper.selectStickerPopup();

		} else if (view.getId() == R.id.attachbtn) {
			
			// Offers two choices that start a gallery pick or a camera capture through the helper;
			// their results return through onActivityResult.
			UI.showSelectionDialog(ctx, getString(R.string.attach), new String[] {getString(R.string.choose_photo), getString(R.string.take_photo)}, new Runnable[] {new Runnable() { public void run() {
				chatHelper.getGalleryPhoto();
			}}, new Runnable() { public void run() {
				chatHelper.getCameraPhoto();
			}}}, new int[] {R.drawable.select_gallery, R.drawable.select_camera});
			
		} else if (view.getId() == R.id.audiobtn) {
			
			// Once RECORD_AUDIO is granted, the bar switches to voice mode: the record button and
			// keyboard toggle are shown and the text field is made INVISIBLE so the layout keeps
			// its space.
			__requestPermission("android.permission.RECORD_AUDIO", new Runnable() { public void run() {
				findViewById(R.id.keyboardbtn).setVisibility(View.VISIBLE);
				findViewById(R.id.audiobtn).setVisibility(View.GONE);
				findViewById(R.id.msgET).setVisibility(View.INVISIBLE);
				findViewById(R.id.recordbtn).setVisibility(View.VISIBLE);
				findViewById(R.id.mic_img).setVisibility(View.VISIBLE);
				findViewById(R.id.recording).setVisibility(View.GONE);
			}}, 0, true);

		} else if (view.getId() == R.id.keyboardbtn) {

			// Returns to text mode by reversing the voice-mode visibility changes.
			findViewById(R.id.keyboardbtn).setVisibility(View.GONE);
			findViewById(R.id.audiobtn).setVisibility(View.VISIBLE);
			findViewById(R.id.msgET).setVisibility(View.VISIBLE);
			findViewById(R.id.recordbtn).setVisibility(View.GONE);
			findViewById(R.id.mic_img).setVisibility(View.GONE);
			findViewById(R.id.recording).setVisibility(View.GONE);
			
		}
		
	}
}
