/*
 * Opens the chat thread attached to a single announcement. The announcement id comes from the
 * intent extra, falling back to the saved instance state. The activity finishes at once if the id
 * is not positive or no matching undeleted announcement with its group is found. Once loaded, a
 * ChatHelper bound to that id drives the conversation: setupPage loads unsent and older messages
 * and marks them read, while later resumes, "newannouncement" notifications and repeat intents for
 * the same id ask it to update.
 */
package com.leaf.app.news;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.leaf.app.chat.BaseChatActivity;
import com.leaf.app.chat.ChatHelper;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import org.json.JSONObject;

public class NewsChatActivity extends BaseChatActivity {

	/**
	 * Keys for the saved-state bundle; only announcementId survives a process restart.
	 */
	private enum INSTANCESTATE {
		announcementId
	}
	
	/**
	 * Points at the most recently created chat screen; onPause clears it once the activity is
	 * finishing.
	 */
	public static NewsChatActivity instance;
	
	public int announcementId = 0;
	public DbAnnouncement announcementObj;
	/**
	 * Read from the intent; when true, pressing back opens the news page for this announcement
	 * before closing.
	 */
	private boolean back_to_news_when_finish = false;
	
	@Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.
      savedInstanceState.putInt(INSTANCESTATE.announcementId.toString(), announcementId);
      
      super.onSaveInstanceState(savedInstanceState); 
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        
        F.log("NewsChatActivity: onCreate()");
        
        // The restored id is only a default, because the intent extra read below overrides it. For
        // example, a saved 12 with no extra stays 12, while an extra of 30 gives 30.
        if(savedInstanceState != null){
	      	announcementId = savedInstanceState.getInt(INSTANCESTATE.announcementId.toString());
        }
        
        NewsChatActivity.instance = this;
        
        announcementId = getIntent().getIntExtra("announcementid", announcementId);
        
        if(announcementId <= 0){
        	finish();
        	return;
        }
        
        F.log("NewsChatActivity: onCreate() announcementId = " + announcementId);
        
        back_to_news_when_finish = getIntent().getBooleanExtra("back_to_news_when_finish", false);
        
        DB db = DB.getInstance(ctx);
		try{
			db.beginTransaction(false);
			
			// The comma join with g.groupid in WHERE acts as an inner join, so no row comes back
			// when the announcement's group row is absent. The users join is LEFT, so a missing
			// author still yields a row. Only the first row is used.
			Cursor c = db.rawQuery("SELECT * FROM announcements AS a LEFT JOIN users AS u ON a.byuserid = u.userid , groups AS g WHERE g.groupid = a.togroupid AND a.deleted = 0 AND a.announcementid = '" + announcementId + "'");
			if(c.getCount()>0){
				c.moveToFirst();
				announcementObj = new DbAnnouncement(ctx, c);
			}
			c.close();
			
			db.setTransactionSuccessful();
		}finally{
			// Runs in finally, so the transaction is ended even if the query or the DbAnnouncement
			// constructor throws.
			db.endTransaction();
		}
		
		if(announcementObj == null){
			F.log("NewsChatActivity: announcementObj null, quit");
			finish();
			return;
		}
		
		chatHelper = new ChatHelper((BaseChatActivity) ctx, ChatHelper.ChatPage.Announcement, announcementId);
		// The user options popup is enabled only when the group flag is exactly 1.
		chatHelper.enableUserOptionsPopup = announcementObj.group_chat_user_options_popup_enabled == 1;
		
		setContentView(R.layout.layout_chat);
        uiInitComplete();
		__setSideMenuAndBackBtn(false, true);
		
		// The title uses the first of these that applies: the group's chat button text with "»"
		// removed, a "contact" text naming the role, or a generic feedback label. For example,
		// "Ask us »" becomes "Ask us " with the trailing space kept, since replace does not trim.
		String titletext = "";
		if(announcementObj.group_chat_button_text.length() > 0){
			titletext += announcementObj.group_chat_button_text.replace("»", ""); // remove the » sign
		}else if(announcementObj.group_chat_with_role.length() > 0){
			titletext += getString(R.string.contact_x, announcementObj.group_chat_with_role);
		}else{
			titletext += getString(R.string.feedback_groupchat);
		}
        __setupWindowTitle(titletext,
        		String.format(getString(R.string.regarding_newstitle), announcementObj.title)
        		);
		
        __delaySetupPage();
	}
	
	@Override
	protected void setupPage(){
		refresh_marginBtm();
        setupBasePage();
        
        chatHelper.load_unsent_chats();
		chatHelper.load_old_chats();
		chatHelper.markAsRead();
		
	}
	
	@Override
	public void performResumedActionIfActive(){
		if(ctx == null) return;
		
		super.performResumedActionIfActive();
		
		if(windowActive){
			// clear any notifications
			NotifyManager.cancel(ctx, "announcementchat");
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		F.log("newschatactivity onResume");
		
		if(LeafUtility.methodCalledTwice("NewsChatActivityOnResume")) return;
		
		// clear any notifications
		NotifyManager.cancel(ctx, "announcementchat");
		
		// Later resumes refresh the conversation directly. Otherwise the resumed action is delayed
		// by 2 seconds, and it checks ctx and windowActive itself before clearing notifications.
		if(resumeCount>1){
			chatHelper.update_conversation();
			
		}else{
			handler.postDelayed(new Runnable() { public void run() {
				
				performResumedActionIfActive();
				
			} }, 2000);
		}
	}
	
	@Override 
	public void onNotified(String action, JSONObject data){
		// Notifications arriving while the window is inactive are ignored, and only the
		// "newannouncement" action triggers a refresh.
		if(windowActive){
			if(action.equals("newannouncement")){
				if(chatHelper != null){
					chatHelper.update_conversation();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if(!__onBackPressedBehaviors()) return;
		
		// Opens the news page for the same announcement before super closes this screen, so the
		// user returns to that news item.
		if(back_to_news_when_finish && announcementObj != null) F.openNewsActivity(ctx, announcementObj.announcementid);
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
        
    }
	
	@Override
    public void onPause() {
        super.onPause();
        
        // The static reference is dropped only when the activity is finishing, so a pause caused
        // by another screen keeps it set.
        if(finished) NewsChatActivity.instance = null;
        
    }
	 
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A missing extra gives 0, which is ignored. A different positive id finishes this
        // activity and restarts it with the same intent so onCreate loads the new announcement;
        // the same id only refreshes the conversation.
        int _announcementid = intent.getIntExtra("announcementid", 0);
        F.log("onNewIntent() _announcementid=" + _announcementid);
        
        if(_announcementid > 0){
	    	if(_announcementid != announcementId){
	    		F.log("onNewIntent() start new activity");
	    		finish();
	    		startActivity(intent);
	    	}else{
	    		if(chatHelper != null) chatHelper.update_conversation();
	    	}
        }
    }
	 

}
