/*
 * Holds one bookable time slot of a facility, built from JSON by fromJsonObject or in bulk by
 * fromJsonArray. The opening and closing strings are kept as received and are converted on demand
 * into a Date, a localized display time or an SQL datetime string.
 */
package com.leaf.app.obj;

import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacilityOpeningHours {
	public String opening,closing;
	private Date openingDate,closingDate;
	public int session_mins;
	public String name = "";
	public boolean allow_multiple_choice = false;
	/**
	 * Stays -1 when the JSON has no quantity_available, so callers can tell "no limit applies"
	 * apart from zero.
	 */
	public int quantity_available = -1; // -1 if does not apply
	
	public FacilityOpeningHours () {
		
	}
	
	/**
	 * Parses opening with the "HH:mm:ss" pattern once and caches the result, so a later change to
	 * opening is not reflected here. If parsing yields null, it is retried on each call.
	 */
	public Date getOpeningDate() {
		if (openingDate!=null)
			return openingDate;
		openingDate = LeafUtility.convertStringToDate(opening,"HH:mm:ss");
		return openingDate;
	}
	
	public String getOpeningNiceTime() {
		return LeafUtility.convert24HourTimeToLocalTime(opening);
	}
	
	public String getOpeningSqlDateTime() {
		// Formats the cached opening Date rather than the raw string, so a null from
		// getOpeningDate reaches the formatter.
		return LeafUtility.dateformatter_sqldatetime.format(getOpeningDate());
	}
	
	public Date getClosingDate() {
		if (closingDate!=null)
			return closingDate;
		closingDate = LeafUtility.convertStringToDate(closing,"HH:mm:ss");
		return closingDate;
	}
	
	public String getClosingNiceTime() {
		return LeafUtility.convert24HourTimeToLocalTime(closing);
	}
	
	public String getClosingSqlDateTime() {
		return LeafUtility.dateformatter_sqldatetime.format(getClosingDate());
	}
	
	/**
	 * Only opening and closing are required; if either is missing the JSONException is printed and
	 * null is returned. Every other field falls back to 0, "", false or -1.
	 */
	public static FacilityOpeningHours fromJsonObject (JSONObject obj) {
		FacilityOpeningHours oh;
		try {
			oh = new FacilityOpeningHours();
			oh.opening = obj.getString("opening");
			oh.closing = obj.getString("closing");
			oh.session_mins = obj.optInt("session_mins");
			oh.name = obj.optString("name");
			oh.allow_multiple_choice = obj.optBoolean("allow_multiple_choice");
			oh.quantity_available = obj.optInt("quantity_available", -1);

			return oh;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Entries that are not objects or fail to parse are skipped. A null or empty array gives an
	 * empty list, never null.
	 */
	public static ArrayList<FacilityOpeningHours> fromJsonArray (JSONArray arr) {
		ArrayList<FacilityOpeningHours> arr_oh = new ArrayList<FacilityOpeningHours>();

		if (arr!=null && arr.length()>0) {
			for (int i=0;i<arr.length();i++) {
				try {
					FacilityOpeningHours oh = FacilityOpeningHours.fromJsonObject(arr.getJSONObject(i));
					if (oh!=null) {
						arr_oh.add(oh);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return arr_oh;
	}
}
