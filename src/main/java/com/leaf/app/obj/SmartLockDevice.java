/*
 * Builds smart lock records from the local smartdoor table and reads or writes each lock's
 * last-use time there. fromSettings runs one query inside a DB transaction and turns each row into
 * an object through fromCursor. It then drops bluetooth locks that lack a MAC, serial or long
 * enough key, and folds clone locks into their originals so only originals stay in the returned
 * list.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;
import com.leaf.app.util.F;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmartLockDevice {
    /**
     * current_rssi starts at -99999 and is not read from the database.
     */
    public int door_id,door_type = 1, door_version = 0, report_back = 0, current_rssi = -99999 ,id_group;
    public int qrcode_get_online = 1, open_door_online = 0;
    public String door_name,door_mac,door_sn, ekey,door_bluetooth_name,door_bluetooth_name2,door_mechanism = "bluetooth";
    public String lock_icon_url = "";
    public String card_number;
    /**
     * Filled only by fromSettings for original locks; a lock read by fromCursor alone has an empty
     * list.
     */
    public ArrayList<SmartLockDevice> clones = new ArrayList<>();
    public ArrayList<String> clone_id_smart_lock;
    public int distance_rssi,cool_down_secs = 0;
    public boolean can_manage = false;

    public static SmartLockDevice fromCursor(Cursor cursor){
        SmartLockDevice smp = new SmartLockDevice();
        smp.door_id = cursor.getInt(cursor.getColumnIndex("smartdoorid"));
        smp.door_name = cursor.getString(cursor.getColumnIndex("doorname"));
        smp.door_sn = cursor.getString(cursor.getColumnIndex("doorsn"));
        smp.door_type = cursor.getInt(cursor.getColumnIndex("doortype"));
        smp.id_group = cursor.getInt(cursor.getColumnIndex("id_group"));
        smp.door_mac = F.sslDismiss(cursor.getString(cursor.getColumnIndex("doormac")));
        smp.door_version = cursor.getInt(cursor.getColumnIndex("door_version"));
        smp.ekey = F.sslDismiss(cursor.getString(cursor.getColumnIndex("ekey")));
        smp.card_number = cursor.getString(cursor.getColumnIndex("cardnumber"));
        smp.distance_rssi = cursor.getInt(cursor.getColumnIndex("distancerssi"));
        smp.clone_id_smart_lock = LeafUtility.splitStringToArrayList(cursor.getString(cursor.getColumnIndex("clone_id_smart_lock")));
        smp.door_bluetooth_name = cursor.getString(cursor.getColumnIndex("door_bluetooth_name"));
        // A type 1 lock with an empty bluetooth name gets one built from its serial, e.g. serial
        // 1234 gives RD-1234; other types keep the empty name.
        if(smp.door_bluetooth_name.length() == 0 && smp.door_type == 1){
            smp.door_bluetooth_name = "RD-"+smp.door_sn;
        }
        smp.door_bluetooth_name2 = cursor.getString(cursor.getColumnIndex("door_bluetooth_name2"));
        smp.door_mechanism = cursor.getString(cursor.getColumnIndex("door_mechanism"));
        smp.qrcode_get_online = cursor.getInt(cursor.getColumnIndex("qrcode_get_online"));
        smp.report_back = cursor.getInt(cursor.getColumnIndex("report_back"));
        // True when the row grants management or F.isAdmin() is true, so the admin check overrides
        // the stored value.
        smp.can_manage = cursor.getInt(cursor.getColumnIndex("can_manage")) == 1 || F.isAdmin();
        smp.lock_icon_url = cursor.getString(cursor.getColumnIndex("lock_icon_url"));
        smp.cool_down_secs = cursor.getInt(cursor.getColumnIndex("cool_down_secs"));
        smp.open_door_online = cursor.getInt(cursor.getColumnIndex("open_door_online"));
        return smp;
    }
    public static ArrayList<SmartLockDevice> fromSettings(Context context){
        LinkedHashMap<String, SmartLockDevice> devices = new LinkedHashMap<>();
        DB db = DB.getInstance(context);
        int i;
        try{
            db.beginTransaction(false);
            // Rows come back with qrcode locks first, internet locks second and all other
            // mechanisms third, then by order_index, id_group and door name; the LinkedHashMap
            // keeps this order.
            Cursor cursor = db.rawQuery("SELECT * FROM smartdoor ORDER BY CASE WHEN door_mechanism = 'qrcode' THEN 1 WHEN door_mechanism = 'internet' THEN 2 ELSE 3 END, order_index ASC, id_group ASC, doorname ASC");
            try {
            SmartLockDevice smp;
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    smp = SmartLockDevice.fromCursor(cursor);
                    // Because && binds tighter than ||, every non-bluetooth lock is kept, and a
                    // bluetooth lock only when MAC and serial are non-empty and the key is at
                    // least 68 characters.
                    if (!smp.door_mechanism.equals("bluetooth") || smp.door_mac.length() != 0 && smp.door_sn.length() != 0 && smp.ekey.length() >= 68) {
                        // Keyed by door_id as a string so ids from clone_id_smart_lock can be
                        // looked up directly; a repeated door_id replaces the earlier object.
                        devices.put(smp.door_id + "", smp);
                    }
                    cursor.moveToNext();
                }
            }
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if(devices.size()>0){
            // clones are attached to their original lock and removed from the top-level list
            ArrayList<String> device_to_remove = new ArrayList<>();
            for(Map.Entry<String,SmartLockDevice> device : devices.entrySet()){
                SmartLockDevice smp = device.getValue();
                // A lock with a non-empty clone list is attached to every listed original that was
                // loaded, e.g. lock 7 listing 2 and 9 with only 2 loaded joins the clones of 2; it
                // is dropped from the top level even if no original was found.
                if(smp.clone_id_smart_lock.size()>0){
                    for(i = 0;i<smp.clone_id_smart_lock.size();i++){
                        String id = smp.clone_id_smart_lock.get(i);
                        if(devices.containsKey(id)){
                            SmartLockDevice original = devices.get(id);
                            original.clones.add(smp);
                        }
                    }
                    device_to_remove.add(device.getKey());
                }
            }
            // Removal waits until the entry loop ends, since removing from the map while iterating
            // its entrySet would throw ConcurrentModificationException.
            if(device_to_remove.size()>0){
                for(i = 0;i<device_to_remove.size();i++){
                    devices.remove(device_to_remove.get(i));
                }
            }
        }

        ArrayList<SmartLockDevice> device_list = new ArrayList<>();
        for(Map.Entry<String, SmartLockDevice> device : devices.entrySet()){
            device_list.add(device.getValue());
        }
        return device_list;
    }
    public static void saveLastUseEpochSecond(Context context, SmartLockDevice device, long epoch){
        F.log("SmartLockDevice: saveLastUseEpochSecond doorid="+device.door_id+" ; epoch="+epoch);
        DB db = DB.getInstance(context);
        // The epoch is written as a quoted literal into last_use_epoch; getLastUseEpochSecond
        // parses it back.
        db.executeWithTransaction("UPDATE smartdoor SET last_use_epoch = '"+epoch+"' WHERE smartdoorid = "+device.door_id);
    }
    public static long getLastUseEpochSecond(Context context,SmartLockDevice device){
        DB db = DB.getInstance(context);
        // A missing row or unparsable value gives 0 through the default passed to
        // F.parseLongOrDefault.
        long epoch = F.parseLongOrDefault(db.queryDBFor1Item("SELECT last_use_epoch FROM smartdoor WHERE smartdoorid = "+device.door_id),0L);
        F.log("SmartLockDevice: getLastUseEpochSecond doorid="+device.door_id+" ; epoch="+epoch);
        return epoch;
    }
}
