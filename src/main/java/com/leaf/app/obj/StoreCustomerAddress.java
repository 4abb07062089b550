/*
 * Holds a customer's delivery address, parsed from server JSON and turned back into JSON or a
 * single display line.
 */
package com.leaf.app.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCustomerAddress {
    public int countryId,stateId;
    public String address1,address2,postcode,city,state,country;
    /**
     * A null object gives null; all eight keys are required, so one missing key also gives null.
     */
    public static StoreCustomerAddress fromJsonObject(JSONObject data){
        if(data == null){
            return null;
        }

        try{
            StoreCustomerAddress sca = new StoreCustomerAddress();
            sca.countryId = data.getInt("id_country");
            sca.country = data.getString("country");
            sca.stateId = data.getInt("id_state");
            sca.state = data.getString("state");
            sca.postcode = data.getString("postcode");
            sca.city = data.getString("city");
            sca.address1 = data.getString("address1");
            sca.address2 = data.getString("address2");
            return sca;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Writes countryid and stateid, not the id_country and id_state keys fromJsonObject reads, so
     * its output cannot be parsed back by that method unchanged.
     */
    public JSONObject toJsonObject(){
        JSONObject data = new JSONObject();
        try{
            data.put("address1",address1);
            data.put("address2",address2);
            data.put("country",country);
            data.put("countryid",countryId);
            data.put("state",state);
            data.put("stateid",stateId);
            data.put("city",city);
            data.put("postcode",postcode);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return data;
    }
    public String toString(){
        // address1 always starts the line, and concatenating with an empty string turns a null
        // address1 into the text null; each later part is appended after a comma only when
        // non-empty, e.g. 1 Main St, no address2 and city Town give 1 Main St, Town.
        String address = address1+"";
        if(address2 != null && address2.length()>0){
            address+= ", "+address2;
        }
        if(city != null && city.length()>0){
            address+= ", "+city;
        }
        if(postcode != null && postcode.length()>0){
            address+= ", "+postcode;
        }
        if(state != null && state.length()>0){
            address+= ", "+state;
        }
        if(country != null && country.length()>0){
            address+= ", "+country;
        }
        return address;
    }
}
