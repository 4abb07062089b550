/*
 * Renders each conversation row of a chat list: a contact photo, the contact's name with an
 * optional group suffix, a one-line preview of the last message, its time and an unread count.
 * Photos load asynchronously. When one arrives, onBitmapLoaded caches it and asks the list to
 * redraw, so the next getView finds it in userPhotoBitmap. getView relies on the activity passed
 * to setChatListActivity for group lookups and as the owner of its dialogs, so that setter must be
 * called before normal rows are drawn. A long press leads through two dialogs to
 * deleteConversation, which deletes on the server first and then clears local rows and media
 * files.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbChat;
import com.leaf.app.obj.DbConversation;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.viewholder.TextAndThumbnailViewHolderItem;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class ConversationArrayAdapter extends MyArrayAdapter<DbConversation> {
	
	/**
	 * Cached contact thumbnails; getView reads this map with withuserid as the key, so every row
	 * for the same contact reuses one photo.
	 */
	private LinkedHashMap<Integer, Bitmap> userPhotoBitmap;
	/**
	 * Thumbnail edge, 50dp converted to pixels for this display; used as both width and height of
	 * each requested photo.
	 */
	private int dp50;
	
	/**
	 * Shared by every row's photo view. It reads the user id from the tag set in getView, which is
	 * "pp" plus the id, so "pp42" gives 42. A missing tag, a non-numeric tag or an id of zero
	 * opens nothing.
	 */
	private View.OnClickListener userPopupListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v.getTag()==null) return;
			String pptext = v.getTag().toString().replace("pp", "");
			int userid = LeafUtility.parseIntOrZero(pptext);
			if(userid>0){
				UI.showUserOptionsPopup(chatListActivity, userid, false);
			}
		}
	};
	
	/**
	 * Must be set before getView draws a normal row, since getView reads this activity's two
	 * account maps and uses it as the owner of its dialogs.
	 */
	private ChatListActivity chatListActivity;
	
	public ConversationArrayAdapter(Context context, int resource){
		super(context, resource);
		
		userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
		dp50 = LeafUI.convertDpToPx(context, 50);
	}
	
	public ConversationArrayAdapter(Context context, int resource, List<DbConversation> objects){
		super(context, resource, objects);
		
		userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
		dp50 = LeafUI.convertDpToPx(context, 50);
	}
	
	public void setChatListActivity(ChatListActivity activity){
		chatListActivity = activity;
	}
	
	/**
	 * Runs when an async load finishes. The redraw is posted to the UI thread because
	 * notifyDataSetChanged must run there, and the cast assumes the adapter was built with an
	 * Activity context. Tags other than "userphoto" are only logged but still trigger a redraw.
	 */
	@Override
	protected void onBitmapLoaded(String tag, int position, Bitmap bm){
		if(tag.equals("userphoto")){
			if(userPhotoBitmap==null) userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
			userPhotoBitmap.put(position, bm);
		}else{
			F.log("onBitmapLoaded type "+tag);
		}
		
		Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final DbConversation obj = getItem(position);
		
		final TextAndThumbnailView viewObj;
		TextAndThumbnailViewHolderItem viewHolder;
		// A view without a holder tag is inflated fresh and tagged; otherwise the stored holder is
		// reused.
		if(convertView==null || convertView.getTag()==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			int layoutid = R.layout.infl_text_thumbnail_view;
			convertView = inflater.inflate(layoutid, parent, false);
			viewHolder = new TextAndThumbnailViewHolderItem(convertView);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (TextAndThumbnailViewHolderItem)convertView.getTag();
		}
		
		viewObj = new TextAndThumbnailView(getContext(), convertView, viewHolder);
		viewObj.setBorderBtm(false);
		
		// The feedback entry is a fixed row with its own icon and text. Tapping it asks the user
		// to pick a group and then opens the feedback form for that group.
		if(obj.isWhoopieCustomerFeedback){
			viewObj.setText("Northwind Customer Service", getContext().getString(R.string.feedback_enquiry), null);
			viewObj.getLeftImageView().setupResourcePhoto(R.drawable.icon_whoopie);
			viewObj.setTopRightMiniText("");
			viewObj.showLeftMarker(false);
			viewObj.setRightBoxText(null);
			viewObj.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					UI.showSelectGroupDialog(chatListActivity, 0, null, false, false, "whoopie", true, true, new UI.GroupChangedListener(){
						@Override
						public void newGroupId(int groupid){
							F.openWriteFeedbackActivity(getContext(), groupid, "whoopie");
						}
					});
					
				}
			});
			
			// Clears the listeners that a recycled normal row may still carry, so on this row a
			// long press or a photo tap does nothing.
			viewObj.toView().setOnLongClickListener(null);
			viewObj.getLeftImageView().setOnClickListener(null);
			viewObj.getLeftImageView().setClickable(false);
			return viewObj.toView();
		}
		
		// On a cache hit the bitmap is set in a runnable posted to the image view. On a miss a
		// load is started, and onBitmapLoaded redraws the list once it arrives.
		if(userPhotoBitmap!=null && userPhotoBitmap.containsKey(obj.withuserid)){
			viewObj.getLeftImageView().post(new Runnable(){
		       	@Override
		       	public void run(){
					viewObj.getLeftImageView().setImageBitmap(userPhotoBitmap.get(obj.withuserid));
					viewObj.getLeftImageView().setVisibility(View.VISIBLE);
		       	}
			});
		}else{
			loadUserPhotoThumbnailAsync("userphoto", obj.withuserid, obj.withuserid, dp50, dp50);
		}
		// Tag format that userPopupListener parses back into the user id.
		viewObj.getLeftImageView().setTag("pp"+obj.withuserid);
		viewObj.getLeftImageView().setOnClickListener(userPopupListener);
		
		// When the contact appears in either account map of the activity, its group name is
		// appended in brackets, such as " (Lobby)". The first map wins if both contain the id.
		String groupName = "";
		SystemAccount grpobj;
		if(chatListActivity.getAllguarduids(true).containsKey(""+obj.withuserid)){
			grpobj = chatListActivity.getAllguarduids(true).get(""+obj.withuserid);
			groupName = " ("+grpobj.groupname+")";
		}else if(chatListActivity.getAllmanagementofficeuids(true).containsKey(""+obj.withuserid)){
			grpobj = chatListActivity.getAllmanagementofficeuids(true).get(""+obj.withuserid);
			groupName = " ("+grpobj.groupname+")";
		}
		
		// Builds the preview from the chat type. An empty type or "text" shows the message itself,
		// known media types show a localized label, and any other type shows the unknown label.
		boolean isincoming = obj.chat.isincoming==1;
		String lastMessagePreview = obj.chat.type;
		if(lastMessagePreview.length()==0 || lastMessagePreview.equals("text")){
			lastMessagePreview = obj.chat.message;
		}else if(lastMessagePreview.equals("image")){
			lastMessagePreview = getContext().getString(R.string.photo);
		}else if(lastMessagePreview.equals("audio")){
			lastMessagePreview = getContext().getString(R.string.audio);
		}else if(lastMessagePreview.equals("call")){
			// A call's message is JSON holding its duration in seconds, shown as mm:ss: 125 gives
			// mm 2 and ss 5, so "(02:05)". If the JSON cannot be read, only the call label is
			// shown.
			try{
				JSONObject jobj = new JSONObject(obj.chat.message);
				int duration = jobj.getInt("duration");
				int mm = duration / 60;
				int ss = duration - mm*60;
				String mmtext = mm<10? "0"+mm : mm+"";
				String sstext = ss<10? "0"+ss : ss+"";
				
				lastMessagePreview = getContext().getString(R.string.call);
				lastMessagePreview = lastMessagePreview + " ("+mmtext+":"+sstext+")";
			}catch(Exception e){
				lastMessagePreview = getContext().getString(R.string.call);
			}
		}else if(lastMessagePreview.equals("missedcall")){
			// Stage 0 means no call button press is recorded. Only an incoming call with no press
			// shows as missed; every other case shows as a plain call.
			int stage = obj.chat.getCallButtonPressed().length()==0? 0 : 1;
			if(isincoming && stage==0){
				lastMessagePreview = getContext().getString(R.string.missed_call);
			}else{
				lastMessagePreview = getContext().getString(R.string.call);
			}
		}else if(lastMessagePreview.equals("sticker")){
			lastMessagePreview = getContext().getString(R.string.sticker);
		}else{
			lastMessagePreview = getContext().getString(R.string.unknown);
		}
		
		// A non-empty saved contact name takes priority over the account name. The preview is
		// trimmed of surrounding whitespace.
		String displayName = obj.user.name;
		viewObj.setText(
				(obj.user.contact_name.length()>0? obj.user.contact_name : displayName) + groupName,
				lastMessagePreview.trim(),
				null);
		viewObj.viewHolder.text2.setSingleLine(true);
		// An empty date leaves the corner text blank instead of being formatted.
		viewObj.setTopRightMiniText(obj.chat.date.length()>0? LeafUtility.convertToSmartDateTime(getContext(), obj.chat.date, true, true) : "");
		// An unread row gets the left marker, its count in the right box and an underlined
		// preview. At zero the box is given null.
		final boolean borderLeft = obj.unreadcnt>0;
		viewObj.showLeftMarker(borderLeft);
		viewObj.setRightBoxText(obj.unreadcnt>0? obj.unreadcnt+"" : null);
		
		View theview = viewObj.toView();
		if(obj.unreadcnt>0){
			// Replaces the preview text set above with a copy underlined along its whole length.
			String noteText = lastMessagePreview;
			SpannableString content = new SpannableString(noteText);
			content.setSpan(new UnderlineSpan(), 0, noteText.length(), 0);
			TextView txt2view = (TextView)theview.findViewById(R.id.text2);
			txt2view.setText(content);
		}
		// Shrinks the bracketed group suffix to 78% of the text size and greys it, leaving the
		// name itself unchanged.
		if(groupName.length()>0){
			TextView txt1view = (TextView)theview.findViewById(R.id.text);
			LeafUI.textviewSetRelativeSize(txt1view, groupName, 0.78f);
			LeafUI.textviewSetColor(txt1view, groupName, Color.parseColor("#bbbbbb"));
		}
		viewObj.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// A user id of zero opens no chat.
				if(obj.withuserid>0) F.openChatActivity(getContext(), obj.withuserid, false);
				
			}
		});
		// A long press offers a single delete action and then a confirmation prompt. Only the yes
		// button calls deleteConversation, and returning true consumes the press.
		viewObj.toView().setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				UI.showSelectionDialog(
						chatListActivity,
						getContext().getString(R.string.actions),
						new String[]{getContext().getString(R.string.delete_chat)},
						new Runnable[]{new Runnable(){
							@Override
							public void run(){
								LeafUI.showPrompt(getContext(), R.string.confirmation, R.string.confirm_delete_cannot_undo, R.string.yes, R.string.no,
										new android.content.DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which){
												deleteConversation(obj.withuserid);
											}
										},
										null);
							}
						}});
				return true;
			}
		});
		return viewObj.toView();
	}
	
	/**
	 * Deletes on the server first and changes the local database only after a successful response;
	 * a failed request shows the server's error instead. The loading indicator is hidden when any
	 * response arrives, and nothing further runs if chatListActivity is null at either check.
	 */
	private void deleteConversation(final int userid){
		if(chatListActivity==null) return;
		chatListActivity.__showLoadingIndicator(false);
		API.postAsync(getContext(), "chat/delete-chat.php", "theuserid="+userid, new API.APIResponseHandler(){
			@Override
			public void processResponse(API.APIResponse response){
				if(chatListActivity==null) return;
				chatListActivity.__hideLoadingIndicator();
				
				if(response.ok()){
					DB db = DB.getInstance(getContext());
					try{
						// The three local steps run in one transaction. endTransaction in finally
						// runs even if a step throws, and setTransactionSuccessful is reached only
						// after all three steps.
						db.beginTransaction(true);
						String sql, sql2;
						// Files of image and audio messages are deleted from storage first, while
						// their rows can still be read into DbChat objects.
						sql2 = "SELECT * FROM chats WHERE single_withuserid = "+userid+" AND type IN ('image','audio');";
						Cursor c = db.rawQuery(sql2);
						if(c.getCount()>0){
							c.moveToFirst(); while(!c.isAfterLast()){
								DbChat chat = new DbChat(getContext(), c);
								chat.deleteFile();
								c.moveToNext(); }
						}
						c.close();
						// Messages are only flagged as deleted, while the conversation row itself
						// is removed outright.
						sql = "UPDATE chats SET deleted = 1 WHERE single_withuserid = "+userid;
						db.execute(sql);
						sql = "DELETE FROM conversations WHERE withuserid = "+userid;
						db.execute(sql);
						db.setTransactionSuccessful();
					}finally{
						db.endTransaction();
					}
					LeafUtility.toast(getContext(), R.string.deleted);
					// Skips the refresh when the activity has already finished.
					if(!chatListActivity.finished) chatListActivity.refreshList();
				}else{
					response.popupError(getContext());
				}
			}
		});
	}
	
}
