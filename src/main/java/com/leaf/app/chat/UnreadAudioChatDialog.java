package com.leaf.app.chat;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafDialog;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

/**
 * The voice-message popup over the lock screen: the unread voice messages of the user who sent the
 * newest one, played as they load (chat_voice_popup is on), and a hold-to-talk button to answer
 * that user.
 */
public class UnreadAudioChatDialog extends LeafDialog {

    private final ChatPopupActivity act;
    private long recordMillis;

    public UnreadAudioChatDialog(ChatPopupActivity act) {
        super(act);
        this.act = act;
        setOwnerActivity(act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_unread_audio_chat);
        act.chatContent = (LinearLayout) findViewById(R.id.chatContent);

        findViewById(R.id.closebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button recordbtn = (Button) findViewById(R.id.recordbtn);
        recordbtn.setVisibility(F.hasMicrophonePermission(act) ? View.VISIBLE : View.GONE);
        recordbtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChatHelper helper = UnreadAudioChatDialog.this.act.chatHelper;
                if (helper == null) return false;
                if (event.getAction() == MotionEvent.ACTION_DOWN && !helper.isRecording) {
                    helper.startRecording();
                    recordMillis = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP && helper.isRecording) {
                    helper.stopRecording();
                    // As in the chat page, 500 ms or less is too short to send.
                    if (System.currentTimeMillis() - recordMillis > 500) {
                        helper.sendAudioChatInPopup();
                    } else {
                        LeafUtility.toast(getContext(), R.string.duration_too_short);
                    }
                }
                return false;
            }
        });

        load();
        LeafUI.makeDialogFullWidth(this);
    }

    /**
     * Shows the unread voice messages of the newest sender. Messages already shown stay; a newer
     * sender replaces the list.
     */
    private void load() {
        DB db = DB.getInstance(act);
        int userid = LeafUtility.parseIntOrZero(db.queryDBFor1Item("SELECT single_withuserid FROM chats WHERE isincoming = 1 AND type = 'audio' AND read = 0 AND NOT deleted = 1 ORDER BY chatid DESC LIMIT 1"));
        if (userid <= 0) return;
        if (act.chatHelper == null || act.chatHelper.identity_field_value != userid) {
            clearMem();
            act.chatHelper = new ChatHelper(act, ChatHelper.ChatPage.Single, userid);
        }
        ((TextView) findViewById(R.id.title)).setText(DB.getUserName(act, userid));

        ArrayList<ChatItem> newItems = new ArrayList<>();
        try {
            db.beginTransaction(false);
            Cursor c = db.rawQuery("SELECT * FROM chats WHERE single_withuserid = " + userid + " AND isincoming = 1 AND type = 'audio' AND read = 0 AND NOT deleted = 1 ORDER BY chatid ASC");
            while (c.moveToNext()) {
                ChatItem item = act.chatHelper.getChatItemFromCursor(c);
                if (!act.getChatIdAndChatItems().containsKey(item.chatid)) newItems.add(item);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        for (ChatItem item : newItems) {
            act.getChatIdAndChatItems().put(item.chatid, item);
            act.chatContent.addView(item.toView(act, act.chatContent));
        }
    }

    /**
     * Marks the shown sender's chats as read.
     */
    public void markAllAsRead() {
        if (act.chatHelper != null) act.chatHelper.markAsRead();
    }

    /**
     * Drops the shown messages and the chat helper.
     */
    public void clearMem() {
        if (act.chatContent != null) act.chatContent.removeAllViews();
        act.getChatIdAndChatItems().clear();
        if (act.chatHelper != null) {
            act.chatHelper.onDestroy();
            act.chatHelper = null;
        }
    }

    /**
     * Another voice message arrived while the popup is open.
     */
    public void onNewIntent() {
        load();
    }
}
