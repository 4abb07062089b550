// Part of the cloud replacement server (see CloudServer): the paths of J9 emergency events and the panic button.
// The event page shows the estate cameras (the "cameras" table) of its trigger person's groups.
// Pushes the server would send go to the "pushes" table ({userid, date, data}), mails to the "emails" table.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.leaf.cloud.AccountApi.csv;
import static com.leaf.cloud.AccountApi.csvSet;
import static com.leaf.cloud.AccountApi.ids;
import static com.leaf.cloud.AccountApi.now;
import static com.leaf.cloud.AccountApi.num;
import static com.leaf.cloud.AccountApi.str;

class EmergencyApi {
    static void register(CloudServer s) {
        if (!s.db.has("settings")) s.db.add("settings", new JsonObject());
        JsonObject set = s.db.getAsJsonObject("settings");
        for (String k : new String[]{"maxpanicto", "panic_active_hours"}) if (!set.has(k) && conf(s).has(k)) set.add(k, conf(s).get(k));

        s.on("emergency/send-panic-v3.php", r -> panic(s, r, null));

        s.on("emergency/send-photo-v3.php", r -> {
            r.user();
            byte[] photo = r.files.get("file");
            if (photo == null || photo.length == 0) return CloudServer.status(-3);
            return jpeg(photo) ? panic(s, r, photo) : CloudServer.status(-2);
        });

        s.on("emergency/check-eventid.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || !ids(e, "notified").contains(uid) && num(e, "userid") != uid) return CloudServer.status(-1);
            JsonObject o = panicData(s, e);
            o.addProperty("status_code", 1);
            return o;
        });

        s.on("emergency/get-nearby-events.php", r -> {
            int uid = num(r.user(), "id");
            JsonArray list = new JsonArray();
            JsonArray all = s.table("emergency_events");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject e = all.get(i).getAsJsonObject();
                if (active(s, e) && near(s, e, uid)) list.add(eventJson(s, e));
            }
            JsonObject o = CloudServer.status(1);
            o.add("event", list);
            return o;
        });

        s.on("emergency/join.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || !near(s, e, uid) && !ids(e, "notified").contains(uid)) return CloudServer.error(-1, "This event is not found.");
            boolean joined = num(e, "userid") == uid || ids(e, "joined").contains(uid);
            if (!joined && !active(s, e)) return CloudServer.error(-2, "This event is over.");
            add(e, "joined", uid);
            remove(e, "unfollowed", uid);
            JsonObject by = user(s, num(e, "userid")), o = CloudServer.status(joined ? -3 : 1);
            o.addProperty("userid", num(by, "id"));
            o.addProperty("name", str(by, "name"));
            o.addProperty("profile_photo_md5", by.has("md5") ? str(by, "md5") : "0");
            o.addProperty("email", str(by, "email"));
            o.addProperty("eventid", num(e, "id"));
            o.addProperty("msg", str(e, "msg"));
            o.addProperty("date", str(e, "date"));
            o.addProperty("image_filename", str(e, "image"));
            return o;
        });

        s.on("emergency/get-emergency-details-v2.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || !followers(e, true).contains(uid)) return CloudServer.error(-1, "This event is not found.");
            int by = num(e, "userid");
            if (uid != by) add(e, "saw", uid);
            double[] at = where(s, e), home = home(s, by);
            JsonArray people = new JsonArray(), cctv = new JsonArray();
            for (int p : participants(e)) {
                double[] pos = at(s, p, false);
                if (pos == null) continue;
                JsonObject x = person(user(s, p));
                x.addProperty("lat", pos[0]);
                x.addProperty("lng", pos[1]);
                people.add(x);
            }
            Set<Integer> groups = AccountApi.groupIds(s, by);
            for (JsonElement c : s.table("cameras")) {
                JsonObject cam = c.getAsJsonObject().deepCopy(), g = s.find("groups", "id", str(cam, "groupid"));
                if (!groups.contains(num(cam, "groupid")) || num(cam, "is_private") == 1) continue;
                cam.addProperty("groupname", str(g, "name"));
                cam.addProperty("url", str(cam, "url").replace("{server}", "http://127.0.0.1:" + s.port() + "/"));
                cctv.add(cam);
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("location", at == null ? "" : at[0] + "," + at[1]);
            o.addProperty("isactive", active(s, e) ? 1 : 0);
            o.add("people", people);
            o.addProperty("notified", ids(e, "notified").size());
            o.addProperty("saw", ids(e, "saw").size());
            o.addProperty("lastupdate", str(e, "lastupdate"));
            o.addProperty("sound", str(e, "sound"));
            o.add("cctv", cctv);
            o.addProperty("triggerhome", home == null ? "" : home[0] + "," + home[1]);
            return o;
        });

        s.on("emergency/update-event-active.php", r -> {
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || num(e, "userid") != num(r.user(), "id")) return CloudServer.status(-1);
            if (r.i("active") == 1 && !active(s, e) && expired(s, e)) return CloudServer.status(-3);
            double[] at = where(s, e);
            if (at != null) {
                e.addProperty("lat", at[0]);
                e.addProperty("lng", at[1]);
            }
            e.addProperty("ended", r.i("active") == 1 ? 0 : 1);
            e.addProperty("lastupdate", now());
            return CloudServer.status(1);
        });

        s.on("emergency/update-follow.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || num(e, "userid") == uid || !followers(e, true).contains(uid)) return CloudServer.status(-1);
            if (r.i("follow") == 1) remove(e, "unfollowed", uid);
            else add(e, "unfollowed", uid);
            return CloudServer.status(1);
        });

        s.on("emergency/share-to-friend.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            JsonObject e = event(s, r.i("eventid"));
            if (e == null || !followers(e, false).contains(uid)) return CloudServer.status(-1);
            if (!active(s, e)) return CloudServer.error(-3, "This event is over.");
            Set<String> to = csvSet(r.s("touserids")), friends = csvSet(str(u, "friends"));
            if (to.isEmpty() || !friends.containsAll(to)) return CloudServer.error(-1, "Events can only be shared with friends.");
            for (String t : to) {
                int tid = AccountApi.parse(t);
                add(e, "shared", tid);
                add(e, "notified", tid);
                push(s, tid, data("share-event", "name", str(u, "name"), "eventid", "" + num(e, "id")));
            }
            return CloudServer.status(1);
        });

        s.on("emergency/get-emergency-chat-v2.php", r -> {
            int uid = num(r.user(), "id");
            JsonArray chats = new JsonArray(), people = new JsonArray();
            Set<Integer> from = new LinkedHashSet<>();
            for (JsonElement c : s.table("emergency_chats")) {
                JsonObject chat = c.getAsJsonObject(), e = event(s, num(chat, "eventid"));
                if (num(chat, "id") <= r.i("lastchatid") || e == null || !followers(e, false).contains(uid)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("emergency_chatid", num(chat, "id"));
                for (String k : new String[]{"eventid", "fromuserid", "message", "date", "type"}) x.add(k, chat.get(k));
                chats.add(x);
                if (from.add(num(chat, "fromuserid"))) people.add(person(user(s, num(chat, "fromuserid"))));
            }
            JsonObject o = CloudServer.status(1);
            o.add("chat", chats);
            o.add("people", people);
            return o;
        });

        s.on("emergency/send-emergency-chat.php", r -> r.s("message").trim().isEmpty() ? CloudServer.status(-1) : chat(s, r, "text", r.s("message")));

        s.on("emergency/send-emergency-chat-photo.php", r -> {
            byte[] f = r.files.get("file");
            if (f == null || f.length == 0) return CloudServer.status(-3);
            if (!jpeg(f)) return CloudServer.status(-2);
            String name = num(r.user(), "id") + "_" + System.currentTimeMillis() + ".jpg";
            JsonObject o = chat(s, r, "image", name);
            if (num(o, "status_code") == 1) s.uploads.put("emergencyphotos/" + name, f);
            return o;
        });

        s.on("emergency/send-emergency-chat-audio.php", r -> {
            byte[] f = r.files.get("file");
            if (f == null || f.length == 0) return CloudServer.status(-3);
            String name = num(r.user(), "id") + "_" + System.currentTimeMillis() + ".mp3";
            JsonObject o = chat(s, r, "audio", name);
            if (num(o, "status_code") == 1) s.uploads.put("emergencysounds/" + name, f);
            return o;
        });

        s.on("emergency/update-panic-to.php", r -> {
            JsonObject u = r.user();
            Set<String> to = csvSet(r.s("panicto"));
            if (to.size() > num(set, "maxpanicto")) return CloudServer.status(-2);
            if (!csvSet(str(u, "friends")).containsAll(to)) return CloudServer.status(-3);
            u.addProperty("panicpushto", String.join(",", to));
            return CloudServer.status(1);
        });

        s.on("emergency/append-contact.php", r -> {
            JsonObject u = r.user();
            Set<String> to = csvSet(str(u, "panicpushto"));
            if (r.p.containsKey("removeuserid")) to.remove("" + r.i("removeuserid"));
            else if (!csvSet(str(u, "friends")).contains("" + r.i("adduserid"))) return CloudServer.status(-3);
            else if (!to.contains("" + r.i("adduserid")) && to.size() >= num(set, "maxpanicto")) return CloudServer.status(-2);
            else to.add("" + r.i("adduserid"));
            u.addProperty("panicpushto", String.join(",", to));
            return CloudServer.status(1);
        });

        s.on("emergency/update-email-to.php", r -> {
            JsonObject u = r.user();
            Set<String> emails = csvSet(r.s("emails"));
            for (String m : emails) if (!m.matches("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+")) return CloudServer.error(-1, "Invalid email address: " + m);
            u.addProperty("panic_email_to", String.join(",", emails));
            return CloudServer.status(1);
        });
    }

    /** A new event from the panic button: stores it with its sound (and photo), tells contacts, guards and nearby residents. */
    static JsonObject panic(CloudServer s, CloudServer.Req r, byte[] photo) throws Exception {
        JsonObject u = r.user(), e = new JsonObject();
        int uid = num(u, "id"), id = s.nextId("emergency_events");
        double lat = number(r.s("lat")), lng = number(r.s("long"));
        String stem = uid + "_" + System.currentTimeMillis() / 1000 + "_" + id, date = now();
        byte[] sound = r.files.get("sound");
        e.addProperty("id", id);
        e.addProperty("userid", uid);
        e.addProperty("lat", lat);
        e.addProperty("lng", lng);
        e.addProperty("acc", number(r.s("acc")));
        e.addProperty("msg", URLDecoder.decode(r.s("msg"), StandardCharsets.UTF_8));
        e.addProperty("date", date);
        e.addProperty("ended", 0);
        e.addProperty("lastupdate", date);
        e.addProperty("image", photo == null ? "" : stem + ".jpg");
        e.addProperty("sound", sound == null || sound.length == 0 ? "" : stem + ".mp3");
        if (photo != null) s.uploads.put("emergencyphotos/" + stem + ".jpg", photo);
        if (!str(e, "sound").isEmpty()) s.uploads.put("emergencysounds/" + str(e, "sound"), sound);
        if (lat != 0 || lng != 0) u.addProperty("lastlocation", lat + "," + lng + "," + r.s("acc"));
        s.table("emergency_events").add(e);
        Set<Integer> to = new LinkedHashSet<>();
        for (String c : csvSet(str(u, "panicpushto"))) to.add(AccountApi.parse(c));
        for (JsonElement g : s.table("groups")) {
            JsonObject grp = g.getAsJsonObject();
            if (ids(grp, "members").contains(uid) && num(grp.getAsJsonObject("flags"), "panic_enabled") == 1) to.addAll(ids(grp, "guardhouse"));
        }
        to.remove(uid);
        e.addProperty("pushtouserids", csv(to));
        JsonObject msg = panicData(s, e);
        msg.addProperty("type", "panic");
        for (int t : to) {
            add(e, "notified", t);
            push(s, t, msg);
        }
        for (JsonElement p : s.table("users")) {
            int pid = num(p.getAsJsonObject(), "id");
            if (pid == uid || to.contains(pid) || !near(s, e, pid)) continue;
            add(e, "notified", pid);
            push(s, pid, data("nearby-panic", "randomid", id + "_" + pid));
        }
        for (String mail : csvSet(str(u, "panic_email_to"))) {
            s.table("emails").add(data("to", mail, "subject", "Emergency: " + str(u, "name") + " needs help",
                    "body", str(u, "name") + " pressed the panic button (" + (str(e, "msg").isEmpty() ? "photo" : str(e, "msg")) + ") at " + date
                            + (lat != 0 || lng != 0 ? ", location " + lat + "," + lng : "") + "."));
        }
        JsonObject o = CloudServer.status(1);
        o.addProperty("string", "" + id);
        return o;
    }

    /** A chat line of the event in toeventid from one of its followers; pushes emergency_chat to the others. */
    static JsonObject chat(CloudServer s, CloudServer.Req r, String type, String message) {
        int uid = num(r.user(), "id");
        JsonObject e = event(s, r.i("toeventid"));
        if (e == null || !followers(e, true).contains(uid)) return CloudServer.status(-1);
        remove(e, "unfollowed", uid);
        add(e, "joined", uid);
        int id = s.nextId("emergency_chats");
        s.table("emergency_chats").add(data("id", id, "eventid", num(e, "id"), "fromuserid", uid, "type", type, "message", message, "date", now()));
        e.addProperty("lastupdate", now());
        for (int f : followers(e, false)) if (f != uid) push(s, f, data("emergency_chat", "eventid", "" + num(e, "id")));
        JsonObject o = CloudServer.status(1);
        o.addProperty("string", "" + id);
        return o;
    }

    /** The fields of a panic push (and of check-eventid.php). */
    static JsonObject panicData(CloudServer s, JsonObject e) {
        JsonObject by = user(s, num(e, "userid"));
        return data("pushtouserids", str(e, "pushtouserids"), "fromuserid", str(by, "id"), "fromname", str(by, "name"),
                "fromemail", str(by, "email"), "eventid", str(e, "id"), "time", str(e, "date"), "eventmsg", str(e, "msg"),
                "image_filename", str(e, "image"));
    }

    /** An event as the nearby-event popup reads it. */
    static JsonObject eventJson(CloudServer s, JsonObject e) {
        JsonObject by = user(s, num(e, "userid"));
        double[] at = where(s, e);
        JsonObject o = data("userid", num(e, "userid"), "nickname", str(by, "name"), "date", str(e, "date"), "msg", str(e, "msg"),
                "image", str(e, "image").isEmpty() ? "" : upload(s, "emergencyphotos/" + str(e, "image")),
                "sound", str(e, "sound").isEmpty() ? "" : upload(s, "emergencysounds/" + str(e, "sound")),
                "participants", "" + participants(e).size(),
                "profilephoto_thumb", !by.has("md5") || str(by, "md5").equals("0") ? "" : "http://127.0.0.1:" + s.port() + "/api/user/get-profile-photo.php?userid=" + num(by, "id") + "&thumbnail=1",
                "lat", at == null ? "" : "" + at[0], "lng", at == null ? "" : "" + at[1]);
        o.addProperty("eventid", num(e, "id"));
        return o;
    }

    /** An object of key, value pairs; an odd first argument is its "type" (push data). */
    static JsonObject data(Object... kv) {
        JsonObject o = new JsonObject();
        if (kv.length % 2 == 1) o.addProperty("type", (String) kv[0]);
        for (int i = kv.length % 2; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return o;
    }

    static void push(CloudServer s, int uid, JsonObject data) {
        JsonObject p = data("userid", uid, "date", now());
        p.add("data", data.deepCopy());
        s.table("pushes").add(p);
    }

    static JsonObject person(JsonObject u) {
        return data("userid", num(u, "id"), "name", str(u, "name"), "nickname", str(u, "name"), "md5", u.has("md5") ? str(u, "md5") : "0");
    }

    static JsonObject event(CloudServer s, int id) { return s.find("emergency_events", "id", "" + id); }
    static JsonObject user(CloudServer s, int id) { JsonObject u = s.find("users", "id", "" + id); return u == null ? new JsonObject() : u; }
    static JsonObject conf(CloudServer s) { return s.db.has("emergency_settings") ? s.db.getAsJsonObject("emergency_settings") : new JsonObject(); }

    /** The trigger person, who joined it and who opened it. */
    static Set<Integer> participants(JsonObject e) {
        Set<Integer> out = new LinkedHashSet<>();
        out.add(num(e, "userid"));
        out.addAll(ids(e, "joined"));
        out.addAll(ids(e, "saw"));
        return out;
    }

    /** Everyone told about the event or taking part; without the ones who unfollowed unless withUnfollowed. */
    static Set<Integer> followers(JsonObject e, boolean withUnfollowed) {
        Set<Integer> out = participants(e);
        out.addAll(ids(e, "notified"));
        if (!withUnfollowed) out.removeAll(ids(e, "unfollowed"));
        return out;
    }

    static void add(JsonObject o, String k, int id) {
        if (!o.has(k)) o.add(k, new JsonArray());
        if (!ids(o, k).contains(id)) o.getAsJsonArray(k).add(id);
    }

    static void remove(JsonObject o, String k, int id) {
        if (o.has(k)) for (int i = o.getAsJsonArray(k).size() - 1; i >= 0; i--) if (o.getAsJsonArray(k).get(i).getAsInt() == id) o.getAsJsonArray(k).remove(i);
    }

    static boolean expired(CloudServer s, JsonObject e) {
        int hours = num(s.db.getAsJsonObject("settings"), "panic_active_hours");
        try {
            return hours > 0 && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(e, "date")).getTime() + hours * 3600000L < System.currentTimeMillis();
        } catch (java.text.ParseException x) { return true; }
    }

    static boolean active(CloudServer s, JsonObject e) { return num(e, "ended") == 0 && !expired(s, e); }

    /** Where the event is: its trigger person's last location while it is active, else where it was sent or stopped. */
    static double[] where(CloudServer s, JsonObject e) {
        double[] now = active(s, e) ? at(s, num(e, "userid"), false) : null;
        double lat = number(str(e, "lat")), lng = number(str(e, "lng"));
        return now != null ? now : lat != 0 || lng != 0 ? new double[]{lat, lng} : null;
    }

    /** A user's last reported location, or (orHome) the user's home; null when unknown. */
    static double[] at(CloudServer s, int uid, boolean orHome) {
        String[] p = str(user(s, uid), "lastlocation").split(",");
        if (p.length >= 2 && (number(p[0]) != 0 || number(p[1]) != 0)) return new double[]{number(p[0]), number(p[1])};
        return orHome ? home(s, uid) : null;
    }

    static double[] home(CloudServer s, int uid) {
        for (JsonElement h : s.table("houses")) {
            JsonObject house = h.getAsJsonObject();
            if ((num(house, "owner") == uid || ids(house, "residents").contains(uid)) && house.has("lat"))
                return new double[]{house.get("lat").getAsDouble(), house.get("lng").getAsDouble()};
        }
        return null;
    }

    /** Within the estate's nearby radius of the event; when either place is unknown, a member of a group of the trigger person. */
    static boolean near(CloudServer s, JsonObject e, int uid) {
        double[] a = where(s, e), b = at(s, uid, true);
        if (a == null || b == null) return AccountApi.knownUsers(s, num(e, "userid")).contains(uid);
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h)) <= (conf(s).has("nearby_km") ? conf(s).get("nearby_km").getAsDouble() : 3);
    }

    static double number(String v) { try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; } }
    static boolean jpeg(byte[] b) { return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8; }
    static String upload(CloudServer s, String path) { return "http://127.0.0.1:" + s.port() + "/upload/" + path; }
}
