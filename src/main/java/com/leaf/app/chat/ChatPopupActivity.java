package com.leaf.app.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.leaf.app.util.NotifyManager;

public class ChatPopupActivity extends BaseChatActivity {

	public static ChatPopupActivity instance = null;

	public UnreadAudioChatDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		int skipLock = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		this.getWindow().addFlags(skipLock);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		dialog = new UnreadAudioChatDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				instance.dialog.markAllAsRead();
				instance.dialog.clearMem();

				NotifyManager.notifyUnreadChats(ctx, false);

				finish();
			}
		});

		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		dialog = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (dialog.isShowing()) {
			dialog.onNewIntent();
		}
	}

}
