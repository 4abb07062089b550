/*
 * Turns the camera list sent by the server into CameraSource objects. fromJsonArray walks the
 * array and hands each element to fromJsonObject. fromJsonObject copies the known keys and keeps
 * the element's full JSON text in oriJsonString. An element that lacks "type" or "url", or is not
 * an object at all, is logged and left out, so the list holds only elements that parsed.
 */
package com.leaf.cctv.object;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One camera as the server sends it. type is mjpeg, iframe, image, rtsp or webcam*; cred is
 * Base64 of "user:password"; orientation -1 leaves the camera's own orientation.
 */
public class CameraSource {
    public String name = "";
    public String type = "";
    public String url = "";
    public String localurl = "";
    public String cred = "";
    public int orientation = -1;
    public int groupid = 0;
    public String groupname = "";
    public boolean is_private = false;
    public String oriJsonString = "";

    public static CameraSource fromJsonObject(Context ctx, JSONObject obj) {
        try {
            CameraSource res = new CameraSource();
            res.type = obj.getString("type");
            res.url = obj.getString("url");
            res.name = obj.optString("name");
            res.localurl = obj.optString("localurl");
            res.cred = obj.optString("cred");
            res.orientation = obj.optInt("orientation", -1);
            res.groupid = obj.optInt("groupid");
            res.groupname = obj.optString("groupname");
            // is_private takes either a JSON boolean or a number. A stored boolean is used as it
            // is. For the number 1, optBoolean falls back to its default, which
            // optInt("is_private") == 1 makes true. A missing key gives false.
            res.is_private = obj.optBoolean("is_private", obj.optInt("is_private") == 1);
            res.oriJsonString = obj.toString();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<CameraSource> fromJsonArray(Context ctx, JSONArray arr) {
        ArrayList<CameraSource> res = new ArrayList<>();
        if (arr == null) return res;
        for (int i = 0; i < arr.length(); i++) {
            // optJSONObject gives null for an element that is not an object. obj.getString then
            // throws inside fromJsonObject's try, so that call returns null and nothing is added.
            CameraSource cs = fromJsonObject(ctx, arr.optJSONObject(i));
            if (cs != null) res.add(cs);
        }
        return res;
    }
}
