/*
 * Builds email and phone lookup maps from the device contacts provider and caches them as a
 * serialized list in the file at F.CONTACTS_SER_PATH. Each map is keyed by address or number, with
 * the contact's display name as the value. getSerializedContact serves the cache while
 * Settings.lastsynccontact is under 48 hours old and hasNewContacts sees the same row count as the
 * cached one; otherwise it rebuilds the cache through getAndSerializeContacts. The cached list
 * holds emails, phones, the provider row count and a call log map at positions 0 to 3.
 * deserializeContacts re-sorts entries between the two maps on every read, using the same rules as
 * the provider read.
 */
package com.leaf.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactsUtil {

    /**
     * Equals 172,800 seconds. For the cache to count as fresh, the last sync time must be strictly
     * newer than now minus this value.
     */
    private final static int freshSeconds = 60 * 60 * 48; //48 hours in seconds

    /**
     * Any read, cast or close failure yields a new F.SerializedContact instead of an exception.
     */
    private static F.SerializedContact deserializeContacts() {
        F.log("deserializeContacts()");//deserialize

        ObjectInputStream ois = null;
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(F.CONTACTS_SER_PATH);
            ois = new ObjectInputStream(fin);

            ArrayList<Object> list = (ArrayList < Object>) ois.readObject();
            F.SerializedContact c = new F.SerializedContact();
            c.emails = (LinkedHashMap<String, String>)list.get(0);
            c.phones = (LinkedHashMap<String, String>)list.get(1);

            LinkedHashMap<String, String> emailOnlyMap = new LinkedHashMap<>();
            LinkedHashMap<String, String> phoneOnlyMap = new LinkedHashMap<>();
            if(c.phones.size() > 0) {
                for (Object element : c.phones.entrySet()) {

                    Map.Entry<String, String> pairs = (Map.Entry)element;

                    String key = pairs.getKey();
                    String val = pairs.getValue();

                    //move emails stored in the phone map
                    if(key.contains("@")) {
                        if(!emailOnlyMap.containsKey(key)) {
                            emailOnlyMap.put(key, val);
                        }
                    }else{
                        // Keys of five characters or fewer are dropped: "12345" goes, but "123456"
                        // stays.
                        if(key.length() > 5){
                            if(!phoneOnlyMap.containsKey(key)) {
                                phoneOnlyMap.put(key, val);
                            }
                        }
                    }
                }
            }
            if(c.emails.size() > 0) {
                // An email-map key stays an email only if it has more than 3 characters and
                // contains an @. Otherwise it moves to phones if it is longer than 5 characters
                // and F.validPhoneNumber accepts it, and is dropped if not.
                for (Object element : c.emails.entrySet()) {

                    Map.Entry<String, String> pairs = (Map.Entry)element;

                    String key = pairs.getKey();
                    String val = pairs.getValue();

                    //put phone number back
                    if(key.length() > 3 && key.contains("@")) {
                        if(!emailOnlyMap.containsKey(key)) {
                            emailOnlyMap.put(key, val);
                        }
                    }else if(key.length() > 5 && F.validPhoneNumber(key)) {
                        if(!phoneOnlyMap.containsKey(key)) {
                            phoneOnlyMap.put(key, val);
                        }
                    }

                }
            }
            c.emails = emailOnlyMap;
            c.phones = phoneOnlyMap;

            // The count and call logs are read only when present, so shorter lists still load;
            // c.count then keeps the value F.SerializedContact starts with.
            if(list.size() >= 3) {
                c.count = (Integer) list.get(2);
            }

            if(list.size() >= 4) {
                c.calllogs = (LinkedHashMap<String, String>)list.get(3);
            }
            return c;
        } catch (StreamCorruptedException e) {

            e.printStackTrace();

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (ois != null) ois.close();
                if (fin != null) fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new F.SerializedContact();
    }

	/**
	 * Reads every email and phone Data row, sorted by display name without regard to case, and
	 * overwrites the cache file. The same maps are returned even when the write fails. When the
	 * read fails, the cache file is kept and what it holds is returned.
	 */
	private static F.SerializedContact getAndSerializeContacts(Context ctx) {
        F.log("getAndSerializeContacts()");

        LinkedHashMap<String, String> emails = new LinkedHashMap<>();
        LinkedHashMap<String, String> phones = new LinkedHashMap<>();
        LinkedHashMap<String, String> calls = new LinkedHashMap<>();

        Integer cur_count = 0;

        ContentResolver cr = ctx.getContentResolver();
        try {
            Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,

                            ContactsContract.Data.MIMETYPE + " = ? " +
                                    " OR " +
                                    ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},

                            "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC"
            );

            // The count covers every returned row, including rows skipped below for a null value
            // or a duplicate key. It therefore serves as the change signal for hasNewContacts, not
            // as the size of the maps.
            cur_count = cur.getCount();
            F.log("latest contacts count=" + cur_count);

            try {
            if (cur.getCount() > 0) {

                while (cur.moveToNext()) {
                        // The Phone column constants are used for both row kinds because they name
                        // Data columns that email rows share.
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String value = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                        if (value == null) continue; // an entry left empty

                        String mimeType = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
                        // Phone rows whose value contains an @ are filed as emails; other values
                        // need more than five characters to be kept.
                        if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            if(value.contains("@")) {
                                if (!emails.containsKey(value)) {
                                    emails.put(value, name);
                                }
                            }else if(value.length() > 5) {
                                if(!phones.containsKey(value)) {
                                    phones.put(value, name);
                                }
                            }
                        }

                        // Email rows follow the same rules that deserializeContacts applies to the
                        // email map.
                        if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
                            if(value.length() > 3 && value.contains("@")){
                                if (!emails.containsKey(value)) {
                                    emails.put(value, name);
                                }
                            }else if (value.length() > 5 && F.validPhoneNumber(value)){
                                if(!phones.containsKey(value)) {
                                    phones.put(value, name);
                                }
                            }
                        }
                }
            }
            } finally {
                cur.close();
            }
        }catch(Exception ee){
            // A null cursor from query also ends up here, because it fails at getCount.
            ee.printStackTrace();
            return deserializeContacts();
        }

        // The positions must match what deserializeContacts reads: 0 emails, 1 phones, 2 count, 3
        // call logs. The call log map is always empty here.
        ArrayList<Object> l = new ArrayList<Object>();
        l.add(emails); //0
        l.add(phones); //1
        l.add(cur_count); //2
        l.add(calls); //3
        try {
            File file = new File(F.CONTACTS_SER_PATH);
            FileOutputStream fout = new FileOutputStream(file);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fout);
                try {
                    oos.writeObject(l);
                } finally {
                    oos.close();
                }
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        F.SerializedContact c = new F.SerializedContact();
        c.emails = emails;
        c.phones = phones;
        c.count = cur_count;
        c.calllogs = calls;

        return c;
    }

    //note: if use cache, still may force reload if values 的 count 唔 match parameter count value
	public static F.SerializedContact getSerializedContact(final Context ctx, boolean useCache, boolean showWaitToast, boolean force_reload_contacts){
		if(useCache){
			String path = F.CONTACTS_SER_PATH;
			
			//check need reload or not
			File f = new File(path);

			// Example: with freshSeconds at 172,800 and now at 1,000,000, a lastsynccontact of
			// 827,201 is fresh but 827,200 is not.
			if(f.exists() && Settings.lastsynccontact>0 &&
					Settings.lastsynccontact > (LeafUtility.getEpochSeconds()-freshSeconds) ) {
                //file exists and contact is not expired

                if(!hasNewContacts(ctx)) {
                    //we already have contact list, and is its latest version
                    return deserializeContacts();
                }
            }
            //else: not exists, expired or has new contacts
		}
		
	    // The toast is posted to the UI thread, so this method can run off it. A context that is
	    // not an Activity gets no toast.
	    if(showWaitToast && ctx instanceof Activity){
	    	((Activity)ctx).runOnUiThread(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    			LeafUtility.toastLong(ctx, ctx.getString(R.string.wait_getting_contact));			    			
	    		}
	    	});
	    }
			
        //force reload now
        return getAndSerializeContacts(ctx);
    }

    /**
     * Compares the provider's current count of email and phone rows with the count stored in the
     * cache. Only a change in that count is reported, so an edit that keeps the row count the same
     * is not seen. Without contact permission it always returns false.
     */
    private static boolean hasNewContacts(Context ctx){
        if(!F.hasContactPermission(ctx)){ //no permiss.., then always false
            return false;
        }
        if(Settings.lastsynccontact > 0
                && (new File(F.CONTACTS_SER_PATH).exists())
        ) {
            //contact synced and already existed ;; case need check whether diff count
            int oricount = deserializeContacts().count;
            F.log("contacts oricount="+oricount);
            ContentResolver cr = ctx.getContentResolver();
            // If the query fails, currcount stays 0, so any non-zero cached count is reported as
            // new contacts.
            int currcount = 0;
            try {
                Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, null,

                                ContactsContract.Data.MIMETYPE + " = ? " +
                                        " OR " +
                                        ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},

                                "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC"
                );
                currcount = cur.getCount();
                cur.close();
            }catch(Exception ee){
                ee.printStackTrace();
            }
            if(currcount != oricount){
                F.log("changed in total contacts count. currcount="+currcount+" ; oricount="+oricount);
                return true;
            }
        }
        return false;
    }
}
