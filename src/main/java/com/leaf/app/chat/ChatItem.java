/*
 * Builds the on-screen row for each chat message and holds the message's type, sender, send state
 * and file name. init maps a type string to ChatItemType, and toView inflates an incoming or
 * outgoing layout for that type. toView tags the row with the chat id and wires the delete and
 * retry buttons of outgoing messages that failed to send. Image, sticker and audio files already
 * on disk are shown at once; otherwise a background task downloads the file, finds the row again
 * by scanning ctx.chatContent for a child tagged with the chat id, and passes the result to the
 * matching *Downloaded method. Static helpers build the non-message rows (load more, date, unread
 * marker) and tag them with negative constants to set them apart from message rows.
 */
package com.leaf.app.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbChat;
import com.leaf.app.util.AudioQueue;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.GifMovieView;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain data holder whose public fields are read directly by toView and by the download tasks.
 * Change the send-state fields only through the setters so that unsent and sending are not both
 * true.
 */
public class ChatItem {
    /**
     * Set by init from the type string. Unsupported is the fallback for any unknown string, and
     * toView shows an update button for it instead of content.
     */
    public enum ChatItemType {
        Text,
        Image,
        Audio,
        Call,
        MissedCall,
        Sticker,
        Unsupported
    }

    /**
     * Fetches a voice message into the local sound folder when it is missing, then binds the
     * playback controls. The row is looked up by chat id when needed rather than held from
     * creation, so a row that was removed in the meantime makes the task do nothing.
     */
    private class GetChatSoundTask extends AsyncTask<Void, Void, Boolean> {
        int chatid;
        BaseChatActivity ctx;
        File soundFile;
        /**
         * Cache for the row found by getView. It stays null until a search succeeds.
         */
        View r;
        /**
         * Set by onCancelled and checked first in onPostExecute, so a cancelled task does not
         * touch the UI.
         */
        boolean canceled = false;

        /**
         * The file name is appended to the folder path with no separator added, so the folder path
         * string has to end with one for the file to land inside it.
         */
        public GetChatSoundTask(BaseChatActivity ctx, int chatid, String filename) {
            this.chatid = chatid;
            this.ctx = ctx;
            soundFile = new File(this.ctx.chatHelper.soundfolderpath + filename);
        }

        /**
         * Returns the cached row, or scans the children of ctx.chatContent for one whose tag's
         * string equals the chat id. For example, chat 42 matches an Integer tag 42 through "42",
         * but an unsent row tagged "u42" does not match. A miss is not cached, so the next call
         * scans again.
         */
        private View getView() {
            if (r != null) {
                return r;
            } else {
                r = null;
            }
            LinearLayout chatContent = ctx.chatContent;
            for (int i = 0; i < chatContent.getChildCount(); i++) {
                Object iTag = chatContent.getChildAt(i).getTag();
                if (iTag != null && iTag.toString().equals(chatid + "")) {
                    r = chatContent.getChildAt(i);
                    break;
                }
            }
            return r;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View r = getView();
            if (r != null) {
                r.findViewById(R.id.progressBar1)
                        .setVisibility(View.VISIBLE);
                r.findViewById(R.id.retry_download_btn).setVisibility(View.GONE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (soundFile.exists()) {
                return true;
            } else {
                return LeafHttp.downloadFile(ctx.getString(R.string.appspecific_cloud_upload_url) + ctx.chatHelper.websoundfolder + "/" + soundFile.getName(),
                        soundFile);
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            super.onPostExecute(downloaded);
            if (canceled)
                return;

            View r = getView();
            if (r == null)
                return;

            try {
                r.findViewById(R.id.progressBar1)
                        .setVisibility(View.GONE);

                if (downloaded) {
                    soundFileDownloaded(ctx, r, soundFile, chatid);
                } else {
                    r.findViewById(R.id.retry_download_btn).setVisibility(View.VISIBLE);
                    // Retry builds a new task, because an AsyncTask instance can be executed only
                    // once.
                    r.findViewById(R.id.retry_download_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetChatSoundTask task = new GetChatSoundTask(ctx, chatid, soundFile.getName());
                            // When F.api11above() is true, the task is run on the thread pool
                            // executor; otherwise it is run with plain execute().
                            if (F.api11above())
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                task.execute();
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while updating the row is printed and swallowed, so the row keeps
                // whatever state it had reached.
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canceled = true;
        }
    }

    /**
     * Downloads a sticker when it is missing and decodes it off the UI thread. It records the
     * image view's height first so the content can be scrolled by however much the row grows.
     */
    private class GetChatStickerTask extends AsyncTask<Void, Void, Bitmap> {
        int chatid;
        BaseChatActivity ctx;
        File photoFile;
        View r;
        boolean canceled = false;
        /**
         * Names the sticker-set subfolder and is also sent as the set parameter of the download
         * request.
         */
        String setmd5;
        /**
         * Height of the img view before loading. It stays 0 when the row was not found or had not
         * been laid out, and 0 disables the scroll adjustment.
         */
        int oriheight = 0;

        public GetChatStickerTask(BaseChatActivity ctx, int chatid, String setmd5, String filename) {
            this.chatid = chatid;
            this.ctx = ctx;
            this.setmd5 = setmd5;
            // Same layout as the path built in toView: sticker folder, then set, then "/" and file
            // name. The parent folder is created there before this task is queued.
            photoFile = new File(F.STICKER_FOLDER_PATH + setmd5 + "/" + filename);
        }

        private View getView() {
            if (r != null) {
                return r;
            } else {
                r = null;
            }
            LinearLayout chatContent = ctx.chatContent;
            for (int i = 0; i < chatContent.getChildCount(); i++) {
                Object iTag = chatContent.getChildAt(i).getTag();
                if (iTag != null && iTag.toString().equals(chatid + "")) {
                    r = chatContent.getChildAt(i);
                    break;
                }
            }
            return r;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View r = getView();
            if (r != null) {
                r.findViewById(R.id.retry_download_btn).setVisibility(View.GONE);
                // Measured before the image changes, so onPostExecute can compare the height
                // before and after.
                oriheight = r.findViewById(R.id.img).getHeight();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            int w = getStickerPx(ctx);
            int h = w;
            int sampleAdd = getStickerSampleAdd();
            if (photoFile.exists()) {
                return LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), w, h, sampleAdd);
            } else {
                // The query carries Settings.userid, Settings.sessionid, the set and the sticker
                // file name.
                boolean downloaded = LeafHttp.downloadFile(ctx.getString(R.string.appspecific_cloud_api_url) + "sticker/get-sticker.php?userid=" + Settings.userid + "&sessionid=" + Settings.sessionid + "&set=" + setmd5 + "&sticker=" + photoFile.getName(),
                        photoFile);
                if (downloaded)
                    return LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), w, h, sampleAdd);
                else
                    return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (canceled)
                return;

            View r = getView();
            if (r == null)
                return;

            try {
                if (bitmap != null) {
                    // GIF support
                    if (photoFile.getAbsolutePath().endsWith(".gif")) {
                        stickerAnimatedGifDownloaded(ctx, r, photoFile);
                    } else {
                        stickerFileDownloaded(ctx, r, photoFile, bitmap);
                    }

                    // Only when a height was captured: the check is posted so the new height is
                    // read after the image has been laid out, and ctx.sv is scrolled by the
                    // growth. For example, growing from 40 px to 380 px scrolls by 340, while no
                    // change or a shrink scrolls nothing.
                    if (oriheight != 0)
                        r.findViewById(R.id.img).post(new Runnable() {
                            @Override
                            public void run() {
                                int addheight = r.findViewById(R.id.img).getHeight() - oriheight;
                                if (addheight > 0)
                                    ctx.sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ctx.sv.scrollBy(0, addheight);
                                        }
                                    });
                            }
                        });
                } else {
                    // On failure only the retry button is shown; this task uses no progress bar.
                    r.findViewById(R.id.retry_download_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.retry_download_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetChatStickerTask task = new GetChatStickerTask(ctx, chatid, setmd5, photoFile.getName());
                            if (F.api11above())
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                task.execute();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canceled = true;
        }
    }

    /**
     * Negative tags mark the non-message rows built by the static helpers. Message rows carry the
     * chat id as their tag, or tag_unsentprefix followed by the id for outgoing messages that are
     * sending or unsent.
     */
    public static final int tag_datetype = -1;
    public static final int tag_loadmoretype = -2;
    public static final int tag_unread = -3;
    public static final String tag_unsentprefix = "u";

    /**
     * chatid is the row tag, the key for the download tasks' lookup, and the unsentchatid used
     * when deleting an unsent message.
     */
    public int chatid, userid;
    public String username;
    /**
     * msg is the raw payload. It is the file name for images and audio, a JSON object with "set"
     * and "sticker" for stickers, and a JSON object with "duration" for calls.
     */
    public String msg, date;
    public boolean isincoming, read;
    public ChatItemType type;
    /**
     * Always a copy of msg, taken in init; it is used as the file name for image and audio rows.
     */
    public String filename;
    /**
     * These flags are read only when toView builds a row, so changing them later does not alter a
     * row that already exists.
     */
    public boolean unsent = false;
    public boolean sending = false;
    /**
     * Read only by toView, so it must be cleared before the row is built for the name label to
     * stay unclickable.
     */
    public boolean enableUserOptionsPopup = true;

    /**
     * Without a username, the name field stays null, so text shows with no name label and no name
     * prefix.
     */
    public ChatItem(int chatid, String typestr, String msg, String dateandtime, boolean isincoming, boolean read) {
        init(chatid, typestr, msg, dateandtime, isincoming, read);
    }

    /**
     * username and userid are set before init, which does not touch them.
     */
    public ChatItem(int chatid, String typestr, String msg, String dateandtime, boolean isincoming, boolean read, String username, int userid) {
        this.username = username;
        this.userid = userid;
        init(chatid, typestr, msg, dateandtime, isincoming, read);
    }

    /**
     * Resets the core fields and derives type. A null or empty type string counts as text.
     * Matching is case-sensitive, so "Image" becomes Unsupported.
     */
    public void init(int chatid, String typestr, String msg, String dateandtime, boolean isincoming, boolean read) {
        this.chatid = chatid;
        this.msg = msg;
        this.filename = msg;
        this.date = dateandtime;
        this.isincoming = isincoming;
        this.read = read;

        if (typestr == null || typestr.length() == 0 || typestr.equals("text")) {
            type = ChatItemType.Text;
        } else if (typestr.equals("image")) {
            type = ChatItemType.Image;
        } else if (typestr.equals("audio")) {
            type = ChatItemType.Audio;
        } else if (typestr.equals("call")) {
            type = ChatItemType.Call;
        } else if (typestr.equals("missedcall")) {
            type = ChatItemType.MissedCall;
        } else if (typestr.equals("sticker")) {
            type = ChatItemType.Sticker;
        } else {
            type = ChatItemType.Unsupported;
        }
    }

    /**
     * Sticker target size: 140 sp in pixels, used as both width and height.
     */
    private int getStickerPx(Activity ctx) {
        return LeafUI.convertSpToPx(ctx, 140);
    }

    /**
     * Photo target size: 170 dp in pixels, used as both width and height.
     */
    private int getChatPhotoPx(Activity ctx) {
        return LeafUI.convertDpToPx(ctx, 170);

    }

    /**
     * Extra sampling passed to the decoder and to MyImageView for photos: 2 when F.api11above() is
     * true, otherwise 4.
     */
    private int getChatPhotoSampleAdd() {
        return F.api11above() ? 2 : 4;
    }

    /**
     * Extra sampling for stickers: 0 when F.api11above() is true, otherwise 2.
     */
    private int getStickerSampleAdd() {
        return F.api11above() ? 0 : 2;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so a file name such as
     * "../x.jpg" is reported as outside. The separator is added to the base so that "/a/photos2/x"
     * does not count as inside "/a/photos". The folder path itself returns false, and any
     * IOException returns false.
     */
    private static boolean isInsideFolder(File file, String folderPath) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each subclass only fixes the type string passed to the base constructor; none adds
     * behaviour.
     */
    public static class TextChatItem extends ChatItem {
        public TextChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "text", msg, dateandtime, isincoming, read);
        }
    }

    public static class ImageChatItem extends ChatItem {
        public ImageChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "image", msg, dateandtime, isincoming, read);
        }
    }

    public static class AudioChatItem extends ChatItem {
        public AudioChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "audio", msg, dateandtime, isincoming, read);
        }
    }

    public static class CallChatItem extends ChatItem {
        public CallChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "call", msg, dateandtime, isincoming, read);
        }
    }

    public static class MissedCallChatItem extends ChatItem {
        public MissedCallChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "missedcall", msg, dateandtime, isincoming, read);
        }
    }

    public static class StickerChatItem extends ChatItem {
        public StickerChatItem(int chatid, String msg, String dateandtime, boolean isincoming, boolean read) {
            super(chatid, "sticker", msg, dateandtime, isincoming, read);
        }
    }

    /**
     * Has an effect only when called before toView.
     */
    public void disableUserOptionsPopup() {
        enableUserOptionsPopup = false;
    }

    /**
     * Marks the message as in flight. A later toView then shows a spinner for image and audio rows
     * and tags the row with the unsent prefix.
     */
    public void setSending() {
        sending = true;
        unsent = false;
    }

    public void setSentSuccess() {
        unsent = false;
        sending = false;
    }

    /**
     * A later toView then shows the delete and retry buttons and hides the date.
     */
    public void setSentFailed() {
        unsent = true;
        sending = false;
    }

    /**
     * Only the field changes; a row built earlier keeps its old tag, so the download tasks look it
     * up by the old id.
     */
    public void setChatId(int chatid) {
        this.chatid = chatid;
    }

    /**
     * Builds a new, unattached row on every call. The steps are: choose the layout, tag the row,
     * set the name label, fill the content by type, set the date, then register the context menu.
     * The caller must add the returned row to a parent; the delete buttons remove it from the
     * parent passed here.
     */
    public View toView(final BaseChatActivity ctx, final ViewGroup parent) {
        int inflanim;
        // The text layout is the default, so Unsupported items also inflate it and later hide its
        // message.
        if (isincoming) {
            inflanim = R.layout.infl_chat_in_text;
            if (type == ChatItemType.Text) {
                inflanim = R.layout.infl_chat_in_text;
            } else if (type == ChatItemType.Image) {
                inflanim = R.layout.infl_chat_in_photo;
            } else if (type == ChatItemType.Audio) {
                inflanim = R.layout.infl_chat_in_sound;
            } else if (type == ChatItemType.Sticker) {
                inflanim = R.layout.infl_chat_in_sticker;
            } else if (type == ChatItemType.Call || type == ChatItemType.MissedCall) {
                inflanim = R.layout.infl_chat_in_call;
            }
        } else {
            inflanim = R.layout.infl_chat_out_text;
            if (type == ChatItemType.Text) {
                inflanim = R.layout.infl_chat_out_text;
            } else if (type == ChatItemType.Image) {
                inflanim = R.layout.infl_chat_out_photo;
            } else if (type == ChatItemType.Audio) {
                inflanim = R.layout.infl_chat_out_sound;
            } else if (type == ChatItemType.Sticker) {
                inflanim = R.layout.infl_chat_out_sticker;
            } else if (type == ChatItemType.Call || type == ChatItemType.MissedCall) {
                inflanim = R.layout.infl_chat_out_call;
            }
        }

        // parent supplies layout parameters but is not attached, because attachToRoot is false.
        final View r = LayoutInflater.from(ctx.getBaseContext()).inflate(inflanim, parent,
                false);
        // Incoming or sent rows get the Integer chat id; outgoing rows that are sending or unsent
        // get "u" plus the id, for example "u7". The download tasks compare tags with "7", so they
        // do not find an unsent row.
        if (isincoming || !(unsent || sending))
            r.setTag(chatid);
        else // unsent
            r.setTag(tag_unsentprefix + chatid);

        // username
        if (username != null) {
            ((TextView) r.findViewById(R.id.usernametv)).setText(username);
            // The name label appears only when a username was given at construction.
            r.findViewById(R.id.usernametv).setVisibility(View.VISIBLE);

            // Tapping the name opens the options for userid, the sender id given at construction.
            if (enableUserOptionsPopup)
                r.findViewById(R.id.usernametv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UI.showUserOptionsPopup(ctx, userid, false);
                    }
                });
        }

        if (type == ChatItemType.Text) {
            if (username == null) {
                ((TextView) r.findViewById(R.id.msg)).setText(msg);
            } else {
                // With a username, the text is the name, a newline, then the message. The white
                // span covers only the name characters; for example, "Ann\nhi" colours characters
                // 0 to 3.
                SpannableString spanStr = new SpannableString(username + "\n" + msg);
                spanStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) r.findViewById(R.id.msg)).setText(
                        spanStr);
            }

            // Outgoing pending text: while sending nothing extra is shown; when unsent, the
            // message is dimmed and the delete and retry buttons appear.
            if (!isincoming && (unsent || sending)) {
                if (sending) {
                } else if (unsent) {
                    r.findViewById(R.id.msg).setAlpha(0.7f);
                    r.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deleting removes the unsentchats row whose id is chatid and then
                            // removes this row from parent; text has no local file to delete.
                            DB.getInstance(ctx)
                                    .executeWithTransaction("DELETE FROM unsentchats WHERE unsentchatid = " + chatid);
                            parent.removeView(r);
                        }

                    });
                    r.findViewById(R.id.retry_send_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.retry_send_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry hides both buttons before calling sendChatAsync. The dimmed
                            // look and the unsent tag remain until the row is rebuilt.
                            r.findViewById(R.id.retry_send_btn).setVisibility(View.GONE);
                            r.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                            ctx.chatHelper.sendChatAsync(chatid);
                        }
                    });
                }
            }
        } else if (type == ChatItemType.Image) {
            int w = getChatPhotoPx(ctx);
            int h = w;
            int sample = getChatPhotoSampleAdd();
            final File photoFile = new File(ctx.chatHelper.photofolderpath + filename);
            // A file name that resolves outside the photo folder loads nothing and starts no
            // download, so the row stays without an image.
            if (!isInsideFolder(photoFile, ctx.chatHelper.photofolderpath)) {
                // file name does not resolve to a file in the photo folder
            } else if (photoFile.exists()) {
                // An existing photo is decoded on the calling thread, which makes toView slower
                // for each cached photo.
                Bitmap bm = LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), w, h, sample);
                photoFileDownloaded(ctx, r, photoFile, bm);
            } else {
                // The task starts 100 ms later, on a Handler bound to the calling thread's looper,
                // by which time the returned row can be in ctx.chatContent, where the task looks
                // for it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetChatPhotoTask task = new GetChatPhotoTask(ctx, chatid, filename);
                        if (F.api11above())
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            task.execute();
                    }
                }, 100);
            }

            // Outgoing pending image: a spinner shows while sending. When unsent, the spinner is
            // hidden and the delete and retry buttons appear.
            if (!isincoming && (unsent || sending)) {
                if (sending) {
                    r.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                } else if (unsent) {
                    r.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    r.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local photo is deleted together with the unsentchats row, unlike
                            // text and stickers.
                            photoFile.delete();
                            DB.getInstance(ctx)
                                    .executeWithTransaction("DELETE FROM unsentchats WHERE unsentchatid = " + chatid);
                            parent.removeView(r);
                        }

                    });
                    r.findViewById(R.id.retry_send_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.retry_send_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            r.findViewById(R.id.retry_send_btn).setVisibility(View.GONE);
                            r.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                            r.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                            ctx.chatHelper.sendChatAsync(chatid);
                        }
                    });
                }
            } else {
                // Only sent or incoming images get the long-press menu, and those are the rows
                // registered for a context menu at the end of toView.
                r.findViewById(R.id.img).setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return r.showContextMenu();
                    }
                });
            }
        } else if (type == ChatItemType.Sticker) {
            int w = getStickerPx(ctx);
            int h = w;
            int sample = getStickerSampleAdd();
            try {
                // msg must be JSON with string keys "set" and "sticker". Bad JSON or a missing key
                // jumps to the catch, skipping the rest of the sticker setup, including the unsent
                // buttons.
                JSONObject json = new JSONObject(msg);
                final String setmd5 = json.getString("set");
                final String stickerfilename = json.getString("sticker");
                final File file = new File(F.STICKER_FOLDER_PATH + setmd5 + "/" + stickerfilename);
                // A path outside the sticker folder is raised as a JSONException so it goes
                // through the same catch.
                if (!isInsideFolder(file, F.STICKER_FOLDER_PATH))
                    throw new JSONException("Invalid sticker path");
                // Creates the set folder so a later download can write the file into it.
                file.getParentFile().mkdirs();
                if (file.exists()) {
                    // GIF support
                    if (stickerfilename.endsWith(".gif")) {
                        // GIF stickers go to the animated view without decoding a bitmap; other
                        // stickers are decoded here on the calling thread.
                        stickerAnimatedGifDownloaded(ctx, r, file);
                    } else {
                        final Bitmap bm = LeafUI.decodeSampledBitmapFromFile(file.getAbsolutePath(), w, h, sample);
                        stickerFileDownloaded(ctx, r, file, bm);
                    }
                } else {
                    // Same 100 ms delay as for images, so the task's search by tag can find the
                    // returned row.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GetChatStickerTask task = new GetChatStickerTask(ctx, chatid, setmd5, stickerfilename);
                            if (F.api11above())
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                task.execute();
                        }
                    }, 100);
                }

                // Unsent stickers get delete and retry buttons but no spinner or dimming. Delete
                // removes only the database row and the view, and leaves the sticker file.
                if (!isincoming && (unsent || sending)) {
                    if (sending) {
                    } else if (unsent) {
                        r.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                        r.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DB.getInstance(ctx)
                                        .executeWithTransaction("DELETE FROM unsentchats WHERE unsentchatid = " + chatid);
                                parent.removeView(r);
                            }

                        });
                        r.findViewById(R.id.retry_send_btn).setVisibility(View.VISIBLE);
                        r.findViewById(R.id.retry_send_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                r.findViewById(R.id.retry_send_btn).setVisibility(View.GONE);
                                r.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                                ctx.chatHelper.sendChatAsync(chatid);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == ChatItemType.Audio) {
            // Unlike the image and sticker branches, this file object is built before the folder
            // check, and the delete button below still uses it.
            final File soundFile = new File(ctx.chatHelper.soundfolderpath + filename);

            if (username != null) {
                ImageView v = ((ImageView) r.findViewById(R.id.playimg));
                // With a name label present, the play icon gets 4 dp of top padding.
                v.setPadding(v.getPaddingLeft(), LeafUI.convertDpToPx(ctx, 4), v.getPaddingRight(), v.getPaddingBottom());
            }

            if (F.api11above()) {
                // The spinner's height is set to wrap its content only when F.api11above() is
                // true.
                r.findViewById(R.id.progressBar1).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // A name that resolves outside the sound folder binds no playback and starts no
            // download.
            if (!isInsideFolder(soundFile, ctx.chatHelper.soundfolderpath)) {
                // file name does not resolve to a file in the sound folder
            } else if (soundFile.exists()) {
                // An existing file is bound at once, which can also queue auto-play for an unread
                // incoming message.
                soundFileDownloaded(ctx, r, soundFile, chatid);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetChatSoundTask task = new GetChatSoundTask(ctx, chatid, filename);
                        if (F.api11above())
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            task.execute();
                    }
                }, 100);
            }

            // Same pending handling as images: a spinner while sending, and delete and retry when
            // unsent.
            if (!isincoming && (unsent || sending)) {
                if (sending) {
                    r.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                } else if (unsent) {
                    r.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    r.findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local recording is deleted together with the unsentchats row.
                            soundFile.delete();
                            DB.getInstance(ctx)
                                    .executeWithTransaction("DELETE FROM unsentchats WHERE unsentchatid = " + chatid);
                            parent.removeView(r);
                        }

                    });
                    r.findViewById(R.id.retry_send_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.retry_send_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            r.findViewById(R.id.retry_send_btn).setVisibility(View.GONE);
                            r.findViewById(R.id.delete_btn).setVisibility(View.GONE);
                            r.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                            ctx.chatHelper.sendChatAsync(chatid);
                        }
                    });
                }
            }
        } else if ((type == ChatItemType.Call || type == ChatItemType.MissedCall) && ctx.chatHelper.chatpage == ChatHelper.ChatPage.Single) {
            if (username != null) {
                ImageView v = ((ImageView) r.findViewById(R.id.phoneimg));
                v.setPadding(v.getPaddingLeft(), LeafUI.convertDpToPx(ctx, 4), v.getPaddingRight(), v.getPaddingBottom());
            }

            try {
                String buttonpressed = DbChat.staticGetCallButtonPressed(msg);
                String callduration = "00:00";
                // Formats duration seconds as mm:ss. For example, 125 gives minutes 2, seconds 5,
                // and "02:05"; 6000 seconds gives "100:00". A missing "duration" throws and skips
                // the rest of the branch.
                if (type == ChatItemType.Call) {
                    JSONObject json = new JSONObject(msg);
                    int seconds = json.getInt("duration");
                    int gap = 60;
                    int minutes = seconds / gap;
                    seconds -= minutes * gap;
                    String s = (seconds < 10) ? "0" + seconds : seconds + "";
                    String m = (minutes < 10) ? "0" + minutes : minutes + "";
                    callduration = m + ":" + s;
                } else { // Missed call
                    // An incoming missed call with no button value reads as the missed string;
                    // otherwise the text stays "00:00".
                    if (isincoming && buttonpressed.length() == 0) {
                        callduration = ctx.getString(R.string.missed);
                    }
                }

                // For incoming calls with a button value, a second line is added. "agreed" and
                // "denied" map to localized strings, ignoring case; any other value is shown with
                // its first character capitalized.
                if (isincoming && buttonpressed.length() > 0) { // agreed, denied, etc.
                    if (buttonpressed.toLowerCase().equals("agreed")) {
                        callduration += "\n" + ctx.getString(R.string.agreed);
                    } else if (buttonpressed.toLowerCase().equals("denied")) {
                        callduration += "\n" + ctx.getString(R.string.denied);
                    } else {
                        callduration += "\n" + F.capitalizeFirstChar(buttonpressed);
                    }
                }
                r.findViewById(R.id.duration).setVisibility(View.VISIBLE);
                ((TextView) r.findViewById(R.id.duration)).setText(callduration);

                r.findViewById(R.id.phoneimg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The call goes to chatHelper.identity_field_value, not to this message's
                        // userid. The name prefers a non-empty contact_name over name.
                        int userid = ctx.chatHelper.identity_field_value;
                        String name = DB.getInstance(ctx)
                                .queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + userid);
                        F.callUser(ctx, name, userid, true);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else { // mute all other types
            // Reached by Unsupported items and by call items outside the Single page. The content
            // and date are hidden, and an update button opens the store link from
            // F.getPlayUrlMarket.
            r.findViewById(R.id.msg).setVisibility(View.GONE);
            r.findViewById(R.id.date).setVisibility(View.GONE);
            r.findViewById(R.id.updatebtn).setVisibility(View.VISIBLE);
            r.findViewById(R.id.updatebtn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LeafUtility.openExternalURL(ctx, F.getPlayUrlMarket(ctx));
                }
            });
        }

        ((TextView) r.findViewById(R.id.date)).setText(LeafUtility.convertSqlDateTimeToTimeString(ctx, date));

        // The date text has already been set for every row. Incoming or sent rows get the context
        // menu. Unsent rows hide the date but keep its space, while sending rows keep it visible.
        if (isincoming || !(sending || unsent))
            ctx.registerForContextMenu(r);
        else if (unsent) { // unsent: hide date
            r.findViewById(R.id.date).setVisibility(View.INVISIBLE);
        }

        return r;
    }

    /**
     * Binds playback once the file is on disk. Play shows the stop icon, which the completion
     * callback passed to playSound hides, and Stop hides it and stops the file through AudioQueue.
     * The duration label is then filled from the file.
     */
    public void soundFileDownloaded(final BaseChatActivity ctx, final View r, final File soundFile, int chatid) {
        r.findViewById(R.id.playimg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                r.findViewById(R.id.stopimg).setVisibility(View.VISIBLE);
                ctx.chatHelper.playSound(soundFile, new Runnable() {
                    @Override
                    public void run() {
                        r.findViewById(R.id.stopimg).setVisibility(View.GONE);
                    }
                });
            }
        });

        r.findViewById(R.id.stopimg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                r.findViewById(R.id.stopimg).setVisibility(View.GONE);
                AudioQueue.stopSound(soundFile);
            }
        });
        ChatHelper.getSoundDuration(ctx, ((TextView) r.findViewById(R.id.duration)),
                soundFile);

        // normal chat voice popup
        if (ctx.chatHelper.chatpage == ChatHelper.ChatPage.Single && Settings.chat_voice_popup == 1) {
            // The stored item is checked rather than this one, and it must be an incoming, unread
            // audio message. A chat id missing from the map gives null and nothing is queued.
            ChatItem ci = ctx.getChatIdAndChatItems().get(chatid);
            if (ci != null && ci.isincoming && !ci.read && ci.type == ChatItemType.Audio) {
                AudioQueue.playOrAddToQueue(
                        new AudioQueue.AudioQueueItem(
                                soundFile,
                                ctx.chatHelper.chatpage,
                                false,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        r.findViewById(R.id.stopimg).setVisibility(View.VISIBLE);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        r.findViewById(R.id.stopimg).setVisibility(View.GONE);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        LeafUtility.toast(ctx, R.string.failed_to_play);
                                    }
                                }
                        )
                );
            }
        }
    }

    /**
     * Tapping opens the photo viewer on the local file. The bitmap is shown first, then
     * MyImageView is set up with the same size and sampling as the first decode.
     */
    public void photoFileDownloaded(final BaseChatActivity ctx, final View r, final File photoFile, Bitmap bm) {
        r.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeafUtility.openViewPhotoActivity_WebPhoto(ctx, "", photoFile);
            }
        });
        final int w = getChatPhotoPx(ctx);
        final int h = w;
        final int sample = getChatPhotoSampleAdd();
        MyImageView myview = (MyImageView) r.findViewById(R.id.img);
        myview.setImageBitmap(bm);
        myview.checkScrollViewPositionBeforeFirstRegen(ctx.sv);
        myview.sampleAdd = sample;
        myview.setupFilePhoto(photoFile.getAbsolutePath(), 0, w, h, false);
    }

    /**
     * Same setup as photos but with the sticker size and sampling and no tap action.
     */
    public void stickerFileDownloaded(final BaseChatActivity ctx, final View r, final File file, Bitmap bm) {
        final int w = getStickerPx(ctx);
        final int h = w;
        final int sample = getStickerSampleAdd();
        MyImageView myview = (MyImageView) r.findViewById(R.id.img);
        myview.setImageBitmap(bm);
        myview.checkScrollViewPositionBeforeFirstRegen(ctx.sv);
        myview.sampleAdd = sample;
        myview.setupFilePhoto(file.getAbsolutePath(), 0, w, h, false);
    }

    /**
     * The still image is made invisible rather than gone, so it keeps its space; the GIF view is
     * shown in its place and each tap toggles pause.
     */
    public void stickerAnimatedGifDownloaded(final BaseChatActivity ctx, final View r, final File file) {
        r.findViewById(R.id.img).setVisibility(View.INVISIBLE);
        GifMovieView gif = (GifMovieView) r.findViewById(R.id.gifimg);
        gif.setVisibility(View.VISIBLE);
        gif.setMovieFile(ctx, file, null);
        gif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GifMovieView) v).setPaused(!((GifMovieView) v).isPaused());
            }
        });
    }

    /**
     * The inflated root is used as the TextView itself, so the layout's root must be a TextView or
     * the cast fails.
     */
    public static View getLoadMoreView(Activity ctx, ViewGroup parent) {
        View r = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent,
                false);
        ((TextView) r).setText(R.string.loadmore);
        r.setBackgroundColor(Color.TRANSPARENT);
        r.setTag(tag_loadmoretype);
        return r;
    }

    /**
     * Tagged tag_datetype so that scans over chatContent can tell date rows from message rows.
     */
    public static View getCenterDateView(Activity ctx, ViewGroup parent,
                                         String date) {
        View r = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_chat_date,
                parent, false);
        r.setTag(tag_datetype);
        ((TextView) r.findViewById(R.id.date)).setText(date);
        return r;
    }

    /**
     * The shared centre-text row is retagged as tag_unread after being built.
     */
    public static View getCenterUnreadBelowView(Activity ctx, ViewGroup parent) {
        View r = getCenterTextView(ctx, parent, ctx.getString(R.string.unread_below));
        r.setTag(tag_unread);
        return r;
    }

    /**
     * Reuses the date layout: the date is hidden and the centre message and centermsg_b1 are
     * shown. No tag is set, which getCenterUnreadBelowView relies on setting itself.
     */
    public static View getCenterTextView(Activity ctx, ViewGroup parent, String msg) {
        View r = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_chat_date,
                parent, false);
        r.findViewById(R.id.date).setVisibility(View.GONE);
        r.findViewById(R.id.centermsg).setVisibility(View.VISIBLE);
        r.findViewById(R.id.centermsg_b1).setVisibility(View.VISIBLE);

        ((TextView) r.findViewById(R.id.centermsg)).setText(msg);
        return r;
    }

    /**
     * Downloads a chat photo when it is missing and decodes it off the UI thread. It shows a
     * spinner during the download and keeps the content scrolled by the row's growth, as the
     * sticker task does.
     */
    private class GetChatPhotoTask extends AsyncTask<Void, Void, Bitmap> {
        int chatid;
        BaseChatActivity ctx;
        File photoFile;
        View r;
        boolean canceled = false;
        int oriheight = 0;

        public GetChatPhotoTask(BaseChatActivity ctx, int chatid, String filename) {
            this.chatid = chatid;
            this.ctx = ctx;
            // Joined to the photo folder path without a separator, as toView does before its
            // folder check.
            photoFile = new File(this.ctx.chatHelper.photofolderpath + filename);
        }

        private View getView() {
            if (r != null) {
                return r;
            } else {
                r = null;
            }
            LinearLayout chatContent = ctx.chatContent;
            for (int i = 0; i < chatContent.getChildCount(); i++) {
                Object iTag = chatContent.getChildAt(i).getTag();
                if (iTag != null && iTag.toString().equals(chatid + "")) {
                    r = chatContent.getChildAt(i);
                    break;
                }
            }
            return r;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View r = getView();
            if (r != null) {
                r.findViewById(R.id.progressBar1)
                        .setVisibility(View.VISIBLE);
                r.findViewById(R.id.retry_download_btn).setVisibility(View.GONE);
                // Height before loading, kept so onPostExecute can scroll by the difference; 0
                // disables the adjustment.
                oriheight = r.findViewById(R.id.img).getHeight();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            int w = getChatPhotoPx(ctx);
            int h = w;
            int sampleAdd = getChatPhotoSampleAdd();
            if (photoFile.exists()) {
                return LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), w, h, sampleAdd);
            } else {
                boolean downloaded = LeafHttp.downloadFile(ctx.getString(R.string.appspecific_cloud_upload_url) + ctx.chatHelper.webphotofolder + "/" + photoFile.getName(),
                        photoFile);
                if (downloaded)
                    return LeafUI.decodeSampledBitmapFromFile(photoFile.getAbsolutePath(), w, h, sampleAdd);
                else
                    return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (canceled)
                return;

            View r = getView();
            if (r == null)
                return;

            try {
                r.findViewById(R.id.progressBar1)
                        .setVisibility(View.GONE);

                if (bitmap != null) {
                    photoFileDownloaded(ctx, r, photoFile, bitmap);

                    if (oriheight != 0)
                        r.findViewById(R.id.img).post(new Runnable() {
                            @Override
                            public void run() {
                                // For example, an image area growing from 60 px to 420 px scrolls
                                // ctx.sv by 360; a shrink scrolls nothing.
                                int addheight = r.findViewById(R.id.img).getHeight() - oriheight;
                                if (addheight > 0)
                                    ctx.sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ctx.sv.scrollBy(0, addheight);
                                        }
                                    });
                            }
                        });
                } else {
                    r.findViewById(R.id.retry_download_btn).setVisibility(View.VISIBLE);
                    r.findViewById(R.id.retry_download_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetChatPhotoTask task = new GetChatPhotoTask(ctx, chatid, photoFile.getName());
                            if (F.api11above())
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                task.execute();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            canceled = true;
        }
    }
}
