/*
 * Keeps a user's and/or a group's cached JPEG photo in line with the md5 stored in the local users
 * or groups table, by downloading, deleting or keeping the file. onHandleWork passes the intent to
 * onHandleIntent, which reads in_userid and in_groupid and runs checkProfilePhoto and
 * checkGroupPhoto on a new thread without waiting for them. Each check records its tag in the
 * static hasPhoto or noPhoto lists and broadcasts NEW_USERTHUMB after a successful download.
 * removeCache drops a tag from both lists.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.JobIntentService;

import com.leaf.app.database.DB;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;

import java.io.File;
import java.util.ArrayList;

public class GetPhotoIntentService extends JobIntentService {
	private Context ctx;

	/**
	 * Extra keys for the incoming intent; the OUT values match the extras put on the outgoing
	 * broadcast.
	 */
	public static final String PARAM_IN_USERID = "in_userid";
	public static final String PARAM_IN_GROUPID = "in_groupid";
	public static final String PARAM_OUT_USERID = "out_userid";
	public static final String PARAM_OUT_GROUPID = "out_groupid";

	/**
	 * Shared tags: a user ID as a decimal string and a group as "g" plus its ID, for example "42"
	 * and "g42". The lists are created lazily and guarded by the class lock, which removeCache
	 * also holds because it is a static synchronized method.
	 */
	public static ArrayList<String> hasPhoto, noPhoto;

	@Override
	protected void onHandleWork(Intent intent) {
		onHandleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A null intent is ignored.
	 */
	protected void onHandleIntent(final Intent intent) {
		ctx = this;

		if (intent == null) {
			F.log("GetPhotoIntentService: onHandleIntent NULL!!!!!!!!! @@@@@@@@@@@@@");
			return;
		}

		// Each ID is checked only when its extra is above 0. An exception in the user check also
		// skips the group check, because both share one try block.
		Thread theTask = new Thread(new Runnable() {
			@Override
			public void run()  {
				F.log("GetPhotoIntentService: start thread");
				try {
					int userid, groupid;

					//in_userid
					userid = intent.getIntExtra(PARAM_IN_USERID, 0);
					if (userid > 0) {
						F.log("GetPhotoIntentService: userid=" + userid);
						checkProfilePhoto(userid);
					}

					//in_groupid
					groupid = intent.getIntExtra(PARAM_IN_GROUPID, 0);
					if (groupid > 0) {
						F.log("GetPhotoIntentService: groupid=" + groupid);
						checkGroupPhoto(groupid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		theTask.start();
 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		F.log("GetPhotoIntentService completed");
	}

	private void checkProfilePhoto(int userid) {
		File localpicture = null;
		// The signed-in user's photo goes to the profile photo folder and is fetched at full size.
		// Other users are cached as user-<id>.jpg in the cache dir and use the thumbnail path.
		if (userid == Settings.userid) {
			localpicture = new File(F.PROFILEPHOTO_FOLDER_PATH + userid + ".jpg");
		} else {
			localpicture = new File(ctx.getCacheDir(), "user-" + userid + ".jpg");
		}
		
		boolean needbroadcast = false, error = false;
	    DB dbdirect = DB.getInstance(ctx);
	    // Empty defaults make a missing row behave like a user with no photo.
	    String profile_photo_pending = "", md5 = "";
	    try {
	    	dbdirect.beginTransaction(false);

		    String sql = "SELECT profile_photo_pending, profile_photo_md5 FROM users WHERE userid = " + userid;
		    Cursor cs = dbdirect.rawQuery(sql);
		    if (cs.getCount() > 0) {
		    	cs.moveToFirst();
		    	profile_photo_pending = cs.getString(cs.getColumnIndex("profile_photo_pending"));
		    	md5 = cs.getString(cs.getColumnIndex("profile_photo_md5"));
		    }
		    cs.close();
			dbdirect.setTransactionSuccessful();
	    } finally {
	    	dbdirect.endTransaction();
	    }
	    
	    // An md5 that is empty or "0" means no photo, so any cached file is deleted. Otherwise the
	    // file is fetched when it is absent or the pending flag is "1"; for example, md5 "ab12"
	    // for another user 7 fetches profilephotos/thumbnail/7_ab12.jpg under the upload URL.
	    if (md5.equals("") || md5.equals("0")) {
	    	if (localpicture.exists()) {
				//clear local photo
	    		localpicture.delete();
	    	}
	    } else if (!localpicture.exists() || profile_photo_pending.equals("1")) {
	    	String url = ctx.getString(R.string.appspecific_cloud_upload_url) + "profilephotos/"  + (userid == Settings.userid ? "" : "thumbnail/") + userid + "_" + md5 + ".jpg";
	    	
			// download and cache the photo
			error = !LeafHttp.downloadFile(url, localpicture);
			if (!error) {
				needbroadcast = true;
				
				if (profile_photo_pending.equals("1")) {
					//clear pending flag
					dbdirect = DB.getInstance(ctx);
					// The update also requires profile_photo_pending = 1, so it changes only a row
					// that is still flagged.
					dbdirect.executeWithTransaction("UPDATE users SET profile_photo_pending = 0 WHERE userid = " + userid + " AND profile_photo_pending = 1");
				}
			}
	    }
	    
	    // A failed download adds the tag to neither list.
	    synchronized (GetPhotoIntentService.class) {
	    if (md5.equals("") || md5.equals("0")) {
	    	if (noPhoto == null) noPhoto = new ArrayList<String>();
	    	if (!noPhoto.contains(userid + "")) {
	    		noPhoto.add(userid + "");
	    	}
	    } else if (!error) {
	    	if (hasPhoto == null) hasPhoto = new ArrayList<String>();
	    	if (!hasPhoto.contains(userid + "")) {
	    		hasPhoto.add(userid + "");	    		
	    	}
	    }
	    
	    }
	    // Sent only after a successful download, not after a deletion or when the file was already
	    // current.
	    if (needbroadcast) {
	    	final Intent localIntent = new Intent();
			localIntent.setAction("com.leaf.app.action.NEW_USERTHUMB");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("out_userid", userid);
			sendBroadcast(localIntent);
		}
    	
	}
	
	/**
	 * Both lists use the same tag forms, so the caller passes "42" for a user or "g42" for a
	 * group.
	 */
	public static synchronized void removeCache(String cleartag) {
		if (hasPhoto != null && hasPhoto.contains(cleartag)) {
    		hasPhoto.remove(cleartag);
    	}
		if (noPhoto != null && noPhoto.contains(cleartag)) {
    		noPhoto.remove(cleartag);
    	}
	}

	/**
	 * Same flow as checkProfilePhoto, but with one cache path for every group, always the
	 * full-size image, and the tag "g" plus the groupid.
	 */
	private void checkGroupPhoto(int groupid) {
		//get group photo
		File pictureF = new File(F.PROFILEPHOTO_FOLDER_PATH + "g" + groupid + ".jpg");
		
		boolean needbroadcast = false, error = false;
	    DB dbdirect = DB.getInstance(ctx);
	    String group_photo_pending = "", md5 = "";
	    try {
	    	dbdirect.beginTransaction(false);

		    String sql = "SELECT group_photo_pending, group_photo_md5 FROM groups WHERE groupid = " + groupid;
		    Cursor cs = dbdirect.rawQuery(sql);
		    if (cs.getCount() > 0) {
		    	cs.moveToFirst();
		    	group_photo_pending = cs.getString(cs.getColumnIndex("group_photo_pending"));
		    	md5 = cs.getString(cs.getColumnIndex("group_photo_md5"));
		    }
		    cs.close();
			dbdirect.setTransactionSuccessful();
	    } finally {
	    	dbdirect.endTransaction();
	    }
	    
	    if (md5.equals("") || md5.equals("0")) {
			if (pictureF.exists()) {
				//clear local photo
	    		pictureF.delete();
	    	}
	    } else if (!pictureF.exists() || group_photo_pending.equals("1")) {
	    	String url = ctx.getString(R.string.appspecific_cloud_upload_url) + "profilephotos/g" + groupid + "_" + md5 + ".jpg";
	    	
			// download and cache the photo
	    	error = !LeafHttp.downloadFile(url, pictureF);
			if (!error) {
				needbroadcast = true;
				
				if (group_photo_pending.equals("1")) {
					//clear pending flag
					dbdirect = DB.getInstance(ctx);
					dbdirect.executeWithTransaction("UPDATE groups SET group_photo_pending = 0 WHERE groupid = " + groupid + " AND group_photo_pending = 1");
				}
			}
	    }
	    
	    synchronized (GetPhotoIntentService.class) {
	    if (md5.length() == 0 || md5.equals("0")) {
	    	if (noPhoto == null) noPhoto = new ArrayList<String>();
	    	if (!noPhoto.contains("g" + groupid)) {
	    		noPhoto.add("g" + groupid);
	    	}
	    } else if (!error) {
	    	if (hasPhoto == null) hasPhoto = new ArrayList<String>();
	    	if (!hasPhoto.contains("g" + groupid)) {
	    		hasPhoto.add("g" + groupid);	    		
	    	}
	    }
	    
	    }
	    if (needbroadcast) {
	    	final Intent localIntent = new Intent();
			localIntent.setAction("com.leaf.app.action.NEW_USERTHUMB");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Group broadcasts carry out_groupid instead of out_userid, under the same action.
			localIntent.putExtra("out_groupid", groupid);
			sendBroadcast(localIntent);
		}
    	
	}
	
}
