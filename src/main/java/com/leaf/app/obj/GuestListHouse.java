/*
 * Describes a house as seen by the guest-list screens: address, the fields a guest entry needs,
 * display messages, delivery services and appointment tolerance settings. fromJsonObject fills it
 * from JSON, applying defaults where keys are optional. getDeliveryServiceNames builds the picker
 * labels from the parsed delivery_services.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.appsdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestListHouse {
	public int id_house;
	public String name = "";
	public String address = "";
	public String user_set_address = "";
	/**
	 * Left as NaN by optDouble when the JSON omits the coordinate.
	 */
	public double user_set_latitude;
	public double user_set_longitude;
	public String common_locale = "";
	public ArrayList<String> required_fields;
	public String add_guest_message = "";
	public String add_guest_ic_message = "";
	public boolean can_send_sms_to_all;
	public boolean can_send_email_to_all;
	public ArrayList<DeliveryService> delivery_services = new ArrayList<DeliveryService>();

	public String validityMode = "slider_tolerance";
	public int appointment_tolerance_min, appointment_tolerance_max, appointment_tolerance_step;
	public boolean designated_car_park_enabled = false;
	public boolean member_face_enabled = false;

	public GuestListHouse () {
		required_fields = new ArrayList<String>();
	}

	public static class DeliveryService {
		public String name;
		public String logo;

		public DeliveryService(String name,String logo) {
			this.name = name;
			this.logo = logo;
		}
	}

	public static GuestListHouse fromJsonObject(Context context,JSONObject obj) {
		GuestListHouse glh=null;
		
		try {
			glh = new GuestListHouse();
			glh.id_house = obj.getInt("houseid");
			glh.name = obj.getString("housename");
			glh.common_locale = obj.getString("common_locale");
			glh.address = obj.getString("house_address");
			glh.user_set_address = obj.optString("user_set_address");
			glh.user_set_latitude = obj.optDouble("user_set_latitude");
			glh.user_set_longitude = obj.optDouble("user_set_longtitude");

			JSONArray fields = obj.optJSONArray("required_fields");
			if (fields!=null && fields.length()>0) {
				for (int i=0;i<fields.length();i++) {
					String field = fields.getString(i);
					glh.required_fields.add(field);
				}
			}
			// When the server lists no required fields, name and phonenumber are required by
			// default.
			if (glh.required_fields.size()==0) {
				glh.required_fields.add("name");
				glh.required_fields.add("phonenumber");
			}

			glh.add_guest_message = obj.optString("add_guest_message");
			// Messages beginning with "[" are passed through DbGroup.getIconTitle; other text is
			// used as sent.
			if (glh.add_guest_message.startsWith("[")) {
				glh.add_guest_message = DbGroup.getIconTitle(context, glh.add_guest_message, glh.add_guest_message);
			}

			glh.add_guest_ic_message = obj.optString("add_guest_ic_message");
			if (glh.add_guest_ic_message.startsWith("[")) {
				glh.add_guest_ic_message = DbGroup.getIconTitle(context, glh.add_guest_ic_message, glh.add_guest_ic_message);
			}

			glh.can_send_email_to_all = obj.optBoolean("can_send_email_to_all");
			glh.can_send_sms_to_all = obj.optBoolean("can_send_sms_to_all");

			glh.designated_car_park_enabled = obj.optBoolean("designated_car_park_enabled");

			JSONArray array = obj.optJSONArray("delivery_services");
			if (array!=null && array.length()>0) {
				for (int i=0;i<array.length();i++) {
					// A non-object entry throws outside the inner try and discards the whole
					// house. An entry missing only name or logo is silently skipped.
					JSONObject delivery_service = array.getJSONObject(i);
					try {
						DeliveryService ds = new DeliveryService(delivery_service.getString("name"),
								delivery_service.getString("logo"));
						glh.delivery_services.add(ds);
					} catch (Exception e) { }
				}
			}

			glh.validityMode = obj.optString("validity_mode", "slider_tolerance");
			// The three tolerance values are required and read last, so if any is missing the
			// house is null even though earlier fields parsed.
			glh.appointment_tolerance_max = obj.getInt("appointment_tolerance_max");
			glh.appointment_tolerance_min = obj.getInt("appointment_tolerance_min");
			glh.appointment_tolerance_step = obj.getInt("appointment_tolerance_step");
			glh.member_face_enabled = obj.optBoolean("member_face_enabled");
		} catch (Exception e) {
			glh = null;
			e.printStackTrace();
		}
		
		return glh;
	}

	/**
	 * Puts the localized "other" label last, so an index equal to delivery_services.size() means
	 * other. Example: services [A, B] gives [A, B, Other]; with none it gives [Other].
	 */
	public String[] getDeliveryServiceNames(Context context) {
		if (delivery_services==null || delivery_services.size()==0) {
			return new String[]{context.getString(R.string.other)};
		}

		String[] names = new String[delivery_services.size()+1];
		for (int i=0;i<delivery_services.size();i++) {
			names[i] = delivery_services.get(i).name;
		}
		names[delivery_services.size()] = context.getString(R.string.other);
		return names;
	}
}
