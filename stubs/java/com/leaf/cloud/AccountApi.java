// Part of the cloud replacement server (see CloudServer): the start and account paths.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

class AccountApi {
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(CloudServer s) {
        s.on("user/user-login.php", r -> {
            String login = r.s("email").trim();
            JsonObject u = s.find("users", "email", login);
            if (u == null && login.matches("\\+?[0-9]+")) u = s.find("users", "phonenumber", login.replace("+", ""));
            if (u == null || str(u, "password").isEmpty() || !str(u, "password").equals(r.s("pwd"))) {
                JsonObject o = CloudServer.status(0);
                if (u == null && login.matches("\\+?[0-9]+")) o.addProperty("ask_to_try_phonenumber", 1);
                return o;
            }
            return loginAnswer(s, device(u, r));
        });

        s.on("user/fb-login-v2.php", r -> linkedLogin(s, r, "fbuserid"));
        s.on("user/google-login.php", r -> linkedLogin(s, r, "googleuserid"));

        s.on("user/register-user.php", r -> {
            String via = r.s("loginvia"), email = r.s("email").trim(), phone = r.s("phone").replaceAll("[^0-9]", "");
            boolean linked = via.equals("fb") || via.equals("google");
            if (via.equals("phone")) {
                JsonObject otp = s.find("otps", "id", "" + r.i("id_otp_verified"));
                if (otp == null || num(otp, "verified") != 1 || !str(otp, "phonenumber").equals(r.s("phonenumber_otp_verified")))
                    return CloudServer.error(-1, "The phone number is not verified.");
                if (r.s("pwd").length() < 6) return CloudServer.error(-1, "Please fill in the required fields.");
                phone = str(otp, "phonenumber");
                if (s.find("users", "phonenumber", phone) != null) return CloudServer.status(0);
            } else if (linked) {
                if (r.s("custom_userid").isEmpty() || r.s("custom_token").isEmpty()) return CloudServer.error(-1, "Sign-in failed.");
                if (s.find("users", via + "userid", r.s("custom_userid")) != null) return CloudServer.status(0);
            } else if (!via.equals("email") || email.isEmpty() || r.s("pwd").length() < 6) {
                return CloudServer.error(-1, "Please fill in the required fields.");
            }
            if (!email.isEmpty() && s.find("users", "email", email) != null) return CloudServer.status(0);
            if (!via.equals("phone") && !phone.isEmpty() && !r.s("override_phonenumber_check").equals("1")) {
                JsonObject other = s.find("users", "phonenumber", phone);
                if (other != null) {
                    JsonObject o = CloudServer.status(-3);
                    o.addProperty("email", str(other, "email"));
                    return o;
                }
            }
            JsonObject u = new JsonObject();
            u.addProperty("id", s.nextId("users"));
            u.addProperty("name", r.s("name"));
            u.addProperty("legalname", r.s("legalname"));
            u.addProperty("email", email);
            u.addProperty("phonenumber", phone);
            u.addProperty("password", linked ? "" : r.s("pwd"));
            u.addProperty("gender", r.s("gender"));
            u.addProperty("id_country", r.i("id_country"));
            u.addProperty("loginvia", via);
            if (linked) u.addProperty(via + "userid", r.s("custom_userid"));
            if (!r.s("referrer_email").isEmpty()) u.addProperty("referrer_email", r.s("referrer_email"));
            u.addProperty("date_registered", now());
            s.table("users").add(device(u, r));
            for (JsonElement e : s.table("groups")) { // every new user joins the community group of the user's country
                JsonObject g = e.getAsJsonObject();
                if (str(g, "type").equals("country") && num(g, "id_country") == r.i("id_country")) g.getAsJsonArray("members").add(num(u, "id"));
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("userid", num(u, "id"));
            if (!r.s("pcode").trim().isEmpty()) o.add("vcode_response", useVerificationCode(s, u, r.s("pcode")));
            return o;
        });

        s.on("user/otp.php", r -> {
            JsonObject c = s.find("countries", "dialing_code", r.s("dialing_code"));
            String local = r.s("phonenumber").replaceAll("^0+", "");
            if (c == null || num(c, "otp_ready") != 1 || !local.matches("[0-9]+") || local.length() < num(c, "minimum_phonenumber_length"))
                return CloudServer.status(-2);
            String phone = r.s("dialing_code").replaceAll("[^0-9]", "") + local;
            if (r.s("action").equals("generate")) {
                JsonObject otp = new JsonObject();
                otp.addProperty("id", s.nextId("otps"));
                otp.addProperty("phonenumber", phone);
                otp.addProperty("prefix", "" + (char) ('A' + RANDOM.nextInt(26)) + (char) ('A' + RANDOM.nextInt(26)) + "-");
                otp.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
                otp.addProperty("purpose", r.s("purpose"));
                otp.addProperty("unique_device_id", r.s("unique_device_id"));
                otp.addProperty("resend", r.i("resend"));
                otp.addProperty("date", now());
                otp.addProperty("verified", 0);
                s.table("otps").add(otp);
                // The prefix and code are only printed to standard output here, and no SMS is
                // sent, whereas the real service delivers the code to the phone so that the user
                // can type the prefix and code back for the verify action.
                System.out.println("SMS to +" + phone + ": " + str(otp, "prefix") + str(otp, "code"));
                JsonObject o = CloudServer.status(1);
                o.addProperty("otp_prefix", str(otp, "prefix"));
                o.addProperty("otp_digit", str(otp, "code").length());
                o.addProperty("show_resend_after_secs", 30);
                o.addProperty("input_type", "number");
                return o;
            }
            if (!r.s("action").equals("verify")) return CloudServer.status(-1);
            JsonObject found = null;
            for (JsonElement e : s.table("otps")) {
                JsonObject otp = e.getAsJsonObject();
                if (str(otp, "phonenumber").equals(phone) && str(otp, "purpose").equals(r.s("purpose")) && num(otp, "verified") == 0) found = otp;
            }
            if (found == null || !(str(found, "prefix") + str(found, "code")).equals(r.s("otp"))) return CloudServer.status(-1);
            found.addProperty("verified", 1);
            JsonObject o = CloudServer.status(1);
            o.addProperty("final_phonenumber", phone);
            o.addProperty("id_otp", num(found, "id"));
            return o;
        });

        s.on("address/get.php", r -> {
            if (!r.s("get").equals("country")) return CloudServer.status(-1);
            JsonObject app = s.db.getAsJsonObject("app"), o = CloudServer.status(1);
            o.add("country", s.table("countries"));
            o.addProperty("appspecific_show_facebook_login", num(app, "show_facebook_login"));
            o.addProperty("appspecific_show_google_login", num(app, "show_google_login"));
            o.addProperty("register_show_verification_code", num(app, "register_show_verification_code"));
            o.addProperty("register_show_nickname", num(app, "register_show_nickname"));
            return o;
        });

        s.on("address/sync-country.php", r -> {
            if (s.find("countries", "id_country", "" + r.i("id_country")) == null) return CloudServer.status(-1);
            JsonArray states = new JsonArray(), cities = new JsonArray();
            Set<String> stateIds = new LinkedHashSet<>();
            for (JsonElement e : s.table("states")) {
                if (num(e.getAsJsonObject(), "id_country") == r.i("id_country")) { states.add(e); stateIds.add(str(e.getAsJsonObject(), "id_state")); }
            }
            for (JsonElement e : s.table("cities")) if (stateIds.contains(str(e.getAsJsonObject(), "id_state"))) cities.add(e);
            String md5 = CloudServer.md5(r.i("id_country") + states.toString() + cities);
            JsonObject o = CloudServer.status(1);
            o.addProperty("hasnew", !md5.equals(r.s("md5")));
            if (!md5.equals(r.s("md5"))) {
                o.add("state", states);
                o.add("city", cities);
                o.addProperty("md5", md5);
            }
            return o;
        });

        s.on("user/refresh-settings.php", r -> {
            JsonObject u = r.user();
            JsonArray touches = jsonArray(r.s("offline_touches").isEmpty() ? "[]" : r.s("offline_touches"));
            if (touches == null) return CloudServer.status(-1);
            for (JsonElement e : touches) {
                JsonObject t = object(e);
                t.addProperty("userid", num(u, "id"));
                s.table("nfc_touches").add(t);
            }
            JsonObject o = settingsOf(s, u);
            o.addProperty("status_code", 1);
            long since = Long.parseLong("0" + r.s("last_nfc_tag_sync").replaceAll("[^0-9]", "")), now = System.currentTimeMillis() / 1000;
            JsonArray tags = new JsonArray();
            Set<Integer> gids = groupIds(s, num(u, "id"));
            for (JsonElement e : s.table("nfc_tags")) {
                JsonObject t = e.getAsJsonObject();
                if (gids.contains(num(t, "id_group")) && (t.has("updated") ? t.get("updated").getAsLong() : 0) >= since) tags.add(t);
            }
            o.add("nfc_tags", tags);
            o.addProperty("last_nfc_tag_sync", now);
            return o;
        });

        s.on("user/check-pushid.php", r -> {
            JsonObject u = r.user();
            if (u == null) return CloudServer.status(-4);
            if (r.s("pushid").isEmpty()) return CloudServer.status(-2);
            if (!str(u, "pushid").isEmpty() && !str(u, "pushid").equals(r.s("pushid"))) return CloudServer.status(-3);
            u.addProperty("pushid", r.s("pushid"));
            u.addProperty("phonemodel", r.s("phonemodel"));
            return CloudServer.status(1);
        });

        s.on("user/set-pushid.php", r -> {
            JsonObject u = r.user();
            if (r.s("pushid").isEmpty()) return CloudServer.status(-1);
            device(u, r);
            return CloudServer.status(1);
        });

        s.on("user/has-new-version.php", r -> {
            JsonObject u = r.user(), app = s.db.getAsJsonObject("app");
            u.addProperty("appversion", r.s("appversion"));
            JsonObject o = CloudServer.status(1);
            o.addProperty("has_new", compareVersions(str(app, "latest_version"), r.s("appversion")) > 0);
            o.addProperty("force_update", compareVersions(str(app, "min_version"), r.s("appversion")) > 0);
            o.addProperty("latest_version", str(app, "latest_version"));
            return o;
        });

        s.on("groups/get-my-groups-and-users-v6.php", r -> sync(s, r));

        s.on("user/get-main-page-v2.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            if (r.p.containsKey("current_id_group")) u.addProperty("current_id_group", r.i("current_id_group"));
            JsonObject o = CloudServer.status(1);
            for (JsonElement e : s.table("houses")) {
                JsonObject h = e.getAsJsonObject();
                if ((num(h, "owner") == uid || ids(h, "residents").contains(uid)) && h.has("lat")) {
                    JsonObject home = new JsonObject();
                    home.add("lat", h.get("lat"));
                    home.add("lng", h.get("lng"));
                    o.add("myhome", home);
                    break;
                }
            }
            Set<Integer> known = knownUsers(s, uid);
            Set<String> friends = csvSet(str(u, "friends"));
            JsonArray people = new JsonArray(), stores = new JsonArray(), events = new JsonArray();
            for (JsonElement e : s.table("users")) {
                JsonObject p = e.getAsJsonObject();
                String[] at = str(p, "lastlocation").split(",");
                if (num(p, "id") == uid || !known.contains(num(p, "id")) || at.length < 2) continue;
                JsonObject x = new JsonObject();
                x.addProperty("lat", at[0]);
                x.addProperty("lng", at[1]);
                x.addProperty("visible", friends.contains("" + num(p, "id")) ? "1" : "0");
                x.addProperty("userid", num(p, "id"));
                x.addProperty("nickname", str(p, "name"));
                people.add(x);
            }
            for (JsonElement e : s.table("stores")) {
                JsonObject st = e.getAsJsonObject();
                if (!st.has("lat") || !st.has("lng")) continue;
                JsonObject x = new JsonObject();
                x.addProperty("id", num(st, "id"));
                x.add("lat", st.get("lat"));
                x.add("lng", st.get("lng"));
                x.addProperty("advertisekm", st.has("advertisekm") ? st.get("advertisekm").getAsDouble() : 0);
                x.addProperty("mapicon", str(st, "mapicon"));
                x.addProperty("name", str(st, "name"));
                x.addProperty("desc", str(st, "desc"));
                stores.add(x);
            }
            for (JsonElement e : s.table("emergency_events")) {
                JsonObject ev = e.getAsJsonObject();
                if (num(ev, "ended") == 1 || !(known.contains(num(ev, "userid")) || friends.contains(str(ev, "userid")))) continue;
                events.add(EmergencyApi.eventJson(s, ev));
            }
            o.add("people", people);
            o.add("stores", stores);
            o.add("event", events);
            o.add("search", new JsonObject());
            return o;
        });

        s.on("user/update-main-blocks.php", r -> {
            JsonObject u = r.user(), g = s.find("groups", "id", "" + r.i("groupid"));
            if (g == null || !ids(g, "members").contains(num(u, "id"))) return CloudServer.status(-1);
            JsonArray pics = new JsonArray();
            if (g.has("wallpics")) {
                for (JsonElement e : g.getAsJsonArray("wallpics")) {
                    if (s.uploads.containsKey(e.getAsString())) pics.add("http://127.0.0.1:" + s.port() + "/upload/" + e.getAsString());
                }
            }
            JsonObject o = CloudServer.status(1);
            o.add("wallpics", pics);
            return o;
        });

        s.on("user/refresh-all.php", r -> {
            r.user();
            String[][] parts = {{"refreshchat", "chat/get-chat-v3.php"}, {"refreshsmartlock", "resident/smart-card.php"},
                    {"refreshemergencychat", "emergency/get-emergency-chat-v2.php"}, {"refreshsetting", "user/refresh-settings.php"},
                    {"refreshannouncement", "announcement/get-announcement-and-chat-v2.php"},
                    {"refreshcalendar", "calendarevent/get-calendar-event-and-chat.php"}};
            JsonObject o = CloudServer.status(1);
            for (String[] part : parts) {
                if (r.p.containsKey("param_" + part[0])) o.addProperty(part[0] + "_response", s.call(part[1], new CloudServer.Req(r, r.s("param_" + part[0]))));
            }
            return o;
        });

        s.on("user/pending-report.php", r -> {
            JsonObject u = r.user();
            JsonArray reports = jsonArray(r.s("json"));
            if (reports == null) return CloudServer.status(-1);
            for (JsonElement e : reports) {
                JsonObject rep = object(e);
                rep.addProperty("reported_by", num(u, "id"));
                rep.addProperty("received", now());
                s.table("reports").add(rep);
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("saved", reports.size());
            return o;
        });
    }

    /** Facebook or Google sign-in: the user linked to that account id logs in; an unknown one gets status 0 (register). */
    static JsonObject linkedLogin(CloudServer s, CloudServer.Req r, String field) {
        if (r.s(field).isEmpty() || r.s("accesstoken").isEmpty()) return CloudServer.status(-1);
        JsonObject u = s.find("users", field, r.s(field));
        return u == null ? CloudServer.status(0) : loginAnswer(s, device(u, r));
    }

    /** Stores the device fields a login or push registration sends. */
    static JsonObject device(JsonObject u, CloudServer.Req r) {
        for (String k : new String[]{"pushid", "devicetype", "phonemodel"}) if (!r.s(k).isEmpty()) u.addProperty(k, r.s(k));
        return u;
    }

    /** Starts a session for the user and answers with the user's settings, as the app saves them after a login. */
    static JsonObject loginAnswer(CloudServer s, JsonObject u) {
        String session = UUID.randomUUID().toString().replace("-", "");
        int uid = u.get("id").getAsInt();
        s.sessions.put(session, uid);
        JsonObject o = settingsOf(s, u);
        o.addProperty("status_code", 1);
        o.addProperty("sessionid", session);
        JsonArray users = new JsonArray();
        Set<Integer> known = knownUsers(s, uid);
        for (JsonElement e : s.table("users")) if (known.contains(num(e.getAsJsonObject(), "id"))) users.add(publicUser(e.getAsJsonObject()));
        o.addProperty("usersdb", users.toString());
        return o;
    }

    /** The user's settings (mysettings fields): the estate's defaults, the user's own fields, the groups the user manages and the role permissions there. */
    static JsonObject settingsOf(CloudServer s, JsonObject u) {
        JsonObject o = new JsonObject();
        if (s.db.has("settings")) for (java.util.Map.Entry<String, JsonElement> e : s.db.getAsJsonObject("settings").entrySet()) o.add(e.getKey(), e.getValue());
        for (java.util.Map.Entry<String, JsonElement> e : u.entrySet()) {
            if (!e.getKey().equals("password") && !e.getKey().equals("id") && !e.getKey().equals("pushid")) o.add(e.getKey(), e.getValue());
        }
        o.addProperty("userid", num(u, "id"));
        if (!o.has("email")) o.addProperty("email", "");
        if (!o.has("md5")) o.addProperty("md5", "0");
        StringBuilder managed = new StringBuilder();
        for (JsonElement e : s.table("groups")) {
            if (ids(e.getAsJsonObject(), "admins").contains(num(u, "id"))) managed.append(managed.length() > 0 ? "," : "").append(num(e.getAsJsonObject(), "id"));
        }
        o.addProperty("managedgroups", managed.toString());
        JsonArray main = new JsonArray(); // role_permissions, as Settings reads them: {permission: {"main": [group ids as strings]}}
        for (String g : csvSet(managed.toString())) main.add(g);
        JsonObject perms = new JsonObject();
        for (String p : new String[]{"can_manage_nfc_tag", "can_write_news", "can_write_notice"}) perms.add(p, obj("main", main));
        o.addProperty("role_permissions", perms.toString());
        o.addProperty("sipcred", CallApi.sipcred(s, num(u, "id")));
        return o;
    }

    /** What other users may see of a user. */
    static JsonObject publicUser(JsonObject u) {
        JsonObject p = new JsonObject();
        p.addProperty("userid", u.get("id").getAsInt());
        p.addProperty("name", u.get("name").getAsString());
        p.addProperty("md5", u.has("md5") ? u.get("md5").getAsString() : "0");
        return p;
    }

    /** groups/get-my-groups-and-users-v6.php: the user's groups with their flags and members, and the users of those groups. */
    static JsonObject sync(CloudServer s, CloudServer.Req r) {
        JsonObject u = r.user();
        int uid = num(u, "id");
        for (String k : new String[]{"allow_contact_access", "allow_location_access", "allow_log_report"}) u.addProperty(k, r.i(k));
        u.addProperty("last_app_sync_sent", r.s("last_app_sync"));
        JsonArray groups = new JsonArray();
        JsonObject groupusers = new JsonObject();
        Set<Integer> taman = new LinkedHashSet<>();
        StringBuilder managed = new StringBuilder();
        for (JsonElement e : s.table("groups")) {
            JsonObject g = e.getAsJsonObject();
            int gid = num(g, "id");
            if (!ids(g, "members").contains(uid)) continue;
            boolean admin = ids(g, "admins").contains(uid);
            if (admin) managed.append(managed.length() > 0 ? "," : "").append(gid);
            JsonObject o = new JsonObject();
            o.addProperty("gid", gid);
            o.addProperty("gname", str(g, "name"));
            o.addProperty("gdesc", str(g, "desc"));
            o.addProperty("owneruid", num(g, "owner"));
            o.addProperty("date", str(g, "date"));
            o.addProperty("issystemcreated", g.has("issystemcreated") ? num(g, "issystemcreated") : 1);
            o.addProperty("gmd5", g.has("md5") ? str(g, "md5") : "0");
            o.addProperty("iscp", num(g, "iscp"));
            o.addProperty("requestedtojoin", admin ? csv(ids(g, "requests")) : "");
            o.addProperty("gtype", str(g, "type"));
            o.addProperty("privateuids", csv(ids(g, "private")));
            o.addProperty("guardhouseuids", csv(ids(g, "guardhouse")));
            o.addProperty("managementofficeuids", csv(ids(g, "managementoffice")));
            if (g.has("flags")) for (java.util.Map.Entry<String, JsonElement> f : g.getAsJsonObject("flags").entrySet()) o.add(f.getKey(), f.getValue());
            groups.add(o);
            JsonArray members = new JsonArray();
            for (int m : ids(g, "members")) {
                JsonObject gu = new JsonObject();
                gu.addProperty("id_user", "" + m);
                StringBuilder units = new StringBuilder();
                for (JsonElement h : s.table("houses")) {
                    JsonObject house = h.getAsJsonObject();
                    if (num(house, "id_group") == gid && (num(house, "owner") == m || ids(house, "residents").contains(m)))
                        units.append(units.length() > 0 ? ", " : "").append(str(house, "unit"));
                }
                gu.addProperty("extra_info", units.toString());
                gu.addProperty("chat_without_friend", ids(g, "guardhouse").contains(m) || ids(g, "managementoffice").contains(m) ? 1 : num(g.getAsJsonObject("flags"), "memberlist_chat_without_friend"));
                members.add(gu);
                if (str(g, "type").equals("taman")) taman.add(m);
            }
            groupusers.add("" + gid, members);
        }
        JsonObject users = new JsonObject();
        Set<Integer> known = knownUsers(s, uid);
        Set<String> friendsOfMine = csvSet(str(u, "friends"));
        for (JsonElement e : s.table("users")) {
            JsonObject p = e.getAsJsonObject();
            int pid = num(p, "id");
            if (!known.contains(pid)) continue;
            boolean friend = pid == uid || friendsOfMine.contains("" + pid) && csvSet(str(p, "friends")).contains("" + uid);
            JsonObject x = new JsonObject();
            x.addProperty("e", visible(p, "email_visible_to", friend, pid == uid) ? str(p, "email") : "");
            x.addProperty("n", str(p, "name"));
            x.addProperty("p5", p.has("md5") ? str(p, "md5") : "0");
            x.addProperty("f5", p.has("face_md5") ? str(p, "face_md5") : "0");
            x.addProperty("ph", visible(p, "phonenumber_visible_to", friend, pid == uid) ? str(p, "phonenumber") : "");
            users.add("" + pid, x);
        }
        JsonArray hasTaman = new JsonArray();
        for (int t : taman) hasTaman.add(t);
        String userMd5 = CloudServer.md5(users.toString()), groupUserMd5 = CloudServer.md5(groupusers.toString());
        JsonObject o = CloudServer.status(1);
        o.add("self", settingsOf(s, u));
        o.add("groups", groups);
        o.addProperty("deleted_conversations", str(u, "deleted_conversations"));
        o.addProperty("mymanagedgroups", managed.toString());
        o.addProperty("hasnewusers", !userMd5.equals(r.s("user_db_md5")));
        o.add("users", userMd5.equals(r.s("user_db_md5")) ? new JsonObject() : users);
        o.addProperty("hasnewgroupusers", !groupUserMd5.equals(r.s("group_user_db_md5")));
        o.add("groupusers", groupusers);
        o.addProperty("user_db_md5", userMd5);
        o.addProperty("group_user_db_md5", groupUserMd5);
        o.addProperty("last_app_sync", System.currentTimeMillis() / 1000);
        o.add("has_taman", hasTaman);
        return o;
    }

    /** A verification code (pcode) names a house: the user joins the house's group as its resident. Answers {code, msg}. */
    static JsonObject useVerificationCode(CloudServer s, JsonObject u, String code) {
        JsonObject house = s.find("houses", "vcode", code.trim()), o = new JsonObject();
        JsonObject g = house == null ? null : s.find("groups", "id", str(house, "id_group"));
        if (g == null) {
            o.addProperty("code", 0);
            o.addProperty("msg", "Invalid verification code");
            return o;
        }
        int uid = num(u, "id");
        if (!ids(house, "residents").contains(uid)) house.getAsJsonArray("residents").add(uid);
        if (!ids(g, "members").contains(uid)) g.getAsJsonArray("members").add(uid);
        o.addProperty("code", 1);
        o.addProperty("msg", str(g, "name"));
        return o;
    }

    static boolean visible(JsonObject u, String field, boolean friend, boolean self) {
        String to = u.has(field) ? str(u, field) : "none";
        return self || to.equals("everyone") || to.equals("friend") && friend;
    }

    /** The ids of the groups the user is a member of. */
    static Set<Integer> groupIds(CloudServer s, int uid) {
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonElement e : s.table("groups")) if (ids(e.getAsJsonObject(), "members").contains(uid)) out.add(num(e.getAsJsonObject(), "id"));
        return out;
    }

    /** The user and everyone who shares a group with the user. */
    static Set<Integer> knownUsers(CloudServer s, int uid) {
        Set<Integer> out = new LinkedHashSet<>();
        out.add(uid);
        for (JsonElement e : s.table("groups")) {
            Set<Integer> members = ids(e.getAsJsonObject(), "members");
            if (members.contains(uid)) out.addAll(members);
        }
        return out;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static int parse(String v) { try { return Integer.parseInt(v.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { return 0; } }

    static String str(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
    static int num(JsonObject o, String k) {
        try { return o.get(k).getAsInt(); } catch (RuntimeException e) { return 0; }
    }

    /** A JSON object of the given keys and values (values that are not JSON, numbers or booleans go as strings). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    static Set<Integer> ids(JsonObject o, String k) {
        Set<Integer> out = new LinkedHashSet<>();
        if (o != null && o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsInt());
        return out;
    }

    static Set<String> csvSet(String csv) {
        Set<String> out = new LinkedHashSet<>();
        for (String v : csv.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    static String csv(Set<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int i : ids) b.append(b.length() > 0 ? "," : "").append(i);
        return b.toString();
    }

    /** A JSON array of objects, or of strings holding objects; null when the text is not that. */
    static JsonArray jsonArray(String text) {
        try {
            JsonArray a = JsonParser.parseString(text).getAsJsonArray();
            for (JsonElement e : a) object(e);
            return a;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject object(JsonElement e) { return e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject(); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
}
