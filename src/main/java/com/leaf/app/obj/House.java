/*
 * Turns one house entry from a server JSON response into a House that holds the user's roles and
 * edit permissions, the member list, display labels, sale and loan contacts, and optional
 * appointment, button and alarm settings. fromJsonObject reads keys in a fixed order and hands
 * nested arrays and objects to HouseMember, HousePropertyInfo, HousePurchaserProfile,
 * HouseFinancierContactInfo, HouseSolicitorContactInfo and DbUser. A JSONException from any
 * required key discards the whole house by returning null, and fromJsonArray keeps only the houses
 * that parsed. The Context supplies default label strings and is passed on to HousePropertyInfo
 * and DbGroup.
 */
package com.leaf.app.obj;

import android.content.Context;

import com.leaf.app.util.F;
import com.leaf.appsdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class House {
	public int houseId = 0;
	public ArrayList<HouseMember> members = new ArrayList<HouseMember>();
	public boolean iAmAgent = false;
	public boolean iAmOwner = false;
	public boolean iAmBillPerson = false;
	/**
	 * These permission defaults of true hold only for a House built with new; fromJsonObject
	 * overwrites each one from a required key.
	 */
	public boolean can_add_tenant = true;
	public boolean can_add_resident = true;
	public boolean can_edit_resident = true;
	public boolean can_edit_tenant = true;
    /**
     * Set to a list by fromJsonObject even when the JSON array is empty; null on a House built
     * with new.
     */
    public ArrayList<String> edit_resident_required_fields;
    public ArrayList<String> edit_tenant_required_fields;
	public boolean can_manage_agent = true;
	public String occupancy_form_url  ="";
	public String occupancy_form_name  ="";
	public String edit_tenant_show_reminder  ="";
	public String edit_resident_show_reminder  ="";
	/**
	 * Stays 0 when the key is absent, since fromJsonObject reads it with optInt and a default of
	 * 0.
	 */
	public int edit_tenant_enable_ic_photo = 0;
	public int edit_resident_enable_ic_photo = 0;
	public String description;
	public int groupId;
	public String groupName;
	public int pplPerUnit;
	public String unitid;
	public String currency;
	/**
	 * Tri-state: null when the key is absent from the JSON, otherwise the parsed value, so callers
	 * must check for null before unboxing.
	 */
	public Boolean forRent; 
	public Boolean rentedOut;
	public Boolean movedIn;
	public Boolean dontStayHere;
	public String company_name; 
	public DbUser agentUser;
	/**
	 * After fromJsonObject these three labels are never empty: an absent or empty key falls back
	 * to a localized string resource.
	 */
	public String entity_owner_string = "";
	public String entity_member_string = "";
	public String entity_tenant_string = "";
    public HousePropertyInfo propertyInfo;
    public ArrayList<HousePurchaserProfile> purchaserProfiles = new ArrayList<HousePurchaserProfile>();
    
    public String custom_button_url = "";
    public String custom_button_title = "";
    
    public String custom_button_url2 = "";
    public String custom_button_title2 = "";
    
    public int is_need_owner_review = 0;

    /**
     * Stays null when the alarm_phonenumber key is absent, which is how callers can tell that no
     * alarm number was sent.
     */
    public String alarm_phonenumber = null;
    public String alarm_phonenumber_description = "";
    
    public ArrayList<String> hideFields = new ArrayList<String>();
    public ArrayList<HouseSolicitorContactInfo> loanSolicitorContactInfos = new ArrayList<HouseSolicitorContactInfo>();
    public ArrayList<HouseSolicitorContactInfo> developerSolicitorContactInfos = new ArrayList<HouseSolicitorContactInfo>();
    public ArrayList<HouseSolicitorContactInfo> buyerSolicitorContactInfos = new ArrayList<HouseSolicitorContactInfo>();
    public ArrayList<HouseFinancierContactInfo> financierContactInfos = new ArrayList<HouseFinancierContactInfo>();
    
    /**
     * The input object as serialized by toString, kept alongside the parsed fields.
     */
    public String originaljson;
    
    public boolean inspectionAppointmentEnabled;
    public boolean vpAppointmentEnabled;
    
    /**
     * String constants naming member fields. They do not all equal the keys HouseMember reads:
     * PhoneNumber is phone_number, while HouseMember reads phone.
     */
    public class FieldName {
        public static final String Name = "name";
        public static final String Email = "email";
        public static final String VehicleModel = "vehicle_model";
        public static final String VehicleColor = "vehicle_color";
        public static final String VehicleNumber = "vehicle_number";
        public static final String EmergencyContactRelationship = "emergency_contact_relationship";
        public static final String EmergencyContactName = "emergency_contact_name";
        public static final String EmergencyContactPhoneNumber = "emergency_contact_phone_number";
        public static final String PhoneNumber = "phone_number";
        public static final String Occupation = "occupation";
        public static final String Relationship = "relationship";
        public static final String Nationality = "nationality";
        public static final String IcPassport = "ic";
        public static final String IcPassportPhoto = "ic_photo";
        public static final String Gender = "gender";
        public static final String DateOfBirth = "dob";
        public static final String TenantRentEnd = "tenant_rent_end";
        public static final String TenantRentStart = "tenant_rent_start";
        public static final String TenantRentalFee = "tenant_rental";
    }
    
	/**
	 * Returns a filled House, or null if a required key is missing or has the wrong type; the
	 * Context must not be null, because it is used for label fallbacks.
	 */
	public static House fromJsonObject(Context context, JSONObject obj) {
		House house = new House();
		
		try {
			// Taken before any key is read, so it reflects the full input even though a failed
			// parse returns null.
			house.originaljson = obj.toString(); 
			house.houseId = obj.getInt("houseid");

			// The under key is required. HouseMember.fromJSONArray drops members that fail to
			// parse, so one bad member does not fail the house.
			house.members = HouseMember.fromJSONArray(obj.getJSONArray("under"));
			// getBoolean throws JSONException when a key is missing or cannot be read as a
			// boolean, which ends the parse with null.
			house.iAmAgent = obj.getBoolean("i_am_agent");
			house.iAmOwner = obj.getBoolean("i_am_owner");
			house.iAmBillPerson = obj.getBoolean("i_am_bill_person");
			house.can_add_tenant = obj.getBoolean("can_add_tenant");
			house.can_add_resident = obj.getBoolean("can_add_resident");

			house.can_edit_resident = obj.getBoolean("can_edit_resident");
			house.can_edit_tenant = obj.getBoolean("can_edit_tenant");

			house.can_manage_agent = obj.getBoolean("can_manage_agent");
			house.occupancy_form_url = obj.getString("occupancy_form_url");
			house.occupancy_form_name = obj.getString("occupancy_form_name");

			// optString returns an empty string for an absent key, and optInt falls back to 0.
			house.edit_tenant_show_reminder = obj.optString("edit_tenant_show_reminder");
			house.edit_resident_show_reminder = obj.optString("edit_resident_show_reminder");
			house.edit_tenant_enable_ic_photo = obj.optInt("edit_tenant_enable_ic_photo", 0);
			house.edit_resident_enable_ic_photo = obj.optInt("edit_resident_enable_ic_photo", 0);
			
			house.entity_owner_string = obj.optString("entity_owner_string");
			house.entity_member_string = obj.optString("entity_member_string");
			house.entity_tenant_string = obj.optString("entity_tenant_string");
			
			// Example: when entity_owner_string is absent, optString gives "", its length is 0,
			// and the label becomes R.string.owner.
			if(house.entity_owner_string.length() == 0) {
				house.entity_owner_string = context.getString(R.string.owner);
			}
			if(house.entity_member_string.length() == 0) {
				house.entity_member_string = context.getString(R.string.resident);
			}
			if(house.entity_tenant_string.length() == 0) {
				house.entity_tenant_string = context.getString(R.string.tenant);
			}
			
			house.edit_resident_required_fields = new ArrayList<String>();
			// getJSONArray makes both required-field arrays mandatory keys; an empty array gives
			// an empty list rather than null.
			JSONArray edit_resident_required_fields_arr = obj.getJSONArray("edit_resident_required_fields");
			if(edit_resident_required_fields_arr.length() > 0) {
				for(int i=0;i < edit_resident_required_fields_arr.length();++i) {
					house.edit_resident_required_fields.add(edit_resident_required_fields_arr.getString(i));
				}
			}

			house.edit_tenant_required_fields = new ArrayList<String>();
			JSONArray edit_tenant_required_fields_arr = obj.getJSONArray("edit_tenant_required_fields");
			if(edit_tenant_required_fields_arr.length() > 0) {
				for(int i=0;i < edit_tenant_required_fields_arr.length();++i) {
					house.edit_tenant_required_fields.add(edit_tenant_required_fields_arr.getString(i));
				}
			}
			
			// forrent is read with optBoolean, so a value that is not a boolean gives false;
			// rentedout, dontstayhere and moved_in use getBoolean, so such a value throws and
			// discards the house.
			Object forRentObj = obj.opt("forrent");
			if(forRentObj != null) {
				house.forRent = obj.optBoolean("forrent");
			}
			else {
				house.forRent = null;
			}
			Object rentedOutObj = obj.opt("rentedout");
			if(rentedOutObj != null) {
				house.rentedOut = obj.getBoolean("rentedout");
			}
			else {
				house.rentedOut = null;
			}
			Object dontstayhereObj = obj.opt("dontstayhere");
			if(dontstayhereObj != null) {
				house.dontStayHere = obj.getBoolean("dontstayhere");
			}
			else {
				house.dontStayHere = null;
			}
			Object movedinObj = obj.opt("moved_in");
			if(movedinObj != null) {
				house.movedIn = obj.getBoolean("moved_in");
			}
			else {
				house.movedIn = null;
			}
			// Same pattern as above: company_name and description are null only when their keys
			// are absent.
			Object companyNameObj = obj.opt("company_name");
			if(companyNameObj != null) {
				house.company_name = obj.getString("company_name");
			}
			else {
				house.company_name = null;
			}
			
			Object descrtionObj = obj.opt("description");
			if(descrtionObj != null) {
				house.description = obj.getString("description");
			}
			else {
				house.description = null;
			}
			
			// These five keys are required; a missing one discards the house.
			house.groupId = obj.getInt("groupid");
			house.pplPerUnit = obj.getInt("pplperunit");
			house.unitid = obj.getString("unitid");
			house.currency = obj.getString("currency");
			house.groupName = obj.getString("groupname");
			// The agent entry is taken with F.getSingleJsonObjectByKey and given to
			// DbUser.fromJSONObject.
			house.agentUser = DbUser.fromJSONObject(F.getSingleJsonObjectByKey(obj, "agent"));
            
            JSONObject propertyInfoObj = obj.optJSONObject("property_info");
            
            // propertyInfo stays null when the key is absent, and also when
            // HousePropertyInfo.fromJSONObject returns null.
            if(propertyInfoObj != null) {
                house.propertyInfo = HousePropertyInfo.fromJSONObject(context, propertyInfoObj);
            }
            // When these array keys are absent, the fields keep the empty lists from their
            // initializers.
            JSONArray purchaserProfileArray = obj.optJSONArray("purchaser_profile_array");
            if(purchaserProfileArray != null) {
                house.purchaserProfiles = HousePurchaserProfile.fromJsonArray(purchaserProfileArray);
            }

            JSONArray financierContactInfoArray = obj.optJSONArray("financier_contact_info_array");
            if(financierContactInfoArray != null) {
                house.financierContactInfos = HouseFinancierContactInfo.fromJsonArray(financierContactInfoArray);
            }
            // Splits the solicitors into three lists by type; entries of any other type are not
            // kept. Example: types loan, buyer, loan give 2 loan entries, 1 buyer entry and 0
            // developer entries.
            JSONArray solicitorContactInfoArray = obj.optJSONArray("solicitor_contact_info_array");
            if(solicitorContactInfoArray != null) {
                ArrayList<HouseSolicitorContactInfo> allSolicitorContactInfos = HouseSolicitorContactInfo.fromJsonArray(solicitorContactInfoArray);
                if(allSolicitorContactInfos.size() > 0) {
                    for(int i = 0; i < allSolicitorContactInfos.size();++i) {
                        HouseSolicitorContactInfo solicitorContactInfo = allSolicitorContactInfos.get(i);
                        if(solicitorContactInfo.type.equals("loan")) {
                            house.loanSolicitorContactInfos.add( solicitorContactInfo);
                        }
                        else if(solicitorContactInfo.type.equals("developer")) {
                            house.developerSolicitorContactInfos.add( solicitorContactInfo);
                        }
                        else if(solicitorContactInfo.type.equals("buyer")) {
                            house.buyerSolicitorContactInfos.add( solicitorContactInfo);
                        }
                    }
                }
            }
            // optBoolean gives false when vp_appointment is absent. Example: with vp_appointment
            // true and no inspection_appointment key, both flags end up true.
            house.vpAppointmentEnabled = obj.optBoolean("vp_appointment");
            // inspection appointments fall back to the VP appointment flag
            house.inspectionAppointmentEnabled = obj.optBoolean("inspection_appointment", house.vpAppointmentEnabled);
            
            house.custom_button_url = obj.optString("custom_button_url");
            house.custom_button_title = obj.optString("custom_button_title");
            
            house.custom_button_url2 = obj.optString("custom_button_url2");
            house.custom_button_title2 = obj.optString("custom_button_title2");
            
            // Defaults to 0 when the key is absent.
            house.is_need_owner_review = obj.optInt("is_need_owner_review");
            
            Object alarm_phonenumberObj = obj.opt("alarm_phonenumber");
            if (alarm_phonenumberObj != null) {
                house.alarm_phonenumber = obj.optString("alarm_phonenumber");
                house.alarm_phonenumber_description = obj.optString("alarm_phonenumber_description");
                // The raw description is replaced by what DbGroup.getIconTitle returns for it,
                // with "" as the third argument.
                house.alarm_phonenumber_description = DbGroup.getIconTitle(context,house.alarm_phonenumber_description,"");
            }
            else {
                house.alarm_phonenumber = null;
            }
            
            // An absent hide_fields key passes an empty string to F.splitStringToArrayList.
            house.hideFields =  F.splitStringToArrayList(obj.optString("hide_fields"));
            
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return house;
	}
	
	/**
	 * Returns an empty list for a null or empty array. An element that is not an object, or whose
	 * house fails to parse, is skipped while the rest are still read.
	 */
	public static ArrayList<House> fromJsonArray(Context context,JSONArray arr) {
		ArrayList<House> houses = new ArrayList<House>();
		
		if(arr != null && arr.length() > 0) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject houseJSONObject;
				try {
					houseJSONObject = arr.getJSONObject(i);
					House h = House.fromJsonObject(context, houseJSONObject);
					if(h != null) {
						houses.add(h);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return houses;
	}
}
