/*
 * Chat message model built from a database cursor row, plus helpers to delete a chat's media file
 * and to read which call button was pressed from a JSON message. Image and audio chats keep their
 * file in separate folders.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.chat.ChatItem;
import com.leaf.app.util.F;
import com.leaf.common.LeafUtility;

import java.io.File;

import org.json.JSONObject;

public class DbChat {
	public int chatid;
	public int single_withuserid;
	public int group_withgroupid;
	public int group_fromuserid;
	public int isincoming;
	public int read;
	public int deleted;
	public String group_changes;
	public String type;
	public String message;
	public String date;
	
	/**
	 * Each column is read only if the cursor has it, so a partial SELECT leaves missing ints at 0
	 * and strings at null. Date holds a smart display string rather than the raw value.
	 */
	public DbChat(Context ctx, Cursor c){
		int index = c.getColumnIndex("chatid");
		if(index>=0) this.chatid = c.getInt(index);
		index = c.getColumnIndex("single_withuserid");
		if(index>=0) this.single_withuserid = c.getInt(index);
		index = c.getColumnIndex("group_withgroupid");
		if(index>=0) this.group_withgroupid = c.getInt(index);
		index = c.getColumnIndex("group_fromuserid");
		if(index>=0) this.group_fromuserid = c.getInt(index);
		index = c.getColumnIndex("isincoming");
		if(index>=0) this.isincoming = c.getInt(index);
		index = c.getColumnIndex("read");
		if(index>=0) this.read = c.getInt(index);
		index = c.getColumnIndex("deleted");
		if(index>=0) this.deleted = c.getInt(index);
		index = c.getColumnIndex("group_changes");
		if(index>=0) this.group_changes = c.getString(index);
		index = c.getColumnIndex("type");
		if(index>=0) this.type = c.getString(index);
		index = c.getColumnIndex("message");
		if(index>=0) this.message = c.getString(index);
		index = c.getColumnIndex("date");
		if(index>=0) this.date = LeafUtility.convertToSmartDateTime(ctx, c.getString(index), true, true);
	}
	public DbChat(){}
	
	
	// static
	
	public static void deleteFileFromChatItem(ChatItem chat){
		// The file path is the folder constant plus the item's filename; any type other than image
		// or audio deletes nothing.
		if(chat.type == ChatItem.ChatItemType.Image){
			new File(F.CHATPHOTO_FOLDER_PATH + chat.filename).delete();
		}else if(chat.type == ChatItem.ChatItemType.Audio){
			new File(F.CHATSOUND_FOLDER_PATH + chat.filename).delete();
		}
	}
	
	// local
	public void deleteFile(){
		// For stored rows, the message column holds the media file name for image and audio chats.
		if(type.equals("image")){
			new File(F.CHATPHOTO_FOLDER_PATH + message).delete();
		}else if(type.equals("audio")){
			new File(F.CHATSOUND_FOLDER_PATH + message).delete();
		}
	}
	
	public String getCallButtonPressed(){
		return DbChat.staticGetCallButtonPressed(this.message);
	}
	/**
	 * Empty or "[]" returns "" without parsing. Otherwise the message is parsed as a JSON object
	 * and "button_pressed" is read, giving "" when absent. Invalid JSON is logged and also returns
	 * "". For example, {"button_pressed":"yes"} gives "yes".
	 */
	public static String staticGetCallButtonPressed(String __message){
		if(__message.length()>0 && !__message.equals("[]")){
			try{
				JSONObject jObj = new JSONObject(__message);
				return jObj.optString("button_pressed");
			}catch(Exception e){
				 e.printStackTrace();
				 return "";
			 }
		}
		
		return "";
	}
	
}
