/*
 * Holds one user record read from a database cursor or a JSON object. The cursor constructor fills
 * only the columns the query returned. It lets a non-empty contact name replace the user's own
 * name while keeping that own name in originalname.
 */
package com.leaf.app.obj;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class DbUser {
	public int userid;
	public String name = "";	//names in contact always overrides normal name
	public String email = "";
	public String phonenumber = "";
	public String contact_name = "";
	public String contact_phonenumber = "";
	public String contact_email = "";
	public String originalname = "";
	public int has_taman;
	public int profile_photo_pending;
	public int face_photo_pending;
	/**
	 * "0" is the hash kept when no photo hash is read.
	 */
	public String profile_photo_md5 = "0";
	public String face_photo_md5 = "0";
	public String request_date = "";

	public DbUser() {
		name = "";
		email = "";
		phonenumber = "";
		contact_name = "";
		contact_phonenumber = "";
		contact_email = "";
		profile_photo_md5 = "0";
		face_photo_md5 = "0";
		request_date = "";
	}

	/**
	 * getColumnIndex returns -1 for a column missing from the query, so each field is read only
	 * when its column is present and otherwise keeps its default.
	 */
	public DbUser(Cursor c) {
		int index;
		index = c.getColumnIndex("userid");
		if (index >= 0) {
			userid = c.getInt(index);
		}
		
		index = c.getColumnIndex("profile_photo_pending");
		if (index >= 0) {
			profile_photo_pending = c.getInt(index);
		}
		
		index = c.getColumnIndex("face_photo_pending");
		if (index >= 0) {
			face_photo_pending = c.getInt(index);
		}
		
		index = c.getColumnIndex("has_taman");
		if (index >= 0) {
			has_taman = c.getInt(index);
		}
		
		index = c.getColumnIndex("email");
		if (index >= 0) {
			email = c.getString(index);
		}

		index = c.getColumnIndex("name");
		if (index >= 0) {
			// Both fields take the stored name here. Only name can be overridden by contact_name
			// below, so originalname keeps the stored one.
			originalname = name = c.getString(index);
		}	

		index = c.getColumnIndex("phonenumber");
		if (index >= 0) {
			phonenumber = c.getString(index);
		}
		
		// This must run after the name column is read so that a non-empty contact name wins. An
		// empty or null contact name leaves the stored name in place.
		index = c.getColumnIndex("contact_name");	//may not have this info
		if (index >= 0) {
			contact_name = c.getString(index);
			if (contact_name != null && contact_name.length() > 0) {
				name = contact_name;
			}
		}
				
		index = c.getColumnIndex("contact_phonenumber");	//may not have this info
		if (index >= 0) {
			contact_phonenumber = c.getString(index);
		}
		
		index = c.getColumnIndex("contact_email");	//may not have this info
		if (index >= 0) {
			contact_email = c.getString(index);
		}
		
		index = c.getColumnIndex("profile_photo_md5");
		if (index >= 0) {
			profile_photo_md5 = c.getString(index);
		}
		 
		index = c.getColumnIndex("face_photo_md5");
		if (index >= 0) {
			face_photo_md5 = c.getString(index);
		}
		
		index = c.getColumnIndex("request_date");
		if (index >= 0) {
			request_date = c.getString(index);
		}
	}

	/**
	 * userid, name and email are required, and a missing one returns null. For the photo hash, the
	 * first of md5, profile_photo_md5 and profilephotomd5 that optString reports as present wins.
	 * With none present, the default "0" stays.
	 */
	public static DbUser fromJSONObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		try {
			DbUser dbUser = new DbUser();
			dbUser.userid = obj.getInt("userid");
			dbUser.name = obj.getString("name");
			if (obj.optString("md5", null) != null) {
				dbUser.profile_photo_md5 = obj.getString("md5");
			} else if (obj.optString("profile_photo_md5", null) != null) {
				dbUser.profile_photo_md5 = obj.getString("profile_photo_md5");
			} else if (obj.optString("profilephotomd5", null) != null) {
				dbUser.profile_photo_md5 = obj.getString("profilephotomd5");
			}
			dbUser.email = obj.getString("email");
			return dbUser;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
