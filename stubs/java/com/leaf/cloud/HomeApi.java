// Part of the cloud replacement server (see CloudServer): the paths of J1 home screen, map, calendar, browser, settings and profile.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.leaf.cloud.AccountApi.csv;
import static com.leaf.cloud.AccountApi.csvSet;
import static com.leaf.cloud.AccountApi.groupIds;
import static com.leaf.cloud.AccountApi.ids;
import static com.leaf.cloud.AccountApi.now;
import static com.leaf.cloud.AccountApi.num;
import static com.leaf.cloud.AccountApi.str;

class HomeApi {
    static final String EMAIL = "[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+";
    static final List<String> VISIBLE_TO = Arrays.asList("friend", "everyone", "none");
    static final List<String> NOTIFY_TYPES = Arrays.asList("access_card_use", "visitor_in_out", "facility_booking_reminder");

    static void register(CloudServer s) throws java.io.IOException {
        s.uploads.put("birthday.png", png(0xF4B400));

        s.on("user/save-location.php", r -> {
            JsonObject u = r.user();
            if (r.s("nudge").equals("1")) {
                for (String k : new String[]{"device_cell_signal", "device_cell_type", "device_battery_percentage", "device_gps_coordinate"})
                    if (!r.s(k).isEmpty()) u.addProperty(k, r.s(k));
                u.addProperty("last_nudge", now());
                return CloudServer.status(1);
            }
            double lat = dbl(r.s("lat")), lng = dbl(r.s("long"));
            if (lat == 0 && lng == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) return CloudServer.status(-1);
            u.addProperty("lastlocation", lat + "," + lng + "," + dbl(r.s("acc")));
            u.addProperty("last_location_date", System.currentTimeMillis());
            return CloudServer.status(1);
        });

        s.on("calendarevent/get-calendar-event-and-chat.php", r -> {
            Set<Integer> gids = groupIds(s, num(r.user(), "id"));
            JsonObject lastEvent = json(r.s("lasteventid")), lastChat = json(r.s("lastchatid"));
            if (lastEvent == null || lastChat == null) return CloudServer.status(-1);
            JsonArray events = new JsonArray(), deleted = new JsonArray(), chats = new JsonArray();
            Set<Integer> seen = new LinkedHashSet<>();
            for (JsonElement e : s.table("calendar_events")) {
                JsonObject ev = e.getAsJsonObject();
                int id = num(ev, "id"), gid = num(ev, "id_group");
                if (!gids.contains(gid)) continue;
                if (num(ev, "deleted") == 1) { if (id <= num(lastEvent, "" + gid)) deleted.add(id); continue; }
                seen.add(id);
                if (id <= num(lastEvent, "" + gid)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("calendareventid", id);
                x.addProperty("togroupid", gid);
                for (String k : new String[]{"title", "content", "images_filename", "date", "start_date", "end_date", "start_time", "end_time"}) x.addProperty(k, str(ev, k));
                x.addProperty("chat_enabled", num(ev, "chat_enabled"));
                x.addProperty("notification_enabled", num(ev, "notification_enabled"));
                events.add(x);
            }
            for (JsonElement e : s.table("calendar_chats")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject ev = s.find("calendar_events", "id", str(c, "id_event"));
                if (ev == null || !seen.contains(num(ev, "id")) || num(c, "id") <= num(lastChat, str(ev, "id_group"))) continue;
                JsonObject x = new JsonObject();
                x.addProperty("calendarevent_chatid", num(c, "id"));
                x.addProperty("fromuserid", num(c, "userid"));
                x.addProperty("calendareventid", num(c, "id_event"));
                for (String k : new String[]{"message", "date", "type"}) x.addProperty(k, str(c, k));
                chats.add(x);
            }
            JsonObject o = CloudServer.status(1);
            o.add("events", events);
            o.add("deleted", deleted);
            o.add("chats", chats);
            return o;
        });

        s.on("user/save-personal-info.php", r -> {
            JsonObject u = r.user();
            boolean phoneLogin = str(u, "loginvia").equals("phone");
            if (r.s("name").trim().isEmpty() || r.s("legalname").trim().isEmpty() || !phoneLogin && r.s("phone").trim().isEmpty()
                    || !VISIBLE_TO.contains(r.s("email_visible_to")) || !VISIBLE_TO.contains(r.s("phonenumber_visible_to"))
                    || s.find("countries", "id_country", r.s("id_country")) == null) return CloudServer.status(-1);
            if (!r.s("dob").equals("0000-00-00") && !validDate(r.s("dob"))) return CloudServer.status(-2);
            if (!phoneLogin) u.addProperty("phonenumber", r.s("phone").replaceAll("[^0-9]", ""));
            u.addProperty("home_phonenumber", r.s("homephone"));
            for (String k : new String[]{"name", "legalname", "dob", "ic", "occupation", "website_url", "about_me", "email_visible_to",
                    "phonenumber_visible_to", "address1", "address2", "postcode"}) u.addProperty(k, r.s(k).trim());
            for (String k : new String[]{"id_city", "id_state", "id_country"}) u.addProperty(k, r.i(k));
            return CloudServer.status(1);
        });

        s.on("user/change-email.php", r -> {
            JsonObject u = r.user();
            String email = r.s("newemail").trim();
            if (!email.matches(EMAIL)) return CloudServer.status(-2);
            JsonObject other = s.find("users", "email", email);
            if (other != null) return CloudServer.status(other == u ? -2 : -3);
            return requestChange(s, u, email);
        });

        s.on("user/change-phone.php", r -> {
            JsonObject u = r.user(), c = s.find("countries", "dialing_code", r.s("dialing_code"));
            String local = r.s("newphone").replaceAll("[^0-9]", "").replaceAll("^0+", "");
            if (c == null || num(c, "otp_ready") != 1 || local.length() < num(c, "minimum_phonenumber_length")) return CloudServer.status(-2);
            String phone = r.s("dialing_code").replaceAll("[^0-9]", "") + local;
            JsonObject other = s.find("users", "phonenumber", phone);
            if (other != null) return CloudServer.status(other == u ? -2 : -3);
            u.addProperty("phonenumber", phone);
            return CloudServer.status(1);
        });

        s.page("confirm-change.php", r -> {
            JsonObject ch = s.find("change_requests", "token", r.s("token"));
            if (ch == null || num(ch, "done") == 1) return html("Link not valid", "This link is not valid or was used already.");
            String email = str(ch, "email");
            if (s.find("users", "email", email) != null) return html("Not changed", esc(email) + " is in use by another account.");
            s.find("users", "id", str(ch, "userid")).addProperty("email", email);
            ch.addProperty("done", 1);
            return html("Changed", "Your email address is now " + esc(email) + ".");
        });

        s.on("user/change-password.php", r -> {
            JsonObject u = r.user();
            String old = Transit.dismiss(r.s("oldpwd")), pwd = Transit.dismiss(r.s("newpwd"));
            if (str(u, "password").isEmpty() || !str(u, "password").equals(old)) return CloudServer.status(-2);
            if (pwd.length() < 6 || !pwd.equals(Transit.dismiss(r.s("newpwd2")))) return CloudServer.error(-1, "The new passwords must match and have at least 6 characters.");
            u.addProperty("password", pwd);
            return CloudServer.status(1);
        });

        s.page("forgot-password.php", r -> {
            JsonObject u = r.s("email").isEmpty() ? null : s.find("users", "email", r.s("email").trim());
            if (r.s("email").isEmpty()) return html("Forgot password", "<form method='post'>Email <input name='email'> <input type='submit' value='Send'></form>");
            if (u != null) {
                JsonObject reset = new JsonObject();
                reset.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                reset.addProperty("userid", num(u, "id"));
                s.table("password_resets").add(reset);
                System.out.println("Email to " + str(u, "email") + ": http://127.0.0.1:" + s.port() + "/reset-password.php?token=" + str(reset, "token"));
            }
            return html("Forgot password", "If the address belongs to an account, a link to set a new password is on its way.");
        });

        s.page("reset-password.php", r -> {
            JsonObject reset = s.find("password_resets", "token", r.s("token"));
            if (reset == null) return html("Link not valid", "This link is not valid or was used already.");
            if (r.s("pwd").length() < 6) return html("New password", "<form method='post'>New password (6 characters or more) <input type='password' name='pwd'> <input type='submit' value='Save'></form>");
            s.find("users", "id", str(reset, "userid")).addProperty("password", r.s("pwd"));
            s.table("password_resets").remove(reset);
            return html("New password", "Your password is changed.");
        });

        s.on("user/change-profile-photo.php", r -> {
            JsonObject u = r.user();
            String mode = r.s("photomode");
            byte[] file = r.files.get("file");
            if (!mode.matches("profilephoto|facephoto")) return CloudServer.status(-1);
            if (file == null || file.length == 0) return CloudServer.status(-3);
            if (ImageIO.read(new ByteArrayInputStream(file)) == null) return CloudServer.status(-2);
            JsonObject o = CloudServer.status(1);
            o.addProperty("string", savePhoto(s, u, mode, file));
            return o;
        });

        s.on("user/rotate-profile-photo.php", r -> {
            JsonObject u = r.user();
            String mode = r.s("photomode"), dir = r.s("direction");
            if (!mode.matches("profilephoto|facephoto") || !dir.matches("left|right")) return CloudServer.status(-1);
            byte[] old = s.uploads.get(photoPath(u, mode, ""));
            if (old == null) return CloudServer.status(-3);
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(old));
            BufferedImage out = new BufferedImage(in.getHeight(), in.getWidth(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < in.getWidth(); x++)
                for (int y = 0; y < in.getHeight(); y++)
                    if (dir.equals("right")) out.setRGB(in.getHeight() - 1 - y, x, in.getRGB(x, y));
                    else out.setRGB(y, in.getWidth() - 1 - x, in.getRGB(x, y));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", b);
            String md5 = savePhoto(s, u, mode, b.toByteArray());
            JsonObject o = CloudServer.status(1);
            o.addProperty("url", "http://127.0.0.1:" + s.port() + "/upload/" + photoPath(u, mode, ""));
            o.addProperty("md5", md5);
            return o;
        });

        s.on("user/remove-profile-photo.php", r -> {
            JsonObject u = r.user();
            String mode = r.s("photomode");
            if (!mode.matches("profilephoto|facephoto")) return CloudServer.status(-1);
            removePhoto(s, u, mode);
            u.addProperty(mode.equals("facephoto") ? "face_md5" : "md5", "0");
            return CloudServer.status(1);
        });

        s.on("user/notification-settings.php", r -> {
            JsonObject u = r.user();
            String type = r.s("type");
            if (type.equals("news")) {
                if (!u.has("stop_id_group")) u.add("stop_id_group", new JsonArray());
                if (r.s("save").equals("1")) {
                    JsonArray stop = groupList(s, u, r.s("stop_id_group"));
                    if (stop == null) return CloudServer.status(-1);
                    u.add("stop_id_group", stop);
                }
                JsonObject o = CloudServer.status(1);
                o.add("stop_id_group", u.get("stop_id_group"));
                return o;
            }
            if (!NOTIFY_TYPES.contains(type)) return CloudServer.status(-1);
            if (r.s("save").equals("1")) {
                if (!r.s("value").matches("[01]")) return CloudServer.status(-1);
                u.addProperty("notification_" + type, r.i("value"));
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("value", u.has("notification_" + type) ? num(u, "notification_" + type) : 1);
            return o;
        });

        s.on("user/save-settings.php", r -> {
            JsonObject u = r.user();
            if (!r.s("field").matches("auto_add_contact|auto_accept_contact") || !r.s("value").matches("[01]")) return CloudServer.status(-1);
            u.addProperty(r.s("field"), r.s("value"));
            return CloudServer.status(1);
        });

        s.on("user/get-group-privacy.php", r -> {
            int uid = num(r.user(), "id");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("groups")) if (ids(e.getAsJsonObject(), "private").contains(uid)) out.add(num(e.getAsJsonObject(), "id"));
            JsonObject o = CloudServer.status(1);
            o.add("private", out);
            return o;
        });

        s.on("user/save-group-privacy.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            JsonArray priv = groupList(s, u, r.s("private"));
            if (priv == null) return CloudServer.status(-1);
            for (int gid : groupIds(s, uid)) {
                JsonObject g = s.find("groups", "id", "" + gid);
                if (!g.has("private")) g.add("private", new JsonArray());
                g.getAsJsonArray("private").remove(new com.google.gson.JsonPrimitive(uid));
                if (priv.contains(new com.google.gson.JsonPrimitive(gid))) g.getAsJsonArray("private").add(uid);
            }
            return CloudServer.status(1);
        });

        s.on("user/set-blocked.php", r -> {
            JsonObject u = r.user();
            int other = r.i("theuserid");
            if (other == num(u, "id") || s.find("users", "id", "" + other) == null || !r.s("blocked").matches("[01]")) return CloudServer.status(-1);
            Set<String> blocked = csvSet(str(u, "blocked"));
            if (r.s("blocked").equals("1")) blocked.add("" + other); else blocked.remove("" + other);
            u.addProperty("blocked", String.join(",", blocked));
            return CloudServer.status(1);
        });

        s.on("user/verify-code.php", r -> {
            JsonObject u = r.user();
            if (r.s("code").trim().isEmpty()) return CloudServer.status(-1);
            JsonObject v = AccountApi.useVerificationCode(s, u, r.s("code"));
            if (num(v, "code") == 0) return CloudServer.error(-1, str(v, "msg"));
            JsonObject o = CloudServer.status(1);
            o.add("code", v.get("code"));
            o.add("msg", v.get("msg"));
            return o;
        });

        s.on("groups/refresh-group-requests.php", r -> {
            int uid = num(r.user(), "id");
            JsonArray groups = new JsonArray(), users = new JsonArray();
            Set<Integer> asking = new LinkedHashSet<>();
            for (JsonElement e : s.table("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (!ids(g, "admins").contains(uid)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("groupid", num(g, "id"));
                x.addProperty("requestedtojoin", csv(ids(g, "requests")));
                groups.add(x);
                asking.addAll(ids(g, "requests"));
            }
            for (int a : asking) {
                JsonObject p = s.find("users", "id", "" + a);
                if (p != null) users.add(AccountApi.publicUser(p));
            }
            JsonObject o = CloudServer.status(1);
            o.add("groups", groups);
            o.add("users", users);
            return o;
        });

        s.on("groups/respond-join-request.php", r -> {
            int uid = num(r.user(), "id"), other = r.i("theuserid");
            JsonObject g = s.find("groups", "id", "" + r.i("groupid"));
            if (g == null || !ids(g, "admins").contains(uid) || !r.s("action").matches("[01]")) return CloudServer.status(-1);
            if (!ids(g, "requests").contains(other)) return CloudServer.error(-1, "This request was answered already.");
            g.getAsJsonArray("requests").remove(new com.google.gson.JsonPrimitive(other));
            if (r.s("action").equals("1") && !ids(g, "members").contains(other)) g.getAsJsonArray("members").add(other);
            return CloudServer.status(1);
        });

        s.on("groups/nearby-taman.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            String[] at = str(u, "lastlocation").split(",");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (!str(g, "type").equals("taman") || ids(g, "members").contains(uid) || ids(g, "requests").contains(uid)) continue;
                if (at.length >= 2 && g.has("lat") && km(dbl(at[0]), dbl(at[1]), g.get("lat").getAsDouble(), g.get("lng").getAsDouble()) > 30) continue;
                JsonObject x = new JsonObject();
                x.addProperty("groupid", num(g, "id"));
                x.addProperty("groupname", str(g, "name"));
                out.add(x);
            }
            if (out.size() == 0) return CloudServer.status(-2);
            JsonObject o = CloudServer.status(1);
            o.add("groups", out);
            return o;
        });

        s.on("groups/request-community-v2.php", r -> {
            JsonObject u = r.user();
            String action = r.s("action");
            String[] need = action.equals("community") ? new String[]{"community_name", "community_type", "address", "email"}
                    : action.equals("store") ? new String[]{"store_name", "store_type", "address", "email"}
                    : action.equals("jointaman") ? new String[]{"groupid", "address1", "id_country"} : null;
            if (need == null) return CloudServer.status(-1);
            for (String k : new String[]{"legalname", "phonenumber"}) if (r.s(k).trim().isEmpty()) return CloudServer.status(-1);
            for (String k : need) if (r.s(k).trim().isEmpty()) return CloudServer.status(-1);
            if (!action.equals("jointaman") && !r.s("email").trim().matches(EMAIL)) return CloudServer.error(-1, "Not a valid email address.");
            if (action.equals("jointaman")) {
                JsonObject g = s.find("groups", "id", r.s("groupid"));
                if (g == null || !str(g, "type").equals("taman")) return CloudServer.status(-1);
                if (ids(g, "members").contains(num(u, "id"))) return CloudServer.error(-1, "You are a member of " + str(g, "name") + " already.");
                if (!g.has("requests")) g.add("requests", new JsonArray());
                if (!ids(g, "requests").contains(num(u, "id"))) g.getAsJsonArray("requests").add(num(u, "id"));
            }
            JsonObject req = new JsonObject();
            req.addProperty("id", s.nextId("community_requests"));
            req.addProperty("userid", num(u, "id"));
            for (String k : r.p.keySet()) if (!k.matches("sessionid|userid|apiversion|appdevice|appversion|applang|reqfrom|androidapilevel|appdatetime")) req.addProperty(k, r.s(k));
            req.addProperty("date", now());
            s.table("community_requests").add(req);
            return CloudServer.status(1);
        });

        s.on("groups/volunteer-nearby.php", r -> {
            JsonObject u = r.user();
            if (!r.s("volunteer").matches("[01]")) return CloudServer.status(-1);
            u.addProperty("rcv_nearby_event", r.i("volunteer"));
            return CloudServer.status(r.i("volunteer") == 1 ? 1 : 2);
        });

        s.on("recordfc.php", r -> {
            JsonObject u = r.user(), rep = new JsonObject();
            rep.addProperty("id", s.nextId("problem_reports"));
            rep.addProperty("userid", num(u, "id"));
            rep.addProperty("feedback", r.s("feedback"));
            rep.addProperty("log", r.s("log"));
            rep.addProperty("appversion", r.s("appversion"));
            rep.addProperty("date", now());
            s.table("problem_reports").add(rep);
            return CloudServer.status(1);
        });

        s.page("app-login.php", r -> {
            String to = r.s("redirect"), site = "http://127.0.0.1:" + s.port() + "/";
            if (pageUser(s, r) == null || !to.startsWith(site)) return html("Please log in", "Please log in from the app.");
            String next = esc(to + (to.contains("?") ? "&" : "?") + "userid=" + r.i("userid") + "&sessionid=" + r.s("sessionid"));
            return "<!DOCTYPE html><html><head><meta http-equiv='refresh' content='0;url=" + next + "'><title>Loading</title></head><body><a href='" + next + "'>Continue</a></body></html>";
        });

        s.page("autostart-guide.php", r -> html("Keep the app running", "On your " + esc(r.s("device"))
                + " open Settings, then Apps, choose this app and turn on Autostart. Under Battery saver choose No restrictions, so that alerts and calls reach you."));

        s.page("terms.php", r -> html("Terms of Service & Privacy Policy",
                "The estate's residents' app keeps your name, contact details and the data you send to run its services for your community. "
                        + "It shares them only with the members and the management of your groups, as your privacy settings allow."));

        s.page("integration.php", r -> {
            JsonObject u = pageUser(s, r);
            if (u == null) return html("Third-party integration", "Please log in from the app.");
            StringBuilder b = new StringBuilder("<ul>");
            for (String[] k : new String[][]{{"fbuserid", "Facebook"}, {"googleuserid", "Google"}})
                b.append("<li>").append(k[1]).append(": ").append(str(u, k[0]).isEmpty() ? "not linked" : "linked").append("</li>");
            return html("Third-party integration", "Accounts linked to " + esc(str(u, "name")) + b + "</ul>");
        });

        s.page("management.php", r -> {
            JsonObject u = pageUser(s, r);
            if (u == null || !r.s("action").equals("house")) return html("Add new resident", "Please log in from the app.");
            int uid = num(u, "id");
            String note = "";
            if (!r.s("id_house").isEmpty()) {
                JsonObject h = s.find("houses", "id", r.s("id_house")), p = s.find("users", "email", r.s("email").trim());
                JsonObject g = h == null ? null : s.find("groups", "id", str(h, "id_group"));
                if (g == null || !(ids(g, "admins").contains(uid) || num(h, "owner") == uid)) note = "Choose one of your units.";
                else if (p == null) note = "No member has the email address " + esc(r.s("email")) + ".";
                else {
                    if (!ids(h, "residents").contains(num(p, "id"))) h.getAsJsonArray("residents").add(num(p, "id"));
                    if (!ids(g, "members").contains(num(p, "id"))) g.getAsJsonArray("members").add(num(p, "id"));
                    note = esc(str(p, "name")) + " is now a resident of " + esc(str(h, "unit")) + ".";
                }
            }
            StringBuilder b = new StringBuilder("<p>" + note + "</p><form method='post'><select name='id_house'>");
            for (JsonElement e : s.table("houses")) {
                JsonObject h = e.getAsJsonObject(), g = s.find("groups", "id", str(h, "id_group"));
                if (g != null && (ids(g, "admins").contains(uid) || num(h, "owner") == uid))
                    b.append("<option value='").append(num(h, "id")).append("'>").append(esc(str(h, "unit"))).append("</option>");
            }
            return html("Add new resident", b + "</select> Email of the member <input name='email'> <input type='submit' value='Add'></form>");
        });
    }

    /** Keeps a pending change of the user's email and "sends" its confirmation link (printed, as a mail gateway stand-in). */
    static JsonObject requestChange(CloudServer s, JsonObject u, String email) {
        JsonObject ch = new JsonObject();
        ch.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        ch.addProperty("userid", num(u, "id"));
        ch.addProperty("email", email);
        ch.addProperty("date", now());
        s.table("change_requests").add(ch);
        System.out.println("Email to " + email + ": confirm at http://127.0.0.1:" + s.port() + "/confirm-change.php?token=" + str(ch, "token"));
        return CloudServer.status(1);
    }

    static String photoPath(JsonObject u, String mode, String folder) {
        boolean face = mode.equals("facephoto");
        return "profilephotos/" + folder + (face ? "fp" : "") + num(u, "id") + "_" + str(u, face ? "face_md5" : "md5") + ".jpg";
    }

    static void removePhoto(CloudServer s, JsonObject u, String mode) {
        s.uploads.remove(photoPath(u, mode, ""));
        s.uploads.remove(photoPath(u, mode, "thumbnail/"));
    }

    /** Stores a new profile or face photo under its md5 name (the profile photo with its thumbnail) and returns the md5. */
    static String savePhoto(CloudServer s, JsonObject u, String mode, byte[] file) throws Exception {
        removePhoto(s, u, mode);
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(file)));
        u.addProperty(mode.equals("facephoto") ? "face_md5" : "md5", md5);
        s.uploads.put(photoPath(u, mode, ""), file);
        if (mode.equals("profilephoto")) s.uploads.put(photoPath(u, mode, "thumbnail/"), file);
        return md5;
    }

    /** The ids of a csv list when each is a group of the user, else null. */
    static JsonArray groupList(CloudServer s, JsonObject u, String list) {
        Set<Integer> mine = groupIds(s, num(u, "id"));
        JsonArray out = new JsonArray();
        for (String v : csvSet(list)) {
            if (!v.matches("[0-9]+") || !mine.contains(Integer.parseInt(v))) return null;
            out.add(Integer.parseInt(v));
        }
        return out;
    }

    /** The user of a web page opened from the app (its sessionid and userid), or null. */
    static JsonObject pageUser(CloudServer s, CloudServer.Req r) {
        try { return r.user(); } catch (CloudServer.NotLoggedIn e) { return null; }
    }

    static boolean validDate(String d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try { return d.matches("\\d{4}-\\d{2}-\\d{2}") && !f.parse(d).after(new Date()); } catch (java.text.ParseException e) { return false; }
    }

    static JsonObject json(String text) {
        try { return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return null; }
    }

    static double dbl(String v) { try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return 0; } }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dl = Math.toRadians(lat2 - lat1), dg = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dg / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** A one-colour PNG image. */
    static byte[] png(int rgb) throws java.io.IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
