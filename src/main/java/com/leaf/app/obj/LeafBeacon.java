/*
 * Holds one beacon record loaded from a database row, with fromCursor copying each named column
 * into the field of the same name. The distance field is not read from the cursor, so it keeps its
 * default of 0.0 unless other code assigns it.
 */
package com.leaf.app.obj;

import android.database.Cursor;

public class LeafBeacon {
	public int beaconid;
	public String type;
	public long lastuse;
	public int guarduserid;
	public String uuid;
	public int major;
	public int minor;
	public int guardid;
	public int groupid;
	public String uniqueid;
	public String btoken;
	public String url;
	public String name;
	public String lanetype;
	public String direction;
	
	/**
	 * Not stored in the row; fromCursor leaves it at 0.0.
	 */
	public double distance;
	
	/**
	 * Reads every column into locals first and then fills a new object, so the cursor must sit on
	 * a row that has all fifteen columns used here.
	 */
	public static LeafBeacon fromCursor(Cursor cur) {
		int beaconid = cur.getInt(cur.getColumnIndex("beaconid"));
		String uuid = cur.getString(cur.getColumnIndex("uuid"));
		String uniqueid = cur.getString(cur.getColumnIndex("uniqueid"));
		int major = cur.getInt(cur.getColumnIndex("major"));
		int minor = cur.getInt(cur.getColumnIndex("minor"));
		String type = cur.getString(cur.getColumnIndex("type"));
		// Read as a long, unlike the int id columns.
		long lastuse = cur.getLong(cur.getColumnIndex("lastuse"));
		int groupid = cur.getInt(cur.getColumnIndex("groupid"));
		int guard_user_id = cur.getInt(cur.getColumnIndex("guarduserid"));
		int guardid = cur.getInt(cur.getColumnIndex("guardid"));
		String btoken = cur.getString(cur.getColumnIndex("btoken"));
		
		String url = cur.getString(cur.getColumnIndex("url"));
		String name = cur.getString(cur.getColumnIndex("name"));
		String lanetype = cur.getString(cur.getColumnIndex("lanetype"));
		String direction = cur.getString(cur.getColumnIndex("direction"));
		
		LeafBeacon beacon = new LeafBeacon();
		beacon.beaconid = beaconid;
		beacon.type = type;
		beacon.lastuse = lastuse;
		beacon.guarduserid = guard_user_id;
		beacon.uuid = uuid;
		beacon.major = major;
		beacon.minor = minor;
		beacon.guardid = guardid;
		beacon.groupid = groupid;
		beacon.uniqueid = uniqueid;
		beacon.btoken = btoken;
		beacon.url = url;
		beacon.name = name;
		beacon.lanetype = lanetype;
		beacon.direction = direction;
		return beacon;
	}
}
