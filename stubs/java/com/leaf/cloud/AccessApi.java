// Part of the cloud replacement server (see CloudServer): the paths of J10 NFC check-in and patrol, beacons and smart locks.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import static com.leaf.cloud.AccountApi.*;

class AccessApi {
    static void register(CloudServer s) {
        s.on("nfc/get-patrol-schedule.php", r -> {
            JsonObject u = r.user();
            String day = String.format("%04d-%02d-%02d", r.i("year"), r.i("month"), r.i("day")), last = "";
            JsonArray jobs = new JsonArray();
            for (JsonElement e : s.table("nfc_touches")) if (num(e.getAsJsonObject(), "userid") == num(u, "id") && str(e.getAsJsonObject(), "offline").equals("1")) last = max(last, str(e.getAsJsonObject(), "datetime"));
            for (int gid : groupIds(s, num(u, "id"))) {
                JsonObject g = s.find("groups", "id", "" + gid);
                if (num(g.getAsJsonObject("flags"), "nfc_check_in_enabled") != 1 || num(g.getAsJsonObject("flags"), "nfc_patrol_v2_enabled") == 1) continue;
                StringBuilder html = new StringBuilder("<h3>" + str(g, "name") + "</h3><ol>");
                for (JsonObject t : v1Route(s, gid)) html.append("<li>").append(str(t, "name")).append(touchedOn(s, str(t, "uid"), day) ? " &#10003;" : "").append("</li>");
                JsonObject job = new JsonObject();
                job.addProperty("id_group", gid);
                job.addProperty("route_html", html + "</ol>");
                jobs.add(job);
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("last_offline_touch_date", last);
            o.add("jobs", jobs);
            o.add("extra_webview_items", new JsonArray());
            o.addProperty("enable_report_problem", true);
            o.addProperty("show_jobs_now", 0);
            return o;
        });

        s.on("nfc/check-tag.php", r -> {
            r.user();
            JsonObject t = s.find("nfc_tags", "uid", r.s("tagid"));
            if (t == null || num(t, "deleted") == 1) return CloudServer.status(2);
            JsonObject g = s.find("groups", "id", str(t, "id_group")), o;
            if (num(g.getAsJsonObject("flags"), "nfc_patrol_v2_enabled") == 1) {
                o = CloudServer.status(3);
                o.addProperty("id_group", num(g, "id"));
                o.addProperty("group_name", str(g, "name"));
                return o;
            }
            o = CloudServer.status(1);
            o.addProperty("groupid", num(t, "id_group"));
            o.addProperty("type", str(t, "type"));
            o.addProperty("tagname", str(t, "name"));
            return o;
        });

        s.on("nfc/touch-tag.php", r -> {
            JsonObject u = r.user();
            JsonArray offline = jsonArray(r.s("offline_touches").isEmpty() ? "[]" : r.s("offline_touches"));
            if (offline == null) return CloudServer.status(-1);
            for (JsonElement e : offline) {
                JsonObject t = object(e);
                if (s.find("nfc_touches", "uuid", str(t, "uuid")) != null) continue;
                t.addProperty("userid", num(u, "id"));
                t.addProperty("offline", "1");
                s.table("nfc_touches").add(t);
            }
            JsonObject tag = s.find("nfc_tags", "uid", r.s("tagid"));
            if (tag == null) return CloudServer.status(2);
            String now = now();
            if (r.s("report_id_tag").isEmpty()) {
                JsonObject expected = null;
                for (JsonObject t : v1Route(s, num(tag, "id_group"))) if (!touchedOn(s, str(t, "uid"), now.substring(0, 10))) { expected = t; break; }
                if (expected != null && !str(expected, "uid").equals(str(tag, "uid"))) {
                    JsonObject o = CloudServer.status(-5), cp = new JsonObject();
                    cp.addProperty("tag_name", str(expected, "name"));
                    cp.addProperty("id_tag", num(expected, "id_tag"));
                    o.add("correct_checkpoint", cp);
                    o.add("problems", s.db.getAsJsonObject("nfc_problems"));
                    o.addProperty("wrong_checkpoint_message", "This is " + str(tag, "name") + ". The next checkpoint is " + str(expected, "name") + ".");
                    return o;
                }
            } else report(s, u, r.i("report_id_tag"), r.s("problem"), now);
            JsonObject t = new JsonObject();
            t.addProperty("tagid", str(tag, "uid"));
            t.addProperty("datetime", now);
            t.addProperty("userid", num(u, "id"));
            t.addProperty("patrol_person_name", r.s("patrol_person_name"));
            s.table("nfc_touches").add(t);
            return CloudServer.status(1);
        });

        s.on("nfc/setup-tag.php", r -> {
            JsonObject u = r.user();
            String uid = r.p.containsKey("tag_uid") ? r.s("tag_uid") : r.s("tagid");
            JsonObject g = s.find("groups", "id", "" + r.i("groupid"));
            if (g == null || !ids(g, "admins").contains(num(u, "id"))) return CloudServer.status(-4);
            if (uid.isEmpty() || r.s("tagname").trim().isEmpty() || s.find("nfc_tags", "uid", uid) != null) return CloudServer.status(2);
            JsonObject t = new JsonObject();
            int id = 0;
            for (JsonElement e : s.table("nfc_tags")) id = Math.max(id, num(e.getAsJsonObject(), "id_tag"));
            t.addProperty("id_tag", "" + (id + 1));
            t.addProperty("id_group", r.i("groupid"));
            t.addProperty("name", r.s("tagname").trim());
            t.addProperty("uid", uid);
            t.addProperty("type", r.s("type"));
            for (String k : new String[]{"is_possible_faulty", "is_faulty"}) t.addProperty(k, 0);
            for (String k : new String[]{"possible_faulty_date", "faulty_date", "lat", "lng"}) t.addProperty(k, "");
            t.addProperty("updated", System.currentTimeMillis() / 1000);
            s.table("nfc_tags").add(t);
            return CloudServer.status(1);
        });

        s.page("report-nfc-tag.php", r -> { // opened from NFC check-in through app-login.php, which adds userid and sessionid
            JsonObject u = HomeApi.pageUser(s, r);
            if (u == null) return HomeApi.html("Report NFC tag problem", "Please log in from the app.");
            JsonObject tag = s.find("nfc_tags", "id_tag", r.s("id_tag")), problems = s.db.getAsJsonObject("nfc_problems");
            if (tag != null && groupIds(s, num(u, "id")).contains(num(tag, "id_group")) && problems.has(r.s("problem"))) {
                synchronized (s) { report(s, u, r.i("id_tag"), r.s("problem"), now()); }
                return HomeApi.html("Report NFC tag problem", "<p id='done'>Thank you. " + HomeApi.esc(str(tag, "name")) + " is reported: " + HomeApi.esc(problems.get(r.s("problem")).getAsString()) + ".</p>");
            }
            StringBuilder b = new StringBuilder("<form method='post' action='report-nfc-tag.php'><input type='hidden' name='userid' value='" + num(u, "id")
                    + "'><input type='hidden' name='sessionid' value='" + HomeApi.esc(r.s("sessionid")) + "'><select name='id_tag'>");
            for (JsonElement e : s.table("nfc_tags")) {
                JsonObject t = e.getAsJsonObject();
                if (num(t, "deleted") != 1 && groupIds(s, num(u, "id")).contains(num(t, "id_group"))) b.append("<option value='").append(num(t, "id_tag")).append("'>").append(HomeApi.esc(str(t, "name"))).append("</option>");
            }
            b.append("</select> <select name='problem'>");
            for (String k : problems.keySet()) b.append("<option value='").append(k).append("'>").append(HomeApi.esc(problems.get(k).getAsString())).append("</option>");
            return HomeApi.html("Report NFC tag problem", b + "</select> <input type='submit' value='Report'></form>");
        });

        s.on("nfc/check-tag-v2.php", r -> {
            r.user();
            JsonObject t = s.find("nfc_tags", "uid", r.s("tag_uid"));
            if (t == null || num(t, "deleted") == 1) return CloudServer.status(2);
            JsonObject o = t.deepCopy();
            o.addProperty("status_code", 1);
            return o;
        });

        s.on("nfc/sync-patrol.php", r -> {
            JsonObject u = r.user();
            Calendar day = Calendar.getInstance();
            day.clear();
            day.set(r.i("year"), r.i("month") - 1, r.i("day"));
            if (r.i("year") < 2000 || r.i("month") < 1 || r.i("month") > 12 || r.i("day") < 1 || r.i("day") > 31) return CloudServer.status(-2);
            String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
            JsonObject o = CloudServer.status(1);
            JsonArray offline = jsonArray(r.s("offline_touches").isEmpty() ? "[]" : r.s("offline_touches"));
            if (offline == null) return CloudServer.status(-1);
            for (JsonElement e : offline) {
                JsonObject t = object(e);
                if (s.find("nfc_patrol_touches", "uuid", str(t, "uuid")) == null || str(t, "uuid").isEmpty())
                    patrolAction(s, u, str(t, "action"), num(t, "id_group"), num(t, "route_index"), str(t, "for_date"), num(t, "checkpoint_index"), num(t, "id_tag"),
                            str(t, "uuid"), str(t, "skip_reason"), str(t, "late_reason"), "", str(t, "datetime"));
            }
            o.addProperty("saved_offline_history", offline.size() > 0 ? 1 : 0);
            int gid = r.i("id_group");
            if (r.s("start_patrol").equals("1") || r.s("patrol_touch").equals("1") || r.s("skip_patrol_touch").equals("1")) {
                String action = r.s("start_patrol").equals("1") ? "start_patrol" : r.s("patrol_touch").equals("1") ? "patrol_touch" : "skip_patrol_touch";
                int code = patrolAction(s, u, action, gid, r.i("route_index"), date, r.i("checkpoint_index"), r.i("id_tag"), r.s("uuid"), r.s("skip_reason"), r.s("late_reason"), r.s("patrol_by_name"), now());
                o.addProperty("status_code", code);
                o.add("routes", routes(s, gid, date, r.i("route_index")));
                o.addProperty("route_index_only", r.i("route_index"));
                return o;
            }
            long since = Long.parseLong("0" + r.s("last_nfc_tag_sync").replaceAll("[^0-9]", ""));
            JsonArray tags = new JsonArray(), routes = new JsonArray();
            for (int g : groupIds(s, num(u, "id"))) {
                if (r.p.containsKey("id_group") ? g != gid : g == r.i("except_id_group")) continue;
                for (JsonElement e : s.table("nfc_tags")) {
                    JsonObject t = e.getAsJsonObject();
                    if (num(t, "id_group") == g && (t.has("updated") ? t.get("updated").getAsLong() : 0) >= since) tags.add(t);
                }
                routes.addAll(routes(s, g, date, -1));
            }
            o.addProperty("sync_interval_ms", 60000);
            o.addProperty("nfc_patrol_tag_problems", s.db.getAsJsonObject("nfc_problems").toString());
            o.add("nfc_tags", tags);
            o.add("routes", routes);
            o.addProperty("route_index_only", -1);
            o.addProperty("last_nfc_tag_sync", System.currentTimeMillis() / 1000);
            return o;
        });

        s.on("beacon/sync-beacons.php", r -> {
            JsonObject o = CloudServer.status(1);
            o.add("beacons", beacons(s, r.user()));
            return o;
        });

        CloudServer.Handler sync = s.api.get("groups/get-my-groups-and-users-v6.php");
        s.on("groups/get-my-groups-and-users-v6.php", r -> { // the group sync also hands out the beacons of the user's groups
            Object o = sync.handle(r);
            if (o instanceof JsonObject && ((JsonObject) o).has("groups")) ((JsonObject) o).add("beacons", beacons(s, r.user()));
            return o;
        });

        s.on("beacon/get-router-ip.php", r -> {
            JsonObject u = r.user();
            JsonArray out = new JsonArray();
            for (String id : r.s("beaconids").split(",")) {
                JsonObject b = s.find("beacons", "beaconid", id.trim());
                if (b != null && str(b, "type").equals(r.s("type")) && groupIds(s, num(u, "id")).contains(num(b, "groupid"))) out.add(beacon(s, b));
            }
            if (r.s("type").equals("opengate-instant")) {
                JsonObject req = new JsonObject();
                req.addProperty("requestid", r.s("requestid"));
                req.addProperty("userid", num(u, "id"));
                req.addProperty("beaconids", r.s("beaconids"));
                s.table("gate_requests").add(req);
            }
            JsonObject o = CloudServer.status(1);
            o.add("array", out);
            return o;
        });

        s.page("gate/open.php", r -> {
            JsonObject b = s.find("beacons", "beaconid", r.s("beaconid"));
            JsonArray e = jsonArray("[" + Transit.dismiss(r.s("e")) + "]");
            JsonObject req = e == null || e.size() == 0 ? null : e.get(0).getAsJsonObject();
            if (b == null || req == null || !Transit.dismiss(str(req, "btoken")).equals(str(b, "btoken"))) return "DENIED";
            req.addProperty("beaconid", num(b, "beaconid"));
            req.addProperty("date", now());
            s.table("gate_openings").add(req);
            return "OPEN";
        });

        s.on("beacon/detected-beacon.php", r -> {
            JsonObject u = r.user();
            JsonObject b = null;
            for (JsonElement e : s.table("beacons")) {
                JsonObject x = e.getAsJsonObject();
                if (str(x, "uuid").equalsIgnoreCase(r.s("uuid")) && str(x, "major").equals(r.s("major")) && str(x, "minor").equals(r.s("minor"))) b = x;
            }
            JsonObject ad = b == null ? null : s.find("beacon_adverts", "beaconid", str(b, "beaconid"));
            if (ad == null || !str(b, "type").equals("store")) return CloudServer.status(-99);
            JsonObject req = new JsonObject();
            req.addProperty("id", "" + UUID.randomUUID());
            req.addProperty("id_advertisement", num(ad, "id_advertisement"));
            req.addProperty("userid", num(u, "id"));
            req.addProperty("action", "detected");
            req.addProperty("date", now());
            s.table("advert_history").add(req);
            JsonObject o = ad.deepCopy(), store = s.find("stores", "id", str(ad, "id_company"));
            o.addProperty("status_code", 1);
            o.addProperty("type", "store");
            o.addProperty("id_request", str(req, "id"));
            o.addProperty("store_name", str(store, "name"));
            o.addProperty("image_url", "http://127.0.0.1:" + s.port() + "/upload/" + str(ad, "image"));
            return o;
        });

        s.on("beacon/insert-advertisement-history.php", r -> {
            JsonObject u = r.user(), h = new JsonObject();
            if (s.find("advert_history", "id", r.s("adrequestid")) == null) return CloudServer.status(-1);
            h.addProperty("id", r.s("adrequestid"));
            h.addProperty("id_advertisement", r.i("advertisementid"));
            h.addProperty("userid", num(u, "id"));
            h.addProperty("action", r.s("action"));
            h.addProperty("date", now());
            s.table("advert_history").add(h);
            return CloudServer.status(1);
        });

        s.on("resident/smart-card.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            if (r.s("get").equals("1")) {
                JsonArray out = new JsonArray();
                for (JsonElement e : s.table("smartdoors")) {
                    JsonObject d = e.getAsJsonObject(), g = s.find("groups", "id", str(d, "id_group"));
                    if (!ids(d, "users").contains(uid) && !ids(g, "admins").contains(uid)) continue;
                    JsonObject x = d.deepCopy();
                    x.remove("users");
                    x.remove("online");
                    for (String k : new String[]{"door_mac", "ekey"}) x.addProperty(k, Transit.gather(str(d, k)));
                    x.addProperty("can_manage", ids(g, "admins").contains(uid) ? 1 : 0);
                    out.add(x);
                }
                JsonObject o = CloudServer.status(1);
                o.add("smartdoors", out);
                return o;
            }
            JsonObject d = s.find("smartdoors", "id_smartdoor", r.s("id_smart_lock")), log = new JsonObject();
            if (d == null || !ids(d, "users").contains(uid) && !ids(s.find("groups", "id", str(d, "id_group")), "admins").contains(uid)) return CloudServer.status(-1);
            log.addProperty("id_smart_lock", num(d, "id_smartdoor"));
            log.addProperty("userid", uid);
            log.addProperty("date", now());
            JsonObject o = CloudServer.status(1);
            if (r.s("get_qrcode").equals("1")) {
                if (num(d, "qrcode_get_online") != 1) return CloudServer.status(-1);
                Calendar c = Calendar.getInstance();
                c.add(Calendar.MINUTE, 30);
                String code = Long.toHexString(RANDOM.nextLong()).toUpperCase();
                log.addProperty("action", "qrcode");
                log.addProperty("qrcode_content", code);
                o.addProperty("show_barcode", 0);
                o.addProperty("resize_percentage", 1.0);
                o.addProperty("qrcode_x_formation", 0);
                o.addProperty("qrcode_content", str(d, "card_number") + code);
                o.addProperty("qrcode_error_correction", "M");
                o.addProperty("max_use_count", 1);
                o.addProperty("expire_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
                o.addProperty("description", "One entry at " + str(d, "door_name"));
            } else if (r.s("open_door").equals("1")) {
                if (num(d, "open_door_online") != 1) return CloudServer.status(-1);
                if (num(d, "online") != 1) return CloudServer.status(-2);
                log.addProperty("action", "open_door");
            } else if (r.s("screenshot_detected").equals("1")) {
                log.addProperty("action", "screenshot");
            } else return CloudServer.status(-1);
            s.table("smartlock_log").add(log);
            return o;
        });

        s.on("resident/smart-card-debug.php", r -> {
            JsonObject log = new JsonObject();
            log.addProperty("userid", num(r.user(), "id"));
            log.addProperty("log", r.s("log"));
            s.table("smartlock_debug").add(log);
            return CloudServer.status(1);
        });
    }

    static String max(String a, String b) { return a.compareTo(b) >= 0 ? a : b; }

    /** The v1 check-in tags of a group in their patrol order. */
    static java.util.List<JsonObject> v1Route(CloudServer s, int gid) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : s.table("nfc_tags")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "id_group") == gid && str(t, "type").equals("checkpoint") && num(t, "deleted") != 1) out.add(t);
        }
        return out;
    }

    static boolean touchedOn(CloudServer s, String uid, String day) {
        for (JsonElement e : s.table("nfc_touches")) if (str(e.getAsJsonObject(), "tagid").equals(uid) && str(e.getAsJsonObject(), "datetime").startsWith(day)) return true;
        return false;
    }

    static JsonArray beacons(CloudServer s, JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("beacons")) if (groupIds(s, num(u, "id")).contains(num(e.getAsJsonObject(), "groupid"))) out.add(beacon(s, e.getAsJsonObject()));
        return out;
    }

    /** A beacon as the app stores it: its gate URL is this server's gate page, encoded as F.sslDismiss reads it. */
    static JsonObject beacon(CloudServer s, JsonObject b) {
        JsonObject o = b.deepCopy();
        o.addProperty("url", Transit.gather("http://127.0.0.1:" + s.port() + "/gate/open.php?beaconid=" + num(b, "beaconid")));
        return o;
    }

    static JsonObject patrol(CloudServer s, int gid, int index, String date) {
        for (JsonElement e : s.table("nfc_patrols")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "id_group") == gid && num(p, "route_index") == index && str(p, "for_date").equals(date)) return p;
        }
        return null;
    }

    static int patrolAction(CloudServer s, JsonObject u, String action, int gid, int index, String date, int cpIndex, int idTag, String uuid, String skip, String late, String byName, String when) {
        JsonArray list = routeDefs(s, gid);
        if (index < 0 || index >= list.size()) return -1;
        JsonObject p = patrol(s, gid, index, date);
        if (action.equals("start_patrol")) {
            if (p != null) return -3;
            p = new JsonObject();
            p.addProperty("id_group", gid);
            p.addProperty("route_index", index);
            p.addProperty("for_date", date);
            p.addProperty("started_by", num(u, "id"));
            p.addProperty("started_by_name", byName.isEmpty() ? str(u, "name") : byName);
            p.add("touches", new JsonObject());
            s.table("nfc_patrols").add(p);
            return 1;
        }
        if (action.equals("end_patrol")) {
            if (p != null) p.addProperty("ended", when);
            return p == null ? -1 : 1;
        }
        JsonArray cps = list.get(index).getAsJsonObject().getAsJsonArray("checkpoints");
        if (p == null || cpIndex < 0 || cpIndex >= cps.size() || num(cps.get(cpIndex).getAsJsonObject(), "id_tag") != idTag && action.equals("patrol_touch")) return -1;
        JsonObject t = new JsonObject();
        t.addProperty("status", action.equals("patrol_touch") ? "Completed" : "Skipped");
        t.addProperty("date", when);
        t.addProperty("by", num(u, "id"));
        JsonObject problems = s.db.getAsJsonObject("nfc_problems");
        t.addProperty("extra", action.equals("patrol_touch") ? late : problems.has(skip) ? problems.get(skip).getAsString() : skip);
        p.getAsJsonObject("touches").add("" + cpIndex, t);
        JsonObject h = t.deepCopy();
        h.addProperty("uuid", uuid);
        s.table("nfc_patrol_touches").add(h);
        return 1;
    }

    static JsonArray routeDefs(CloudServer s, int gid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("nfc_routes")) if (num(e.getAsJsonObject(), "id_group") == gid) out.add(e);
        return out;
    }

    /** A group's patrol routes of a day (or only one route index) as the app stores them, with their patrols' state. */
    static JsonArray routes(CloudServer s, int gid, String date, int only) throws Exception {
        JsonArray out = new JsonArray(), defs = routeDefs(s, gid);
        SimpleDateFormat sql = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long nowSec = System.currentTimeMillis() / 1000;
        for (int i = 0; i < defs.size(); i++) {
            if (only >= 0 && i != only) continue;
            JsonObject d = defs.get(i).getAsJsonObject(), o = new JsonObject(), p = patrol(s, gid, i, date);
            long start = sql.parse(date + " " + str(d, "start")).getTime() / 1000, tol = num(d, "tolerance_minute") * 60L, end = start + num(d, "length_minute") * 60L;
            o.addProperty("id_nfc_patrol_route_local", gid + "-" + date + "-" + i);
            o.addProperty("for_date", date);
            o.addProperty("route_index", i);
            o.addProperty("id_group", gid);
            o.addProperty("id_route", num(d, "id_route"));
            o.addProperty("route_name", str(d, "route_name"));
            times(o, "start_", start);
            times(o, "start_", start - tol, "_with_tolerance");
            times(o, "end_", end);
            times(o, "end_", end + tol, "_with_tolerance");
            for (String k : new String[]{"tolerance_minute", "length_minute", "max_late_start_minute"}) o.addProperty(k, num(d, k));
            JsonArray cps = new JsonArray();
            JsonArray defCps = d.getAsJsonArray("checkpoints");
            int done = 0;
            for (int c = 0; c < defCps.size(); c++) {
                JsonObject dc = defCps.get(c).getAsJsonObject(), tag = s.find("nfc_tags", "id_tag", str(dc, "id_tag")), cp = new JsonObject();
                JsonObject t = p == null ? null : p.getAsJsonObject("touches").getAsJsonObject("" + c);
                long at = start + num(dc, "minute") * 60L;
                cp.addProperty("id_tag", num(dc, "id_tag"));
                cp.addProperty("tag_name", str(tag, "name"));
                cp.addProperty("uid", str(tag, "uid"));
                cp.addProperty("is_faulty", num(tag, "is_faulty"));
                cp.addProperty("faulty_date", str(tag, "faulty_date"));
                cp.addProperty("possible_faulty_date", str(tag, "possible_faulty_date"));
                cp.addProperty("epoch", at);
                cp.addProperty("time_hi", new SimpleDateFormat("HH:mm").format(at * 1000));
                cp.addProperty("time_formatted", new SimpleDateFormat("h:mm a").format(at * 1000));
                times(cp, "start_", at - tol, "_with_tolerance");
                times(cp, "end_", at + tol, "_with_tolerance");
                cp.addProperty("nfc_touch_date", t == null ? "0000-00-00 00:00:00" : str(t, "date"));
                cp.addProperty("nfc_touch_by_id_user", t == null ? 0 : num(t, "by"));
                cp.addProperty("nfc_touch_can_skip", 1);
                cp.addProperty("nfc_touch_can_late_patrol", 1);
                cp.addProperty("nfc_touch_status", t == null ? "" : str(t, "status"));
                cp.addProperty("nfc_touch_extra_status", t == null ? "" : str(t, "extra"));
                cp.addProperty("nfc_touch_lat", "");
                cp.addProperty("nfc_touch_lng", "");
                if (t != null) done++;
                cps.add(cp);
            }
            o.addProperty("checkpoints", cps.toString());
            o.addProperty("nfc_patrol_status", p == null ? (nowSec > end + tol ? "Not Attended" : "") : done == cps.size() ? "Completed" : nowSec > end + tol ? "Ended (Incomplete)" : "Started");
            o.addProperty("nfc_patrol_can_start_patrol", p == null && nowSec >= start - tol && nowSec <= start + num(d, "max_late_start_minute") * 60L ? 1 : 0);
            o.addProperty("nfc_patrol_started", p == null ? 0 : 1);
            o.addProperty("nfc_patrol_started_by_id_user", p == null ? 0 : num(p, "started_by"));
            o.addProperty("nfc_patrol_started_by_name", p == null ? "" : str(p, "started_by_name"));
            o.addProperty("nfc_patrol_skipped_by_name", "");
            out.add(o);
        }
        return out;
    }

    /** A problem with an NFC tag (a key of nfc_problems or the user's own words): kept in nfc_tag_problems, the tag marked possibly faulty. */
    static void report(CloudServer s, JsonObject u, int idTag, String problem, String now) {
        JsonObject rep = new JsonObject(), problems = s.db.getAsJsonObject("nfc_problems");
        rep.addProperty("id_tag", idTag);
        rep.addProperty("problem", problems.has(problem) ? problems.get(problem).getAsString() : problem);
        rep.addProperty("reported_by", num(u, "id"));
        rep.addProperty("date", now);
        s.table("nfc_tag_problems").add(rep);
        JsonObject reported = s.find("nfc_tags", "id_tag", "" + idTag);
        if (reported != null) { reported.addProperty("is_possible_faulty", 1); reported.addProperty("possible_faulty_date", now); }
    }

    static void times(JsonObject o, String prefix, long epoch, String... suffix) {
        String sf = suffix.length > 0 ? suffix[0] : "";
        o.addProperty(prefix + "epoch" + sf, epoch);
        o.addProperty(prefix + "time_hi" + sf, new SimpleDateFormat("HH:mm").format(epoch * 1000));
        o.addProperty(prefix + "time_formatted" + sf, new SimpleDateFormat("h:mm a").format(epoch * 1000));
    }
}
