/*
 * Maps one NFC tag record between a server JSON object, a local database cursor row and an SQL
 * statement that writes it back to the nfc_tag table. Both readers copy the same ten columns. When
 * any read fails, each prints the stack trace and returns null, so callers must check for null.
 */
package com.leaf.app.obj;

import android.database.Cursor;

import com.leaf.app.database.DB;

import org.json.JSONObject;

public class DbNfcTag {
	public String id_tag;
	public int id_group;
	public String name;
	public String uid;
	public int is_possible_faulty;
	public String possible_faulty_date;
	public int is_faulty;
	public String faulty_date;
	public String lat, lng;

	/**
	 * Every key is required. A missing key or a value of the wrong type throws inside getString or
	 * getInt, so the method returns null rather than a partly filled tag.
	 */
	public static DbNfcTag fromJsonObject(JSONObject o) {
		try {
			DbNfcTag rv = new DbNfcTag();
			rv.id_tag = o.getString("id_tag");
			rv.id_group = o.getInt("id_group");
			rv.name = o.getString("name");
			rv.uid = o.getString("uid");
			rv.is_possible_faulty = o.getInt("is_possible_faulty");
			rv.possible_faulty_date = o.getString("possible_faulty_date");
			rv.is_faulty = o.getInt("is_faulty");
			rv.faulty_date = o.getString("faulty_date");
			rv.lat = o.getString("lat");
			rv.lng = o.getString("lng");
			
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must position the cursor first.
	 * Any exception while reading yields null.
	 */
	public static DbNfcTag fromCursor(Cursor c) {
		try {
			DbNfcTag rv = new DbNfcTag();
			rv.id_tag = c.getString(c.getColumnIndex("id_tag"));
			rv.id_group = c.getInt(c.getColumnIndex("id_group"));
			rv.name = c.getString(c.getColumnIndex("name"));
			rv.uid = c.getString(c.getColumnIndex("uid"));
			rv.is_possible_faulty = c.getInt(c.getColumnIndex("is_possible_faulty"));
			rv.possible_faulty_date = c.getString(c.getColumnIndex("possible_faulty_date"));
			rv.is_faulty = c.getInt(c.getColumnIndex("is_faulty"));
			rv.faulty_date = c.getString(c.getColumnIndex("faulty_date"));
			rv.lat = c.getString(c.getColumnIndex("lat"));
			rv.lng = c.getString(c.getColumnIndex("lng"));
			
			return rv;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Every value, the int fields included, goes through DB.escapeSql and is wrapped in single
	 * quotes. INSERT OR REPLACE makes SQLite replace an existing row that clashes on a unique key
	 * instead of failing.
	 */
	public String getInsertQueryString() {
		String s = "INSERT OR REPLACE INTO nfc_tag (id_tag, id_group, name, uid, is_possible_faulty, possible_faulty_date, is_faulty, faulty_date, lat, lng) VALUES ('"
				+ DB.escapeSql(id_tag)
				+ "', '"
				+ DB.escapeSql(id_group)
				+ "', '"
				+ DB.escapeSql(name)
				+ "', '"
				+ DB.escapeSql(uid)
				+ "', '"
				+ DB.escapeSql(is_possible_faulty)
				+ "', '"
				+ DB.escapeSql(possible_faulty_date)
				+ "', '"
				+ DB.escapeSql(is_faulty)
				+ "', '"
				+ DB.escapeSql(faulty_date)
				+ "', '"
				+ DB.escapeSql(lat)
				+ "', '"
				+ DB.escapeSql(lng)
				+ "')";

		return s;
	}
}
