/*
 * Maps one country row from a cursor onto public fields, copying each column only when the query
 * selected it and otherwise keeping the field defaults.
 */
package com.leaf.app.obj;

import android.database.Cursor;

public class DbCountry
{
    public int id_country;
    public String country_name;
    public String country_display_name;
    public int country_priority;
    public int otp_ready;
    public String dialing_code;
    /**
     * Stays 9 when the cursor has no minimum_phonenumber_length column.
     */
    public int minimum_phonenumber_length = 9;


    /**
     * Default constructor
     */
    public DbCountry() {
    }

    public DbCountry(Cursor cursor) {
        //id_country
        int index = cursor.getColumnIndex("id_country");
        if (index >= 0) {
            id_country = cursor.getInt(index);
        }

        //country_name
        index = cursor.getColumnIndex("country_name");
        if (index >= 0) {
            country_name = cursor.getString(index);
        }

        //country_display_name
        index = cursor.getColumnIndex("country_display_name");
        if (index >= 0) {
            country_display_name = cursor.getString(index);
            // Relies on country_name having been read just above. A non-empty display name is
            // appended, e.g. "Korea" with "South" becomes "Korea (South)", so country_name no
            // longer holds the plain column value.
            if(country_display_name.length() > 0)
            {
                country_name = country_name + " (" + country_display_name + ")";
            }
        }

        index = cursor.getColumnIndex("country_priority");
        if (index >= 0) {
            country_priority = cursor.getInt(index);
        }

        index = cursor.getColumnIndex("otp_ready");
        if (index >= 0) {
            otp_ready = cursor.getInt(index);
        }


        index = cursor.getColumnIndex("dialing_code");
        if (index >= 0) {
            dialing_code = cursor.getString(index);
        }


        index = cursor.getColumnIndex("minimum_phonenumber_length");
        if (index >= 0) {
            minimum_phonenumber_length = cursor.getInt(index);
        }
    }
}
