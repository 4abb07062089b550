/*
 * Runs one chat screen for a single user, an announcement, an emergency event or a calendar event.
 * The constructor maps the chat kind to its SQLite table, column names and media folders, and
 * every query reads those fields. Each outgoing message is first saved as a row in unsentchats and
 * shown as a "sending" item keyed by that row's id; SendChatRunnable then posts it on a background
 * thread. On success it writes the real row under the server's chatid, deletes the draft and swaps
 * the view. Display relies on load_old_chats, which pages backward in steps of 30, and
 * update_conversation, which appends newer rows; both keep the activity's smallest_chatid,
 * biggest_chatid, date markers and id-to-item maps up to date.
 */
package com.leaf.app.chat;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.ibbhub.mp3recorderlib.Mp3Recorder;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbChat;
import com.leaf.app.util.API;
import com.leaf.app.util.AudioQueue;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance method builds its SQL and file paths from the fields the constructor sets, so the
 * chatpage passed in decides which table, which id column and which media folder each call
 * touches.
 */
public class ChatHelper {
    /**
     * These names are spliced straight into SQL strings and file paths. fromuserid_field_name
     * stays empty for Single chats, because getChatItemFromCursor reads the isincoming column
     * there instead of a sender column.
     */
    public String sqlite_chat_table, identity_field_name, chatid_field_name,
            unsentchats_identity_field_name, photofolderpath, soundfolderpath,
            webphotofolder, websoundfolder, fromuserid_field_name;
    /**
     * Id of the other user, announcement, event or calendar event. It is compared against
     * identity_field_name in the chat table and unsentchats_identity_field_name in unsentchats,
     * and it also prefixes generated photo and sound file names.
     */
    public int identity_field_value = 0;
    /**
     * startRecording sets this to true and stopRecording sets it to false. The 59 second limit
     * runnable stops the recorder but does not clear this flag.
     */
    public boolean isRecording = false;
    /**
     * Non-null from startRecording until stopRecording or onDestroy; both of those stop it and set
     * it back to null.
     */
    private Mp3Recorder recorder = null;
    public enum ChatPage {Single, Announcement, Event, CalendarEvent};
    public ChatPage chatpage;
    /**
     * When enableUserOptionsPopup is false, getChatItemFromCursor calls disableUserOptionsPopup on
     * every item it builds.
     */
    public boolean refreshedStickerAPI = false, enableUserOptionsPopup = true;
    /**
     * onDestroy sets this to null. The API callback in deleteSingleChat checks for that; most
     * other instance methods dereference ctx without a check.
     */
    public BaseChatActivity ctx;

    /**
     * All four ChatPage values have a branch, so every string field is set for any non-null
     * chatpage. ctx is only stored here, which lets the static folder helpers pass null.
     */
    public ChatHelper(BaseChatActivity ctx, ChatPage chatpage, int identity_field_value) {
        this.ctx = ctx;
        this.chatpage = chatpage;
        this.identity_field_value = identity_field_value;

        if (chatpage == ChatPage.Single) {
            sqlite_chat_table = "chats";
            identity_field_name = "single_withuserid";
            chatid_field_name = "chatid";
            unsentchats_identity_field_name = "withuserid";
            photofolderpath = F.CHATPHOTO_FOLDER_PATH;
            soundfolderpath = F.CHATSOUND_FOLDER_PATH;
            webphotofolder = "chatphotos";
            websoundfolder = "chatsounds";
            fromuserid_field_name = "";
        } else if (chatpage == ChatPage.Announcement) {
            sqlite_chat_table = "announcement_chats";
            identity_field_name = "announcementid";
            chatid_field_name = "announcement_chatid";
            unsentchats_identity_field_name = "withannouncementid";
            photofolderpath = F.ANNOUNCEMENTPHOTO_FOLDER_PATH;
            soundfolderpath = F.ANNOUNCEMENTSOUND_FOLDER_PATH;
            webphotofolder = "announcementphotos";
            websoundfolder = "announcementsounds";
            fromuserid_field_name = "fromuserid";
        } else if (chatpage == ChatPage.Event) {
            sqlite_chat_table = "emergency_chats";
            identity_field_name = "eventid";
            chatid_field_name = "emergency_chatid";
            unsentchats_identity_field_name = "withemergencyeventid";
            photofolderpath = F.EMERGENCYPHOTO_FOLDER_PATH;
            soundfolderpath = F.EMERGENCYSOUND_FOLDER_PATH;
            webphotofolder = "emergencyphotos";
            websoundfolder = "emergencysounds";
            fromuserid_field_name = "fromuserid";
        } else if (chatpage == ChatPage.CalendarEvent) {
            sqlite_chat_table = "calendarevent_chats";
            identity_field_name = "calendareventid";
            chatid_field_name = "calendarevent_chatid";
            unsentchats_identity_field_name = "withcalendareventid";
            photofolderpath = F.CALENDARPHOTO_FOLDER_PATH;
            soundfolderpath = F.CALENDARSOUND_FOLDER_PATH;
            webphotofolder = "calendarphotos";
            websoundfolder = "calendarsounds";
            fromuserid_field_name = "fromuserid";
        }
    }

    /**
     * Builds a throwaway helper only to reuse the constructor's folder mapping; the null ctx and
     * zero id are harmless because only soundfolderpath is read.
     */
    public static String getSoundFolderPath(ChatPage chatpage) {
        ChatHelper helper = new ChatHelper(null, chatpage, 0);
        return helper.soundfolderpath;
    }

    /**
     * Same throwaway-helper approach as getSoundFolderPath, returning the photo folder for the
     * given chat kind.
     */
    public static String getPhotoFolderPath(ChatPage chatpage) {
        ChatHelper helper = new ChatHelper(null, chatpage, 0);
        return helper.photofolderpath;
    }

    /**
     * Sets read to 1 on every unread row of this conversation in the current table; the read = 0
     * filter leaves rows that are already read untouched.
     */
    public void markAsRead() {
        DB.getInstance(ctx).executeWithTransaction("UPDATE " + sqlite_chat_table +
                " SET read = 1 WHERE " + identity_field_name + " = " + identity_field_value +
                " AND read = 0");
    }

    /**
     * Saves the text as a draft in unsentchats, shows it at once as a sending item, then hands the
     * draft id to a background sender. The draft id is not returned by the insert, so it is found
     * again by matching conversation and text.
     */
    public void sendTextChat(String text) {
        DB.getInstance(ctx).executeWithTransaction("INSERT INTO unsentchats (" +
                unsentchats_identity_field_name + ", unsentmessage) VALUES (" +
                identity_field_value + ", '" + DB.escapeSql(text) + "')");

        // ORDER BY unsentchatid DESC LIMIT 1 picks the newest match, so if drafts 12 and 15 both
        // hold "hi", the lookup returns 15, the row just inserted. An empty result parses to 0,
        // and then nothing is shown or sent, although the draft row stays in the table.
        int unsent_chatid = LeafUtility.parseIntOrZero(
                DB.getInstance(ctx).queryDBFor1Item("SELECT unsentchatid FROM unsentchats " +
                        "WHERE " + unsentchats_identity_field_name + " = " + identity_field_value +
                        " AND unsentmessage = '" + DB.escapeSql(text) +
                        "' ORDER BY unsentchatid DESC LIMIT 1"));
        if (unsent_chatid > 0) {
            ChatItem.TextChatItem chatItem =
                    new ChatItem.TextChatItem(unsent_chatid,
                            text,
                            LeafUtility.getSqlDateTimeString(),
                            false,
                            true);
            // The sending state must be set before toView so the first rendered view already shows
            // it.
            chatItem.setSending();
            // Adding the date header first keeps it above the new message, since addView appends.
            ctx.addLatestDateViewIfNeeded();
            ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent));
            // Registered under the draft id, not a server chatid, so
            // SendChatRunnable.processResponse can find this item and replace its view once the
            // send finishes.
            ctx.getUnsentChatIdAndChatItems().put(unsent_chatid, chatItem);
            // The scroll is only attempted here; the network send has not started yet, so the item
            // appears before any server round trip.
            ctx.scrollBottomIfAtBottomHalf();

            sendChatAsync(unsent_chatid);
        }
    }

    /**
     * Only the file name is stored in the draft. SendChatRunnable later rebuilds the full path
     * from the fixed photo folder for the chat kind, so the file must already sit in that folder.
     */
    public void sendImageChat(File file) {
        DB.getInstance(ctx).executeWithTransaction("INSERT INTO unsentchats (" +
                unsentchats_identity_field_name + ", unsent_image_filename) VALUES (" +
                identity_field_value + ", '" + DB.escapeSql(file.getName()) + "')");

        // Finds the draft id again by matching the escaped file name. Two drafts with the same
        // name resolve to the newer one.
        int unsent_chatid = LeafUtility.parseIntOrZero(
                DB.getInstance(ctx).queryDBFor1Item("SELECT unsentchatid FROM unsentchats " +
                        "WHERE " + unsentchats_identity_field_name + " = " + identity_field_value +
                        " AND unsent_image_filename = '" + DB.escapeSql(file.getName()) +
                        "' ORDER BY unsentchatid DESC LIMIT 1"));
        if (unsent_chatid > 0) {
            ChatItem.ImageChatItem chatItem =
                    new ChatItem.ImageChatItem(unsent_chatid,
                            file.getName(),
                            LeafUtility.getSqlDateTimeString(),
                            false,
                            true);
            chatItem.setSending();
            ctx.addLatestDateViewIfNeeded();
            ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent));
            ctx.getUnsentChatIdAndChatItems().put(unsent_chatid, chatItem);
            ctx.scrollBottomIfAtBottomHalf();

            sendChatAsync(unsent_chatid);
        }
    }

    /**
     * The sticker is stored as JSON with keys "set" and "sticker". The same JSON string is both
     * saved and used to look the draft up, so both statements see an identical value.
     */
    public void sendStickerChat(String stickerName, String stickerSet) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("set", stickerSet);
            obj.put("sticker", stickerName);
            String json = obj.toString();

            // From here on the steps match sendTextChat, with unsent_sticker_json as the content
            // column.
            DB.getInstance(ctx).executeWithTransaction("INSERT INTO unsentchats (" +
                    unsentchats_identity_field_name + ", unsent_sticker_json) VALUES (" +
                    identity_field_value + ", '" + DB.escapeSql(json) + "')");

            int unsent_chatid = LeafUtility.parseIntOrZero(
                    DB.getInstance(ctx).queryDBFor1Item("SELECT unsentchatid FROM unsentchats " +
                            "WHERE " + unsentchats_identity_field_name + " = " + identity_field_value +
                            " AND unsent_sticker_json = '" + DB.escapeSql(json) +
                            "' ORDER BY unsentchatid DESC LIMIT 1"));
            if (unsent_chatid > 0) {
                ChatItem.StickerChatItem chatItem =
                        new ChatItem.StickerChatItem(unsent_chatid,
                                json,
                                LeafUtility.getSqlDateTimeString(),
                                false,
                                true);
                chatItem.setSending();
                ctx.addLatestDateViewIfNeeded();
                ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent));
                ctx.getUnsentChatIdAndChatItems().put(unsent_chatid, chatItem);
                ctx.scrollBottomIfAtBottomHalf();

                sendChatAsync(unsent_chatid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the fixed temporary recording to a unique name before queuing it, so the next
     * recording can reuse the temp path without overwriting a message that is still sending.
     */
    public void sendAudioChat() {
        // The name is identity value, underscore, epoch seconds, ".mp3"; for example, id 42 at
        // second T gives soundfolderpath + "42_T.mp3".
        File new_file = generateNewSoundFile();
        File temp_file = getTempSoundFile();

        // renameTo returns false, for example, when no temp recording exists; that case only shows
        // an error toast and writes no draft.
        if (temp_file.renameTo(new_file)) {

            DB.getInstance(ctx).executeWithTransaction("INSERT INTO unsentchats (" +
                    unsentchats_identity_field_name + ", unsent_sound_filename) VALUES (" +
                    identity_field_value + ", '" + DB.escapeSql(new_file.getName()) + "')");

            int unsent_chatid = LeafUtility
                    .parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item(
                            "SELECT unsentchatid FROM unsentchats WHERE " + unsentchats_identity_field_name +
                                    " = " + identity_field_value + " AND unsent_sound_filename = '" +
                                    DB.escapeSql(new_file.getName()) + "' ORDER BY unsentchatid " +
                                    "DESC LIMIT 1"));
            if (unsent_chatid > 0) {
                ChatItem.AudioChatItem chatItem = new ChatItem.AudioChatItem(
                        unsent_chatid, new_file.getName(), LeafUtility.getSqlDateTimeString(),
                        false, true);
                chatItem.setSending();
                ctx.addLatestDateViewIfNeeded();
                ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent));
                ctx.getUnsentChatIdAndChatItems().put(unsent_chatid, chatItem);
                ctx.scrollBottomIfAtBottomHalf();

                sendChatAsync(unsent_chatid);
            }

        } else {
            // Without a renamed file there is no draft and no chat item, so the user only gets
            // this toast.
            LeafUtility.toast(ctx, R.string.error);
        }
    }

    /**
     * Same draft steps as sendAudioChat, but no chat item is added to a list. The popup's
     * "sending" view is shown instead, and the true flag makes processResponse report the result
     * by toast. ctx must be a ChatPopupActivity for the cast to succeed.
     */
    public void sendAudioChatInPopup() {
        File new_file = generateNewSoundFile();
        File temp_file = getTempSoundFile();

        if (temp_file.renameTo(new_file)) {
            DB.getInstance(ctx).executeWithTransaction("INSERT INTO unsentchats (" +
                    unsentchats_identity_field_name + ", unsent_sound_filename) VALUES (" +
                    identity_field_value + ", '" + DB.escapeSql(new_file.getName()) + "')");

            int unsent_chatid = LeafUtility
                    .parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item(
                            "SELECT unsentchatid FROM unsentchats WHERE " + unsentchats_identity_field_name +
                                    " = " + identity_field_value + " AND unsent_sound_filename = '" +
                                    DB.escapeSql(new_file.getName()) + "' ORDER BY unsentchatid " +
                                    "DESC LIMIT 1"));
            if (unsent_chatid > 0) {
                LeafUtility.toast(ctx, R.string.sending);
                ((ChatPopupActivity) ctx).dialog.findViewById(R.id.sending).setVisibility(View.VISIBLE);
                // The flag passed here makes the runnable skip the unsent-item map, which this
                // path never filled.
                sendChatAsync(unsent_chatid, true);
            }
        } else {
            LeafUtility.toast(ctx, R.string.error);
        }
    }

    /**
     * Queues the file with three callbacks: on start it warns when the volume reads below 30, on
     * finish it calls finishHandler, and on error it shows a toast. finishHandler is called
     * without a null check, so callers must pass one.
     */
    public void playSound(File file, final Runnable finishHandler) {
        AudioQueue.playOrAddToQueue(new AudioQueue.AudioQueueItem(
                file,
                chatpage,
                true,
                new Runnable() {
                    @Override
                    public void run() {
                        if (LeafUtility.getCurrentVolume(ctx) < 30) {
                            LeafUtility.toast(ctx, R.string.turn_up_volume);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        finishHandler.run();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        LeafUtility.toast(ctx, R.string.failed_to_play);
                    }
                }
        ));
    }

    public void sendChatAsync(int unsent_chatid) {
        sendChatAsync(unsent_chatid, false);
    }

    /**
     * A new thread is started for each send, with no pooling, so sends queued close together run
     * at the same time.
     */
    public void sendChatAsync(int unsent_chatid, boolean is_in_audio_chat_popup) {
        new Thread(new SendChatRunnable(ctx, unsent_chatid, is_in_audio_chat_popup)).start();
    }

    /**
     * Does nothing unless the chat is already known in the activity's chatid map. The server
     * delete runs first; the local soft delete, conversation update and view removal happen only
     * after an ok response. The SQL names the chats table directly, so this acts on single chats
     * whatever the chatpage.
     */
    public void deleteSingleChat(int chatid) {
        if (ctx.getChatIdAndChatItems().containsKey(chatid)) {
            final ChatItem chatItem = ctx.getChatIdAndChatItems().get(chatid);

            ctx.__showLoadingIndicator(false);

            API.postAsync(ctx, "chat/delete-chat.php", "chatid=" + chatid, new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse resp) {
                    // onDestroy may have set ctx to null before the response arrives; returning
                    // here avoids touching a destroyed screen.
                    if (ctx == null) {
                        return;
                    }
                    ctx.__hideLoadingIndicator();
                    if (resp.ok()) {
                        // Rows are marked deleted rather than removed; every query in this class
                        // filters them out with NOT deleted = 1.
                        DB.getInstance(ctx).executeWithTransaction("UPDATE chats " +
                                "SET deleted = 1 WHERE chatid = " + chatid);

                        // Recomputes the newest remaining chat. For chats 5, 7 and 9, deleting 9
                        // yields 7, and the conversations row is repointed to 7. If no chat
                        // remains, the result is empty and the conversation row is deleted
                        // instead.
                        String lastchatid = DB.getInstance(ctx).queryDBFor1Item(
                                "SELECT chatid FROM chats WHERE NOT deleted = 1 AND " +
                                        "single_withuserid = " + identity_field_value +
                                        " ORDER BY chatid DESC LIMIT 1");
                        if (lastchatid.length() == 0) {
                            DB.getInstance(ctx).executeWithTransaction(
                                    "DELETE FROM conversations WHERE withuserid = " +
                                            identity_field_value);
                        } else {
                            DB.getInstance(ctx).executeWithTransaction(
                                    "INSERT OR REPLACE INTO conversations " +
                                            "(withuserid, lastchatid) " +
                                            "VALUES (" + identity_field_value +
                                            ", " + lastchatid + ")");
                        }

                        LeafUtility.toast(ctx, R.string.deleted);

                        // Removes any local media file that belongs to the deleted item, as
                        // handled by DbChat.
                        DbChat.deleteFileFromChatItem(chatItem);

                        // The database work above runs even when the activity has finished; only
                        // the view and map updates are skipped then.
                        if (!ctx.finished) {
                            NotifyManager.notifyActivity(ctx, "newchat");

                            // Sent chat views are tagged with the plain chatid string, while
                            // drafts use "u" plus the draft id, so this lookup only finds sent
                            // items.
                            View v = ctx.getChatViewByTag("" + chatid);
                            if (v != null) {
                                ctx.chatContent.removeView(v);
                            }

                            ctx.getChatIdAndChatItems().remove(chatid);
                        }
                    } else {
                        resp.popupError(ctx);
                    }
                }
            });
        }
    }

    /**
     * The name is identity value, underscore, epoch seconds, ".jpg"; two calls within the same
     * second return the same path.
     */
    public File generateNewPhotoFile() {
        return new File(photofolderpath + identity_field_value + "_" + LeafUtility.getEpochSeconds() + ".jpg");
    }

    public void getCameraPhoto() {
        ctx.__getCameraPhoto(ctx.getTempCameraFile());
    }

    public void getGalleryPhoto() {
        ctx.__getGalleryPhoto();
    }

    /**
     * A single fixed temp path per folder, so each new recording overwrites the previous unsent
     * one.
     */
    public File getTempSoundFile() {
        return new File(soundfolderpath + ".temp.mp3");
    }

    public File generateNewSoundFile() {
        return new File(soundfolderpath + identity_field_value + "_" + LeafUtility.getEpochSeconds() + ".mp3");
    }

    /**
     * Created once and reused. It stops the recorder but leaves the recorder field set and
     * isRecording true, so a later stopRecording still stops the recorder, clears it and runs
     * afterRecordRunnable.
     */
    private Runnable recordLengthLimitRunnable;
    /**
     * Any recorder already running is stopped and its pending time limit is cancelled first, so at
     * most one limit callback stays posted.
     */
    public void startRecording() {
        if (recorder != null) {
            recorder.stop();
            ctx.handler.removeCallbacks(recordLengthLimitRunnable);
        }

        isRecording = true;

        recorder = new Mp3Recorder();
        // The recording goes to the fixed temp file; sendAudioChat or sendAudioChatInPopup later
        // renames it.
        recorder.start(getTempSoundFile().getAbsolutePath());

        if (recordLengthLimitRunnable == null) {
            recordLengthLimitRunnable = new Runnable() {
                @Override
                public void run() {
                    if (recorder != null) {
                        recorder.stop();
                    }
                }
            };
        }

        // Stops the recording automatically 59 seconds after it starts unless stopRecording
        // cancels the callback first.
        ctx.handler.postDelayed(recordLengthLimitRunnable, 59000L);
    }

    /**
     * A one-shot callback: stopRecording runs it once and then clears it, so it must be set again
     * before each recording.
     */
    Runnable afterRecordRunnable;
    public void setAfterRecordRunnable(Runnable r) {
        afterRecordRunnable = r;
    }

    /**
     * The callback runs even if no recorder was active, so a stop without a start still fires
     * afterRecordRunnable.
     */
    public void stopRecording() {
        isRecording = false;

        if (recorder != null) {
            recorder.stop();
            recorder = null;

            // Cancels the pending 59 second limit so it cannot fire against a later recording.
            ctx.handler.removeCallbacks(recordLengthLimitRunnable);
        }

        if (afterRecordRunnable != null) {
            afterRecordRunnable.run();
            afterRecordRunnable = null;
        }
    }

    /**
     * Shows the length of a sound file in tv without playing it. The player is prepared
     * asynchronously and the listeners update tv on the UI thread. Each listener releases the
     * player, so every MediaPlayer is used for a single measurement.
     */
    public static void getSoundDuration(final Activity ctx, final TextView tv, final File file) {
        FileInputStream inputstream = null;
        MediaPlayer mp = null;

        try {
            mp = new MediaPlayer();
            inputstream = new FileInputStream(file);
            mp.setDataSource(inputstream.getFD());
            mp.prepareAsync();

            // If preparation fails, the duration label is hidden rather than left empty.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setVisibility(View.GONE);
                        }
                    });
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    return false;
                }
            });

            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Rounds up to whole seconds: 2300 ms becomes 2.3, then 3, shown through the
                    // x_seconds string.
                    final int dur = (int)Math.ceil(mediaPlayer.getDuration() / 1000.f);

                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(ctx.getString(R.string.x_seconds, "" + dur));
                            tv.setVisibility(View.VISIBLE);
                        }
                    });

                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (mp != null) {
                mp.release();
            }
            tv.setText("");
        } finally {
            try {
                if (inputstream != null) {
                    inputstream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends one draft: it reads the unsentchats row by id, picks an endpoint and builds SQL
     * templates, then calls the API synchronously on its own thread. Every outcome reaches
     * processResponse, which moves to the UI thread.
     */
    public static class SendChatRunnable implements Runnable {
        /**
         * chatid holds the server id parsed from resp.string_2 on success and stays 0 otherwise.
         */
        int unsentchatid, chatid = 0;
        boolean isInAudioChatPopup = false;
        /**
         * The branches in run check these ids in order: user, group, announcement, emergency
         * event, calendar event. The first one above zero decides the target.
         */
        int withuserid = 0, withgroupid = 0, withannouncementid = 0, withemergencyeventid = 0,
            withcalendareventid = 0;
        BaseChatActivity ctx;
        /**
         * SQL templates with a %chatid% placeholder that processResponse replaces with the server
         * id. successSchema is only filled for single chats, where it updates the conversations
         * table.
         */
        String successSchema = "", realInsertSchema = "";
        ChatItem.ChatItemType type;

        enum SendChatResponse {
            OK, InvalidRequest, ErrorNoFile, ErrorInvalidFile, NoInternet
        }

        public SendChatRunnable(BaseChatActivity ctx, int unsentchatid) {
            this.unsentchatid = unsentchatid;
            this.ctx = ctx;
        }

        public SendChatRunnable(BaseChatActivity ctx, int unsentchatid, boolean isInAudioChatPopup) {
            this.unsentchatid = unsentchatid;
            this.ctx = ctx;
            this.isInAudioChatPopup = isInAudioChatPopup;
        }

        @Override
        public void run() {
            // Starting from empty strings means a draft row that no longer exists leaves every
            // content field empty, and run ends with InvalidRequest.
            String msg = "", image_filename = "", sound_filename = "", sticker_json = "";

            DB dbh2 = DB.getInstance(ctx);
            try {
                dbh2.beginTransaction(false);

                Cursor msgs = dbh2.rawQuery("SELECT * FROM unsentchats WHERE unsentchatid = " + unsentchatid);
                // With no matching row, every id stays 0, no branch matches and the request is
                // reported as InvalidRequest.
                if (msgs.getCount() > 0) {
                    msgs.moveToFirst();

                    withuserid = msgs.getInt(msgs.getColumnIndex("withuserid"));
                    withgroupid = msgs.getInt(msgs.getColumnIndex("withgroupid"));
                    withannouncementid = msgs.getInt(msgs.getColumnIndex("withannouncementid"));
                    withemergencyeventid = msgs.getInt(msgs.getColumnIndex("withemergencyeventid"));
                    withcalendareventid = msgs.getInt(msgs.getColumnIndex("withcalendareventid"));
                    // Each content column is later tested with length(), so the draft's unused
                    // content columns are expected to hold empty strings.
                    msg = msgs.getString(msgs.getColumnIndex("unsentmessage"));
                    image_filename = msgs.getString(msgs.getColumnIndex("unsent_image_filename"));
                    sound_filename = msgs.getString(msgs.getColumnIndex("unsent_sound_filename"));
                    sticker_json = msgs.getString(msgs.getColumnIndex("unsent_sticker_json"));
                }

                msgs.close();
                dbh2.setTransactionSuccessful();
            } finally {
                dbh2.endTransaction();
            }

            String option = "", endpoint = "";
            File file = null;

            // Stays Unsupported when no content column is non-empty, for the group branch, and for
            // a sticker draft outside single chats, since only the single-chat branch handles
            // stickers.
            type = ChatItem.ChatItemType.Unsupported;
            if (withuserid > 0) {
                option += "touserid=" + withuserid;
                successSchema = "INSERT OR REPLACE INTO conversations (withuserid, lastchatid) " +
                        "VALUES (" + withuserid + ", %chatid%)";

                // Content is checked in the order text, image, sound, sticker, so a row with both
                // text and a file name is sent as text.
                if (msg.length() > 0) {
                    type = ChatItem.ChatItemType.Text;
                    endpoint = "chat/send-chat.php";
                    // Own messages are stored with isincoming 0 and read 1, dated at the time of
                    // sending on the device rather than by the server.
                    realInsertSchema = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, " +
                            "isincoming, type, message, date, read) VALUES (%chatid%, " +
                            withuserid + ", 0, '" + type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(msg) + "', '" + LeafUtility.getSqlDateTimeString() +
                            "', 1)";
                } else if (image_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Image;
                    endpoint = "chat/send-photo.php";
                    // The path is rebuilt from the chat-photo folder, the same folder a Single
                    // ChatHelper uses for photofolderpath.
                    file = new File(F.CHATPHOTO_FOLDER_PATH + image_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, " +
                            "isincoming, type, message, date, read) VALUES (%chatid%, " +
                            withuserid + ", 0, '" + type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(image_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (sound_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Audio;
                    endpoint = "chat/send-audio.php";
                    file = new File(F.CHATSOUND_FOLDER_PATH + sound_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, " +
                            "isincoming, type, message, date, read) VALUES (%chatid%, " +
                            withuserid + ", 0, '" + type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(sound_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (sticker_json.length() > 0) {
                    type = ChatItem.ChatItemType.Sticker;
                    endpoint = "chat/send-sticker.php";
                    realInsertSchema = "INSERT OR REPLACE INTO chats (chatid, single_withuserid, " +
                            "isincoming, type, message, date, read) VALUES (%chatid%, " +
                            withuserid + ", 0, '" + type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(sticker_json) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                }
            } else if (withgroupid > 0) {
                // Group chats have no send endpoint here
            } else if (withannouncementid > 0) {
                // This single key=value pair is later appended to the form body, or split into
                // upload fields for file sends.
                option += "toannouncementid=" + withannouncementid;
                // Non-single chats have no conversations row to update, so processResponse skips
                // the success SQL.
                successSchema = "";

                if (msg.length() > 0) {
                    type = ChatItem.ChatItemType.Text;
                    endpoint = "announcement/send-announcement-chat.php";
                    // fromuserid is set to the current user, so getChatItemFromCursor later treats
                    // this row as outgoing.
                    realInsertSchema = "INSERT OR REPLACE INTO announcement_chats " +
                            "(announcement_chatid, announcementid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withannouncementid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(msg) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (image_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Image;
                    endpoint = "announcement/send-announcement-photo.php";
                    file = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + image_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO announcement_chats " +
                            "(announcement_chatid, announcementid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withannouncementid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(image_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (sound_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Audio;
                    endpoint = "announcement/send-announcement-audio.php";
                    file = new File(F.ANNOUNCEMENTSOUND_FOLDER_PATH + sound_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO announcement_chats " +
                            "(announcement_chatid, announcementid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withannouncementid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(sound_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                }
            } else if (withemergencyeventid > 0) {
                option += "toeventid=" + withemergencyeventid;
                successSchema = "";

                if (msg.length() > 0) {
                    type = ChatItem.ChatItemType.Text;
                    endpoint = "emergency/send-emergency-chat.php";
                    realInsertSchema = "INSERT OR REPLACE INTO emergency_chats " +
                            "(emergency_chatid, eventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withemergencyeventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(msg) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (image_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Image;
                    endpoint = "emergency/send-emergency-chat-photo.php";
                    file = new File(F.EMERGENCYPHOTO_FOLDER_PATH + image_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO emergency_chats " +
                            "(emergency_chatid, eventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withemergencyeventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(image_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (sound_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Audio;
                    endpoint = "emergency/send-emergency-chat-audio.php";
                    file = new File(F.EMERGENCYSOUND_FOLDER_PATH + sound_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO emergency_chats " +
                            "(emergency_chatid, eventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withemergencyeventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(sound_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                }
            } else if (withcalendareventid > 0) {
                option += "tocalendareventid=" + withcalendareventid;
                successSchema = "";

                if (msg.length() > 0) {
                    type = ChatItem.ChatItemType.Text;
                    endpoint = "calendarevent/send-chat.php";
                    realInsertSchema = "INSERT OR REPLACE INTO calendarevent_chats " +
                            "(calendarevent_chatid, calendareventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withcalendareventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(msg) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (image_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Image;
                    endpoint = "calendarevent/send-photo.php";
                    file = new File(F.CALENDARPHOTO_FOLDER_PATH + image_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO calendarevent_chats " +
                            "(calendarevent_chatid, calendareventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withcalendareventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(image_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                } else if (sound_filename.length() > 0) {
                    type = ChatItem.ChatItemType.Audio;
                    endpoint = "calendarevent/send-audio.php";
                    file = new File(F.CALENDARSOUND_FOLDER_PATH + sound_filename);
                    realInsertSchema = "INSERT OR REPLACE INTO calendarevent_chats " +
                            "(calendarevent_chatid, calendareventid, fromuserid, " +
                            "type, message, date, read) VALUES (%chatid%, " +
                            withcalendareventid + ", " + Settings.userid + ", '" +
                            type.toString().toLowerCase() + "', '" +
                            DB.escapeSql(sound_filename) + "', '" +
                            LeafUtility.getSqlDateTimeString() + "', 1)";
                }
            }

            // Both an endpoint and a known type are needed; otherwise the draft is reported as an
            // invalid request without any network call.
            if (endpoint.length() > 0 && type != ChatItem.ChatItemType.Unsupported) {
                if (type == ChatItem.ChatItemType.Text) {
                    // Only the message is URL-encoded. The option pair holds a numeric id and is
                    // appended as it stands.
                    String params = "sessionid=" + Settings.sessionid +
                            "&fromuserid=" + Settings.userid +
                            "&message=" + F.urlEncode(msg) +
                            "&" + option;

                    API.APIResponse resp = API.post(ctx, endpoint, params);
                    if (resp.ok()) {
                        // The server's new chat id comes back in string_2. A non-numeric value
                        // parses to 0, which then becomes the stored chatid.
                        chatid = LeafUtility.parseIntOrZero(resp.string_2);
                        processResponse(SendChatResponse.OK);
                    } else if (resp.statusCode("-99")) {
                        processResponse(SendChatResponse.NoInternet);
                    } else {
                        processResponse(SendChatResponse.InvalidRequest);
                    }
                } else if (type == ChatItem.ChatItemType.Image) {
                    // A missing local file is reported as ErrorNoFile before any upload, and
                    // return skips the rest of run.
                    if (!file.exists()) {
                        F.log("photo not found");
                        processResponse(SendChatResponse.ErrorNoFile);
                        return;
                    }

                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("fromuserid", "" + Settings.userid);
                    params.put("sessionid", Settings.sessionid);
                    // Turns the option string into upload fields; "toannouncementid=8" becomes the
                    // key toannouncementid with value 8. Pieces that do not split into exactly two
                    // parts are dropped.
                    String[] kvs = option.split("&");
                    if (kvs.length > 0) for (int i = 0; i < kvs.length; ++i) {
                        String[] kv = kvs[i].split("=");
                        if (kv.length == 2) {
                            params.put(kv[0], kv[1]);
                        }
                    }

                    ArrayList<LeafHttp.UploadFileInfo> file_infos = new ArrayList<>();
                    // Uploaded as the multipart field "file" with the image/jpeg type.
                    file_infos.add(new LeafHttp.UploadFileInfo(file, "file", "image/jpeg"));

                    API.APIResponse resp = API.upload(ctx, endpoint, params, file_infos);
                    if (resp.ok()) {
                        chatid = LeafUtility.parseIntOrZero(resp.string_2);
                        processResponse(SendChatResponse.OK);
                    } else if (resp.statusCode("-99")) {
                        processResponse(SendChatResponse.NoInternet);
                    } else if (resp.statusCode(-2)) {
                        processResponse(SendChatResponse.ErrorInvalidFile);
                    } else if (resp.statusCode(-3)) {
                        processResponse(SendChatResponse.ErrorNoFile);
                    } else {
                        processResponse(SendChatResponse.InvalidRequest);
                    }
                } else if (type == ChatItem.ChatItemType.Sticker) {
                    // Stickers are posted as form fields like text, with the JSON URL-encoded
                    // under stickerjson.
                    String params = "sessionid=" + Settings.sessionid +
                            "&fromuserid=" + Settings.userid +
                            "&stickerjson=" + F.urlEncode(sticker_json) +
                            "&" + option;

                    API.APIResponse resp = API.post(ctx, endpoint, params);
                    if (resp.ok()) {
                        chatid = LeafUtility.parseIntOrZero(resp.string_2);
                        processResponse(SendChatResponse.OK);
                    } else if (resp.statusCode("-99")) {
                        processResponse(SendChatResponse.NoInternet);
                    } else {
                        processResponse(SendChatResponse.InvalidRequest);
                    }
                } else if (type == ChatItem.ChatItemType.Audio) {
                    // Same missing-file check as for images, this time for the renamed recording.
                    if (!file.exists()) {
                        F.log("sound not found");
                        processResponse(SendChatResponse.ErrorNoFile);
                        return;
                    }

                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("fromuserid", "" + Settings.userid);
                    params.put("sessionid", Settings.sessionid);
                    String[] kvs = option.split("&");
                    if (kvs.length > 0) for (int i = 0; i < kvs.length; ++i) {
                        String[] kv = kvs[i].split("=");
                        if (kv.length == 2) {
                            params.put(kv[0], kv[1]);
                        }
                    }

                    ArrayList<LeafHttp.UploadFileInfo> file_infos = new ArrayList<>();
                    // Audio goes in the same multipart field "file", typed audio/mp3, with the
                    // same status mapping as image uploads.
                    file_infos.add(new LeafHttp.UploadFileInfo(file, "file", "audio/mp3"));

                    API.APIResponse resp = API.upload(ctx, endpoint, params, file_infos);
                    if (resp.ok()) {
                        chatid = LeafUtility.parseIntOrZero(resp.string_2);
                        processResponse(SendChatResponse.OK);
                    } else if (resp.statusCode("-99")) {
                        processResponse(SendChatResponse.NoInternet);
                    } else if (resp.statusCode(-2)) {
                        processResponse(SendChatResponse.ErrorInvalidFile);
                    } else if (resp.statusCode(-3)) {
                        processResponse(SendChatResponse.ErrorNoFile);
                    } else {
                        processResponse(SendChatResponse.InvalidRequest);
                    }
                }
            } else {
                F.log("no phpfile endpoint / unsupported chat type");
                processResponse(SendChatResponse.InvalidRequest);
            }
        }

        /**
         * Removes the draft row. It is called only after a successful send, so failed drafts stay
         * in the table for load_unsent_chats to show.
         */
        private void deleteDraft() {
            DB.getInstance(ctx).executeWithTransaction("DELETE FROM unsentchats " +
                    "WHERE unsentchatid = " + unsentchatid);
        }

        /**
         * Runs on the UI thread. The view update is wrapped in try so that a failure there cannot
         * stop the database writes that follow. ctx is cleared at the end, so a second call on the
         * same runnable returns at once.
         */
        private void processResponse(final SendChatResponse resp) {
            if (ctx == null) {
                return;
            }

            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The normal screen swaps the draft's view. The audio popup, which never
                        // registered an item, only hides its sending view and shows a toast.
                        if (!isInAudioChatPopup) {
                            if (ctx.getUnsentChatIdAndChatItems().containsKey(unsentchatid)) {
                                ChatItem chatItem = ctx.getUnsentChatIdAndChatItems().get(unsentchatid);
                                if (resp == SendChatResponse.OK) {
                                    // On success the item takes the server chatid and is also
                                    // registered under that id, so deleteSingleChat and
                                    // update_conversation can find it.
                                    chatItem.setSentSuccess();
                                    chatItem.setChatId(chatid);
                                    ctx.getChatIdAndChatItems().put(chatid, chatItem);
                                } else {
                                    chatItem.setSentFailed();
                                }

                                // The index is captured before removal so the replacement goes
                                // into the same slot. For example, a draft view at index 5 is
                                // removed and the new view is added at 5; if no draft view was
                                // found, the index is -1 and addView appends at the end.
                                View v1 = ctx.getChatViewByTag("u" + unsentchatid);
                                int c = ctx.getChatViewIndexByTag("u" + unsentchatid);
                                if (v1 != null) {
                                    ctx.chatContent.removeView(v1);
                                }

                                // If update_conversation already added a view for this chatid, no
                                // second view is inserted. A failed send keeps chatid 0, so the
                                // lookup uses the tag "0".
                                View v2 = ctx.getChatViewByTag("" + chatid);
                                if (v2 == null) {
                                    ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent), c);
                                }
                            }
                        } else {
                            ((ChatPopupActivity) ctx).dialog.findViewById(R.id.sending)
                                    .setVisibility(View.GONE);
                            if (resp == SendChatResponse.OK) {
                                LeafUtility.toast(ctx, R.string.sent);
                            } else {
                                LeafUtility.toast(ctx, R.string.sending_failed);
                            }
                            // Refreshes the main chat screen when its window is active; any error
                            // there is swallowed so the popup flow still completes.
                            if (ChatActivity.instance != null) {
                                if (ChatActivity.instance.windowActive) {
                                    if (ChatActivity.instance.chatHelper != null) {
                                        try {
                                            ChatActivity.instance.chatHelper.update_conversation();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {e.printStackTrace();}

                    // Draft deletion and the real-row insert happen only on OK. The %chatid%
                    // placeholder is filled with the server id, for example giving "INSERT OR
                    // REPLACE INTO chats (chatid, ...) VALUES (77, ...".
                    if (resp == SendChatResponse.OK) {
                        deleteDraft();

                        if (realInsertSchema.length() > 0) {
                            DB.getInstance(ctx).executeWithTransaction(
                                    realInsertSchema.replace("%chatid%", "" + chatid));
                        }

                        if (successSchema.length() > 0) {
                            DB.getInstance(ctx).executeWithTransaction(
                                    successSchema.replace("%chatid%", "" + chatid));
                        }
                        
                        // Only a successful send leaves the unsent map; failed items stay mapped
                        // under their draft id.
                        ctx.getUnsentChatIdAndChatItems().remove(unsentchatid);

                        // Only single chats refresh the chat list, since only they wrote to
                        // conversations.
                        if (withuserid > 0) {
                            if (ChatListActivity.instance != null) {
                                if (ChatListActivity.instance.windowActive) {
                                    try {
                                        ChatListActivity.instance.refreshList();
                                    } catch (Exception e) {e.printStackTrace();}
                                }
                            }
                        }
                    }

                    // Drops the activity reference once the result is handled.
                    ctx = null;
                }
            });
        }
    }

    /**
     * Looks for any visible row older than smallest_chatid. If one exists, it sets hasPrevPage and
     * puts a load-more view at the very top, so this must run after the current page's views have
     * been inserted.
     */
    public void checkHasPrevPage() {
        DB dbh = DB.getInstance(ctx);
        try {
            dbh.beginTransaction(false);

            ctx.hasPrevPage = false;
            Cursor prev = dbh.rawQuery("SELECT * FROM " + sqlite_chat_table + " WHERE NOT deleted = 1 " +
                    "AND " + identity_field_name + " = " + identity_field_value +
                    " AND " + chatid_field_name + " < " + ctx.smallest_chatid +
                    " ORDER BY " + chatid_field_name + " DESC LIMIT 1");
            if (prev.getCount() > 0) {
                ctx.hasPrevPage = true;

                View loadMoreView = ChatItem.getLoadMoreView(ctx, ctx.chatContent);
                ctx.chatContent.addView(loadMoreView, 0);
            }

            prev.close();
            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }
    }

    /**
     * Removes the view of any draft that is still in the activity's unsent map but no longer in
     * unsentchats, for example one another send already deleted. The map entries themselves are
     * kept.
     */
    public void checkUnsent() {
        try {
            ArrayList<Integer> unsents = get_unsent_chatids();
            if (ctx.getUnsentChatIdAndChatItems().size() > 0) {
                for (Map.Entry<Integer, ChatItem> item : ctx.getUnsentChatIdAndChatItems().entrySet()) {
                    if (!unsents.contains(item.getKey())) {
                        View v = ctx.getChatViewByTag("u" + item.getKey());
                        ctx.chatContent.removeView(v);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update_conversation() {
        update_conversation(false);
    }

    /**
     * Appends rows newer than biggest_chatid in ascending order, skipping any that already have a
     * view. It keeps newestDate for day headers and remembers the last new message for the
     * unseen-reply bar. need_toast adds a toast when an incoming row arrived.
     */
    public void update_conversation(boolean need_toast) {
        F.log("update_conversation()");
        // Stale draft views are cleared before new rows are appended, so a message that was just
        // sent does not show twice.
        checkUnsent();

        DB dbh = DB.getInstance(ctx);
        String unseenTxt = "";
        try {
            dbh.beginTransaction(false);

            Cursor chats = dbh.rawQuery("SELECT * FROM " + sqlite_chat_table + " WHERE NOT deleted = 1 " +
                    "AND " + identity_field_name + " = " + identity_field_value +
                    " AND " + chatid_field_name + " > " + ctx.biggest_chatid +
                    " ORDER BY " + chatid_field_name + " ASC");
            if (chats.getCount() > 0) {
                chats.moveToFirst();

                boolean gotNewReply = false;
                while (!chats.isAfterLast()) {
                    int chatid = chats.getInt(chats.getColumnIndex(chatid_field_name));

                    // A view for this chatid may already exist, because processResponse inserted
                    // it under the server id; such rows are skipped entirely.
                    if (ctx.getChatViewByTag("" + chatid) == null) {
                        // -1 marks "nothing loaded yet", so the first row seen becomes
                        // biggest_chatid. Later rows only raise it.
                        if (ctx.biggest_chatid == -1) {
                            ctx.biggest_chatid = chatid;
                        } else if (chatid > ctx.biggest_chatid) {
                            ctx.biggest_chatid = chatid;
                        }

                        ChatItem chatItem = getChatItemFromCursor(chats);
                        ctx.getChatIdAndChatItems().put(chatid, chatItem);
                        if (chatItem.isincoming) {
                            gotNewReply = true;
                        }

                        View msgItem = chatItem.toView(ctx, ctx.chatContent);

                        if (ctx.getChatViewIndexByTag("" + chatid) < 0) {
                            // Keeps the text of the last new row, or the generic unread_chat text
                            // for non-text messages, for the unseen bar below.
                            unseenTxt = chatItem.type == ChatItem.ChatItemType.Text ? chatItem.msg :
                                    ctx.getString(R.string.unread_chat);

                            String date = chats.getString(chats.getColumnIndex("date"));
                            if (ctx.newestDate == null) {
                                ctx.newestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, date);
                            } else {
                                // When a new row's day string differs from newestDate, a center
                                // date view is appended before the message and newestDate moves to
                                // the new day.
                                if (!LeafUtility.convertSqlDateTimeToDateString(ctx, date).equals(ctx.newestDate)) {
                                    View centerDate = ChatItem.getCenterDateView(ctx, ctx.chatContent, ctx.newestDate);
                                    ctx.chatContent.addView(centerDate);

                                    ctx.newestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, date);
                                }
                            }

                            ctx.chatContent.addView(msgItem);
                        }
                    }

                    chats.moveToNext();
                }

                if (gotNewReply && need_toast) {
                    LeafUtility.toast(ctx, R.string.new_response);
                }
            }

            chats.close();

            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }

        ctx.performResumedActionIfActive();

        // Scrolling is tried first. Only when the view was not near the bottom and some new row
        // was appended does the bar appear, showing a down arrow and the last message; tapping it
        // scrolls to the bottom.
        if (!ctx.scrollBottomIfAtBottomHalf() && unseenTxt.length() > 0) {
            // Add unseen reply bar here
            ctx.findViewById(R.id.unseenreplyTV).setVisibility(View.VISIBLE);
            ((TextView) ctx.findViewById(R.id.unseenreplyTV)).setText("" + "\u2193" + "  " + unseenTxt);
            ctx.findViewById(R.id.unseenreplyTV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ctx.sv.scrollToBottom();
                }
            });
        }
    }

    /**
     * Returns this conversation's draft ids in ascending order; an empty list means no drafts are
     * pending.
     */
    public ArrayList<Integer> get_unsent_chatids() {
        ArrayList<Integer> unsent_chatids = new ArrayList<>();

        DB unsentchats_db = DB.getInstance(ctx);
        try {
            unsentchats_db.beginTransaction(false);

            Cursor ss = unsentchats_db.rawQuery("SELECT * FROM unsentchats WHERE " + unsentchats_identity_field_name + " = " +
                    identity_field_value + " ORDER BY unsentchatid ASC");
            if (ss.getCount() > 0) {
                ss.moveToFirst();
                while (!ss.isAfterLast()) {
                    unsent_chatids.add(ss.getInt(ss.getColumnIndex("unsentchatid")));
                    ss.moveToNext();
                }
            }

            ss.close();
            unsentchats_db.setTransactionSuccessful();
        } finally {
            unsentchats_db.endTransaction();
        }
        return unsent_chatids;
    }

    /**
     * Shows every stored draft as failed, since no send is in flight when the screen loads. Each
     * is inserted at index 0, so the newest draft ends up on top. The dates shown are the load
     * time, not when the draft was written.
     */
    public void load_unsent_chats() {
        DB unsentchats_db = DB.getInstance(ctx);
        try {
            unsentchats_db.beginTransaction(false);

            Cursor ss = unsentchats_db.rawQuery("SELECT * FROM unsentchats WHERE " +
                    unsentchats_identity_field_name + " = " + identity_field_value +
                    " ORDER BY unsentchatid ASC");
            if (ss.getCount() > 0) {
                ss.moveToFirst();
                while (!ss.isAfterLast()) {
                    int unsentchatid = ss.getInt(ss.getColumnIndex("unsentchatid"));
                    String msg = ss.getString(ss.getColumnIndex("unsentmessage"));
                    String image_filename = ss.getString(ss.getColumnIndex("unsent_image_filename"));
                    String sound_filename = ss.getString(ss.getColumnIndex("unsent_sound_filename"));
                    String sticker_json = ss.getString(ss.getColumnIndex("unsent_sticker_json"));

                    ChatItem chatItem = null;
                    // Same content priority as SendChatRunnable: text, then image, sound, sticker.
                    // A row with all four empty creates no item.
                    if (msg.length() > 0) {
                        chatItem = new ChatItem.TextChatItem(unsentchatid,
                                msg,
                                LeafUtility.getSqlDateTimeString(),
                                false,
                                true);
                    } else if (image_filename.length() > 0) {
                        chatItem = new ChatItem.ImageChatItem(unsentchatid,
                                image_filename,
                                LeafUtility.getSqlDateTimeString(),
                                false,
                                true);
                    } else if (sound_filename.length() > 0) {
                        chatItem = new ChatItem.AudioChatItem(unsentchatid,
                                sound_filename,
                                LeafUtility.getSqlDateTimeString(),
                                false,
                                true);
                    } else if (sticker_json.length() > 0) {
                        chatItem = new ChatItem.StickerChatItem(unsentchatid,
                                sticker_json,
                                LeafUtility.getSqlDateTimeString(),
                                false,
                                true);
                    }

                    if (chatItem != null) {
                        chatItem.setSentFailed();
                        // Both this method and load_old_chats insert at index 0, so whichever runs
                        // later places its views above the other's.
                        ctx.chatContent.addView(chatItem.toView(ctx, ctx.chatContent), 0);
                        ctx.getUnsentChatIdAndChatItems().put(unsentchatid, chatItem);
                    }

                    ss.moveToNext();
                }
            }
            ss.close();

            unsentchats_db.setTransactionSuccessful();
        } finally {
            unsentchats_db.endTransaction();
        }
    }

    /**
     * Loads up to 30 older rows, newest first, and inserts each at index 0, so the screen reads
     * oldest to newest from top to bottom. For ids 100 down to 71, 100 goes in first and 71 ends
     * on top, leaving smallest_chatid at 71.
     */
    public void load_old_chats() {
        F.log("load_old_chats()");
        // Scrolling stays disabled while views are inserted, until the scroll position is set
        // again below.
        ctx.sv.setEnableScrolling(false);
        ctx.firstViewInSV = null;

        boolean needScrollBottom = false;
        DB dbh = DB.getInstance(ctx);
        try {
            dbh.beginTransaction(false);

            String extraCriteria = "";
            // A smallest_chatid of -1 means the first page. Later pages remember the current top
            // view so the visible position can be restored after older rows are inserted above it.
            if (ctx.smallest_chatid > 0) {
                ctx.firstViewInSV = ctx.chatContent.getChildAt(0);
                extraCriteria = " AND "+chatid_field_name+" < " + ctx.smallest_chatid;
            }

            Cursor chats = dbh.rawQuery("SELECT * FROM " + sqlite_chat_table + " WHERE NOT deleted = 1 " +
                    "AND " + identity_field_name + " = " + identity_field_value + " "+extraCriteria+" " +
                    "ORDER BY "+chatid_field_name+" DESC LIMIT 0, 30");
            if (chats.getCount() > 0) {
                chats.moveToFirst();

                // Walking from newest to oldest, the first unread row arms the label. The first
                // read row after it inserts the "unread below" view before its own view, so for
                // rows 10 and 9 unread and 8 read the order becomes 8, label, 9, 10. If every row
                // is unread, no label is added.
                boolean newMessageLabelAdded = false, newMessageLabelAddPrepared = false;
                while (!chats.isAfterLast()) {
                    int chatid = chats.getInt(chats.getColumnIndex(chatid_field_name));

                    if (ctx.getChatViewByTag("" + chatid) == null) {
                        if (ctx.smallest_chatid == -1) {
                            ctx.smallest_chatid = chatid;
                            needScrollBottom = true;
                        } else {
                            if (chatid < ctx.smallest_chatid) {
                                ctx.smallest_chatid = chatid;
                            }
                        }

                        if (ctx.biggest_chatid == -1) {
                            ctx.biggest_chatid = chatid;
                        } else if (chatid > ctx.biggest_chatid) {
                            ctx.biggest_chatid = chatid;
                        }

                        ChatItem chatItem = getChatItemFromCursor(chats);
                        ctx.getChatIdAndChatItems().put(chatid, chatItem);

                        View msgItem = chatItem.toView(ctx, ctx.chatContent);
                        if (!newMessageLabelAdded) {
                            if (!newMessageLabelAddPrepared) {
                                if (!chatItem.read) {
                                    newMessageLabelAddPrepared = true;
                                }
                            } else if (chatItem.read) {
                                View v = ChatItem.getCenterUnreadBelowView(ctx, ctx.chatContent);
                                ctx.chatContent.addView(v, 0);
                                newMessageLabelAdded = true;
                            }
                        }

                        String date = chats.getString(chats.getColumnIndex("date"));
                        // The first row sets both oldestDate and newestDate to its day;
                        // update_conversation continues from newestDate.
                        if (ctx.oldestDate == null) {
                            ctx.oldestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, date);
                            ctx.newestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, date);
                        } else {
                            // Going backward, a change of day inserts a header for the newer day
                            // above its messages. For Tuesday rows followed by a Monday row, a
                            // Tuesday header goes on top first, then the Monday message goes above
                            // it.
                            if (!LeafUtility.convertSqlDateTimeToDateString(ctx, date).equals(ctx.oldestDate)) {
                                View centerDate = ChatItem.getCenterDateView(ctx, ctx.chatContent, ctx.oldestDate);
                                ctx.chatContent.addView(centerDate, 0);

                                ctx.oldestDate = LeafUtility.convertSqlDateTimeToDateString(ctx, date);
                            }
                        }

                        ctx.chatContent.addView(msgItem, 0);
                    }

                    chats.moveToNext();
                }

                // Unless the top child's tag string is "-1", a header for the oldest day is added
                // at the top after any existing header with that date is removed, so the day is
                // not labelled twice.
                if (!ctx.chatContent.getChildAt(0).getTag().toString().equals("-1")) {
                    View centerDate = ChatItem.getCenterDateView(ctx, ctx.chatContent, ctx.oldestDate);
                    ctx.removeCenterDateViewWithDate(ctx.oldestDate);
                    
                    ctx.chatContent.addView(centerDate, 0);
                }
            }
            chats.close();

            dbh.setTransactionSuccessful();
        } finally {
            dbh.endTransaction();
        }

        // On the first page the list jumps to the bottom after 100 ms, giving the new views time
        // to lay out.
        if (needScrollBottom) {
            checkHasPrevPage();
            // Scroll ctx.chatContent to bottom
            ctx.sv.setEnableScrolling(true);
            ctx.sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ctx.sv.scrollTo(0, ctx.sv.getBottom());
                    } catch (Exception e) { }
                }
            }, 100);
        } else {
            // On later pages, once the old top view has a size, the list scrolls to its new offset
            // so the visible content does not jump. It then removes the view tagged -2 and checks
            // for a further page.
            if (ctx.firstViewInSV != null) {
                // Scroll ctx.chatContent to previous position
                LeafUI.onSizeReady(ctx, ctx.firstViewInSV, new LeafUI.SizeReadyCallback() {
                    @Override
                    public void sizeReady(View v) {
                        ctx.sv.post(new Runnable() {
                            @Override
                            public void run() {
                                ctx.sv.scrollTo(0, ctx.firstViewInSV.getTop());
                                ctx.sv.setEnableScrolling(true);
                                ctx.chatContent.removeView(ctx.chatContent.findViewWithTag(-2));

                                checkHasPrevPage();
                            }
                        });
                    }
                });
            } else {
                ctx.sv.setEnableScrolling(true);
            }
        }
    }

    /**
     * Builds a ChatItem from the current cursor row. A non-empty image_filename column, where the
     * table has one, turns the row into an image with that file as its message. Single chats read
     * isincoming directly; other kinds compare the sender id with Settings.userid. Items from
     * other users in non-single chats also carry a sender name.
     */
    public ChatItem getChatItemFromCursor(Cursor chat) {
        String type = chat.getString(chat.getColumnIndex("type")),
                message = chat.getString(chat.getColumnIndex("message"));

        int colIdx = chat.getColumnIndex("image_filename");
        // getColumnIndex gives -1 when the table has no such column, so tables without it default
        // to an empty name.
        String imageFilename = (colIdx >= 0 ? chat.getString(colIdx) : "");
        if (imageFilename.length() > 0) {
            type = "image";
            message = imageFilename;
        }

        int chatid = chat.getInt(chat.getColumnIndex(chatid_field_name));

        String date = chat.getString(chat.getColumnIndex("date"));
        boolean read = chat.getInt(chat.getColumnIndex("read")) == 1,
                isincoming = false;
        int fromuserid = 0;

        if (chatpage == ChatPage.Single) {
            isincoming = (chat.getInt(chat.getColumnIndex("isincoming")) == 1);
        } else {
            fromuserid = chat.getInt(chat.getColumnIndex(fromuserid_field_name));
            isincoming = (fromuserid != Settings.userid);
        }

        // For Single chats fromuserid stays 0 and no name is looked up. For an announcement row
        // from user 7 read by user 3, the row counts as incoming and the name is looked up.
        if (chatpage != ChatPage.Single && fromuserid != Settings.userid) {
            // contact_name is preferred when it is non-empty, otherwise name is used; an unknown
            // user gives an empty result and the unknown string.
            String senderName = DB.getInstance(ctx).queryDBFor1Item(
                    "SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name " +
                            "FROM users WHERE userid = " + fromuserid, false);
            if (senderName.length() == 0) {
                senderName = ctx.getString(R.string.unknown);
            }

            ChatItem chatItem = new ChatItem(chatid, type, message, date, isincoming, read, senderName, fromuserid);
            if (!enableUserOptionsPopup) {
                chatItem.disableUserOptionsPopup();
            }
            return chatItem;
        } else {
            ChatItem chatItem = new ChatItem(chatid, type, message, date, isincoming, read);
            if (!enableUserOptionsPopup) {
                chatItem.disableUserOptionsPopup();
            }
            return chatItem;
        }
    }

    /**
     * Opens the sticker picker as a dialog that closes on back or on a tap outside.
     */
    public void selectStickerPopup() {
        Dialog dialog = new SelectStickerDialog(ctx);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Stops any active recording and drops the activity reference, so later async callbacks that
     * check ctx, such as the one in deleteSingleChat, return early.
     */
    public void onDestroy() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }

        ctx = null;
    }
}
