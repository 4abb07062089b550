// Part of the cloud replacement server (see CloudServer): the paths of J4 visitors, appointments, access cards and doors.
// Guest lists and appointments also feed the mixed booking list (FacilityApi calls "booking-items/<type>"); the door
// router stand-in is "door-router/open.php", the address beacon/temp.php hands out.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import static com.leaf.cloud.AccountApi.*;
import static com.leaf.cloud.CloudServer.error;
import static com.leaf.cloud.CloudServer.status;

class VisitorApi {
    static final String SQL = "yyyy-MM-dd HH:mm:ss";
    static final String[] MEMBER_FIELDS = {"name", "email", "phonenumber", "carplate", "car_park_bay_number", "ic"};

    static void register(CloudServer s) {
        s.on("iwantto/guestlist.php", r -> guestlist(s, r));
        s.on("booking-items/guestlist", r -> rows(s, r, false));
        s.on("booking-items/appointment", r -> rows(s, r, true));

        s.on("iwantto/make-appointment.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject to = s.find("users", "id", r.s(r.p.containsKey("check") ? "check" : "appoint"));
            if (to == null || num(to, "id") == uid) return status(-1);
            List<JsonObject> houses = houses(s, num(to, "id"), "visit_friend_enabled");
            if (houses.isEmpty()) return status(-2);
            if (r.p.containsKey("check")) {
                JsonObject o = status(1), last = null;
                JsonArray hs = new JsonArray();
                for (JsonObject h : houses) hs.add(obj("houseid", num(h, "id"), "housename", houseName(s, h)));
                for (JsonObject a : rows(s, "appointments", a -> num(a, "fromuserid") == uid)) last = a;
                JsonObject me = s.find("users", "id", "" + uid);
                o.add("houses", hs);
                o.addProperty("prefill_name", last != null ? str(last, "name") : str(me, "legalname"));
                o.addProperty("prefill_phonenumber", last != null ? str(last, "phonenumber") : str(me, "phonenumber"));
                o.addProperty("prefill_email", last != null ? str(last, "email") : str(me, "email"));
                o.addProperty("prefill_carplate", str(last, "carplate"));
                return o;
            }
            JsonObject h = houses.stream().filter(x -> num(x, "id") == r.i("houseid")).findFirst().orElse(null);
            Date when = parse(r.s("date") + " " + r.s("time"), "yyyy-M-d H-m");
            if (h == null || when == null || r.s("name").trim().isEmpty()) return error(-1, "Please fill in the required fields.");
            JsonObject vs = visitorSettings(s, num(h, "id_group"));
            if (when.getTime() + num(vs, "appointment_tolerance_min") * 60000L < System.currentTimeMillis()) return error(-1, "The visit time has passed.");
            JsonObject a = obj("id", s.nextId("appointments"), "fromuserid", uid, "touserid", num(to, "id"), "id_house", num(h, "id"),
                    "visitdate", sql(when), "tolerance", num(vs, "appointment_tolerance_default"), "agreed", 0, "usedtime", "", "date", now());
            for (String k : new String[]{"msg", "name", "phonenumber", "email", "carplate"}) a.addProperty(k, r.s(k).trim());
            s.table("appointments").add(a);
            pendingCount(s, num(to, "id"));
            JsonObject o = status(1);
            o.addProperty("appointmentid", num(a, "id"));
            return o;
        });

        s.on("iwantto/appointment-request.php", r -> {
            int uid = num(r.user(), "id");
            if (r.s("action").equals("get")) {
                JsonArray list = new JsonArray();
                for (JsonObject a : rows(s, "appointments", a -> r.i("appointmentid") > 0 ? num(a, "id") == r.i("appointmentid")
                        && (num(a, "fromuserid") == uid || num(a, "touserid") == uid) : num(a, "touserid") == uid && num(a, "agreed") == 0 && !isOver(a))) {
                    JsonObject x = a.deepCopy();
                    x.addProperty("appointmentid", num(a, "id"));
                    x.addProperty("group_name", groupName(s, s.find("houses", "id", str(a, "id_house"))));
                    list.add(x);
                }
                if (r.i("appointmentid") > 0 && list.size() == 0) return status(-1);
                JsonObject o = status(1);
                o.add("appointment", list);
                return o;
            }
            JsonObject a = s.find("appointments", "id", r.s("appointmentid"));
            if (a == null || num(a, "touserid") != uid) return status(-1);
            if (isOver(a) || !str(a, "usedtime").isEmpty()) return error(-1, "This appointment is over.");
            if (r.s("action").equals("reject")) a.addProperty("agreed", -1);
            else if (r.s("action").equals("approve")) {
                JsonObject vs = visitorSettings(s, num(s.find("houses", "id", str(a, "id_house")), "id_group"));
                int tol = r.i("tolerance");
                if (tol < num(vs, "appointment_tolerance_min") || tol > num(vs, "appointment_tolerance_max")) return error(-1, "The tolerance is out of range.");
                if (r.s("timechanged").equals("1")) {
                    Date when = parse(r.s("newdate") + " " + r.s("newtime"), "yyyy-M-d H-m");
                    if (when == null || when.getTime() + tol * 60000L < System.currentTimeMillis()) return error(-1, "The visit time has passed.");
                    a.addProperty("visitdate", sql(when));
                }
                a.addProperty("tolerance", tol);
                a.addProperty("agreed", 1);
            } else return status(-1);
            pendingCount(s, uid);
            return status(1);
        });

        s.on("resident/in-out-records.php", r -> {
            int uid = num(r.user(), "id");
            Map<String, String> f = new TreeMap<>();
            for (String kv : r.s("filter_by").split(";;;")) if (kv.contains("=")) f.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            Date from = parse(r.s("filter_start_date"), SQL), until = parse(r.s("filter_end_date"), SQL);
            List<JsonObject> records = new ArrayList<>();
            JsonObject groups = new JsonObject();
            for (JsonObject v : rows(s, "visitor_records", v -> true)) {
                JsonObject h = s.find("houses", "id", str(v, "id_house")), g = s.find("groups", "id", str(v, "id_group"));
                if (!livesIn(h, uid) && !staff(g, uid)) continue;
                groups.add(str(g, "id"), obj("filter_by", "id_group=" + str(g, "id"), "title", str(g, "name")));
                if (f.containsKey("type") && !f.get("type").equals("visitor") || f.containsKey("card_number")) continue;
                records.add(visitorRecord(s, v, h, g, uid));
            }
            for (JsonObject c : rows(s, "card_records", c -> true)) {
                JsonObject card = s.find("access_cards", "id", str(c, "id_access_card")), g = s.find("groups", "id", str(card, "id_group"));
                if (num(card, "holder") != uid && !staff(g, uid)) continue;
                groups.add(str(g, "id"), obj("filter_by", "id_group=" + str(g, "id"), "title", str(g, "name")));
                if (f.containsKey("type") && !f.get("type").equals("access_card") || f.containsKey("card_number") && !f.get("card_number").equals(str(card, "card_number"))) continue;
                JsonObject x = obj("row_type", "card", "id_group", num(card, "id_group"), "num1", str(card, "card_number"), "num2", str(card, "identifier"),
                        "card_name", str(card, "identifiername"), "group_name", str(g, "name"), "guardhouse_name", name(s, num(card, "guardid")),
                        "lane_name", str(c, "lane_name"), "entry_date", str(c, "entry_date"), "status", num(c, "status"), "direction", str(c, "direction"),
                        "blocked_date", str(c, "blocked_date"), "blocked_by_id_user", num(c, "blocked_by_id_user"));
                records.add(x);
            }
            records.removeIf(x -> f.containsKey("id_group") && !f.get("id_group").equals(str(x, "id_group"))
                    || from != null && str(x, "entry_date").compareTo(sql(from)) < 0 || until != null && str(x, "entry_date").compareTo(sql(until)) > 0
                    || r.i("lasttimestamp") > 0 && secs(str(x, "entry_date")) >= r.i("lasttimestamp"));
            records.sort((x, y) -> str(y, "entry_date").compareTo(str(x, "entry_date")));
            int per = r.i("itemsperpage") > 0 ? r.i("itemsperpage") : 50;
            JsonArray page = new JsonArray();
            for (JsonObject x : records.subList(0, Math.min(per, records.size()))) page.add(x);
            JsonObject o = status(1);
            o.add("records", page);
            o.addProperty("lasttimestamp", page.size() > 0 ? secs(str(page.get(page.size() - 1).getAsJsonObject(), "entry_date")) : r.i("lasttimestamp"));
            o.addProperty("hasmore", records.size() > per);
            JsonObject types = obj("visitor", obj("filter_by", "type=visitor", "title", "Visitors"), "access_card", obj("filter_by", "type=access_card", "title", "Access cards"));
            o.add("available_filters", obj("id_group", obj("field", "id_group", "title", "Group", "filters", groups),
                    "type", obj("field", "type", "title", "Type", "filters", types)));
            o.addProperty("enable_date_filter", 1);
            o.addProperty("date_filter_max_days", 31);
            return o;
        });

        s.on("resident/my-access-card.php", r -> {
            int uid = num(r.user(), "id");
            String action = r.s("action");
            if (action.isEmpty()) {
                JsonArray cards = new JsonArray();
                List<JsonObject> mine = rows(s, "access_cards", c -> num(c, "holder") == uid);
                mine.sort((x, y) -> num(x, "id_group") - num(y, "id_group"));
                for (JsonObject c : mine) {
                    if (str(c, "status").equals("locked") && !str(c, "lockuntil").isEmpty() && str(c, "lockuntil").compareTo(now()) < 0) {
                        c.addProperty("status", "active");
                        c.addProperty("lockuntil", "");
                    }
                    JsonObject x = c.deepCopy();
                    x.addProperty("id_access_card", num(c, "id"));
                    x.addProperty("groupid", num(c, "id_group"));
                    x.addProperty("groupname", str(s.find("groups", "id", str(c, "id_group")), "name"));
                    x.addProperty("guardname", name(s, num(c, "guardid")));
                    cards.add(x);
                }
                JsonObject o = status(1);
                o.add("cards", cards);
                return o;
            }
            if (action.equals("update_vehicle")) {
                JsonObject c = s.find("access_cards", "id", r.s("id_access_card"));
                if (c == null || num(c, "holder") != uid || num(c, "can_edit_vehicle") != 1) return status(-1);
                if (r.s("vehicle_number").trim().isEmpty()) return error(-1, "Please fill in the vehicle number.");
                c.addProperty("vehicle_number", r.s("vehicle_number").trim().toUpperCase());
                c.addProperty("vehicle_model", r.s("vehicle_model").trim());
                return status(1);
            }
            if (!action.equals("update")) return status(-1);
            JsonObject c = rows(s, "access_cards", x -> num(x, "holder") == uid && num(x, "guardid") == r.i("guardid")
                    && num(x, "id_smart_lock") == r.i("id_smart_lock") && str(x, "type").equals(r.s("type")) && str(x, "identifier").equals(r.s("identifier")))
                    .stream().findFirst().orElse(null);
            if (c == null) return status(-1);
            if (num(c, "locked_by_management") == 1) return error(-1, "This card is blocked by the management office.");
            if (num(c, "online") != 1) return error(-1, "The card system is offline.");
            String until = "";
            if (r.s("lock").equals("1") && !r.s("lockuntil").equals("indefinite")) {
                Date d = parse(r.s("lockuntil"), "yyyy-M-d H:m:ss");
                if (d == null) return status(-1);
                if (d.before(new Date())) return error(-1, "The date has passed.");
                until = sql(d);
            }
            c.addProperty("status", r.s("lock").equals("1") ? "locked" : "active");
            c.addProperty("lockuntil", until);
            c.addProperty("last_update", now());
            c.addProperty("locked_by", uid);
            return status(1);
        });

        s.on("iwantto/barcode.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            if (r.s("screenshot_detected").equals("1")) {
                s.table("screenshot_reports").add(obj("userid", uid, "screen", "id_card", "date", now()));
                return status(1);
            }
            if (r.s("action").equals("get")) {
                List<JsonObject> mine = houses(s, uid, "id_card_enabled");
                JsonObject vs = visitorSettings(s, mine.isEmpty() ? r.i("current_id_group") : num(mine.get(0), "id_group"));
                int valid = num(vs, "id_card_valid_secs") > 0 ? num(vs, "id_card_valid_secs") : 180;
                String code = String.format("%012d", Math.abs(RANDOM.nextLong()) % 1000000000000L);
                s.table("id_codes").remove(s.find("id_codes", "userid", "" + uid));
                s.table("id_codes").add(obj("code", code, "userid", uid, "expires", System.currentTimeMillis() / 1000 + valid));
                StringBuilder units = new StringBuilder();
                for (JsonObject h : mine) units.append(units.length() > 0 ? "\n" : "").append(houseName(s, h));
                JsonObject o = obj("status_code", 1, "valid_secs", valid, "barcode", Transit.gather(code), "type", "barcode_and_qrcode",
                        "extra_text", units.toString(), "qrcode_error_correction", "M");
                return o;
            }
            if (!r.s("action").equals("check")) return status(-1);
            String code = r.s("string").trim();
            JsonObject id = s.find("id_codes", "code", code);
            if (id != null) {
                if (num(id, "expires") < System.currentTimeMillis() / 1000) return error(-1, "This ID card code has expired.");
                JsonObject who = s.find("users", "id", str(id, "userid"));
                for (JsonObject m : rows(s, "guestlist_members", m -> num(m, "userid") == num(who, "id") && num(m, "arrived") == 0)) {
                    JsonObject g = s.find("guestlists", "id", str(m, "glid"));
                    if (g != null && staff(s.find("groups", "id", str(g, "id_group")), uid) && inWindow(s, g)) return reached(s, g, m, uid);
                }
                for (JsonObject a : rows(s, "appointments", a -> num(a, "fromuserid") == num(who, "id") && num(a, "agreed") == 1 && str(a, "usedtime").isEmpty())) {
                    JsonObject h = s.find("houses", "id", str(a, "id_house"));
                    if (staff(s.find("groups", "id", str(h, "id_group")), uid) && inWindow(s, a)) return reached(s, a, null, uid);
                }
                JsonObject o = publicUser(who);
                o.addProperty("status_code", 1);
                o.addProperty("type", "user");
                return o;
            }
            JsonObject m = s.find("guestlist_members", "md5", code);
            if (m != null) {
                JsonObject g = s.find("guestlists", "id", str(m, "glid"));
                if (!staff(s.find("groups", "id", str(g, "id_group")), uid)) return error(-1, "Only the guard house can verify a visitor pass.");
                if (num(m, "arrived") == 1) return error(-1, "This visitor has already arrived.");
                if (!inWindow(s, g)) return error(-1, "This visitor pass is not valid now.");
                return reached(s, g, m, uid);
            }
            JsonObject coupon = StoreApi.scannedCoupon(s, uid, code);
            if (coupon != null) coupon.addProperty("status_code", 1);
            return coupon != null ? coupon : error(-1, "This code is not recognised.");
        });

        s.on("beacon/temp.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject door = rows(s, "door_routers", d -> groupIds(s, uid).contains(num(d, "id_group"))).stream().findFirst().orElse(null);
            if (door == null) return status(-1);
            JsonObject key = rows(s, "door_keys", k -> num(k, "userid") == uid && num(k, "id_door") == num(door, "id")).stream().findFirst().orElse(null);
            if (key == null) s.table("door_keys").add(key = obj("key", CloudServer.md5(uid + ":" + RANDOM.nextLong()), "userid", uid, "id_door", num(door, "id")));
            JsonObject g = s.find("groups", "id", str(door, "id_group")), o = status(1);
            o.addProperty("ipport", "http://127.0.0.1:" + s.port() + "/api/door-router/open.php?door=" + num(door, "id") + "&key=" + str(key, "key"));
            o.addProperty("xmpp", csv(ids(g, "guardhouse")));
            o.addProperty("xmpp_payload", obj("type", "open_door", "id_door", num(door, "id"), "userid", uid).toString());
            return o;
        });

        s.on("door-router/open.php", r -> {
            JsonObject key = s.find("door_keys", "key", r.s("key"));
            if (key == null || num(key, "id_door") != r.i("door") || r.s("requestid").isEmpty()) return "0";
            if (s.find("door_openings", "requestid", r.s("requestid")) == null)
                s.table("door_openings").add(obj("id_door", r.i("door"), "userid", num(key, "userid"), "requestid", r.s("requestid"), "entrydate", r.s("entrydate")));
            return "1";
        });

        s.page("invitation.php", r -> {
            JsonObject m = r.s("c").isEmpty() ? null : s.find("guestlist_members", "md5", r.s("c"));
            JsonObject g = m == null ? null : s.find("guestlists", "id", str(m, "glid"));
            if (g == null) return "<html><body><h3>This invitation is not found or was cancelled.</h3></body></html>";
            return "<html><body><h3>" + esc(str(m, "name")) + ", you are invited" + (str(g, "eventname").isEmpty() ? "" : " to " + esc(str(g, "eventname")))
                    + "</h3><p>" + esc(houseName(s, s.find("houses", "id", str(g, "id_house")))) + "</p><p>" + str(g, "visitdate") + " (valid "
                    + window(s, g)[0] + " to " + window(s, g)[1] + ")</p><p>Pass code: <b>" + str(m, "md5") + "</b></p>"
                    + (num(m, "arrived") == 1 ? "<p>Arrived</p>" : "") + "</body></html>";
        });
    }

    static Object guestlist(CloudServer s, CloudServer.Req r) {
        int uid = num(r.user(), "id");
        JsonObject pending = jsonObject(r.s("pending_sentinvite"));
        if (pending != null) for (Map.Entry<String, JsonElement> e : pending.entrySet()) {
            JsonObject m = s.find("guestlist_members", "id", e.getKey()), g = m == null ? null : s.find("guestlists", "id", str(m, "glid"));
            String type = str(object(e.getValue()), "type");
            if (g != null && num(g, "owner") == uid && type.matches("sms|email|chat|other")) m.addProperty("invited_" + type, 1);
        }
        if (r.p.containsKey("invited")) {
            JsonObject g = s.find("guestlists", "id", r.s("invited"));
            if (g == null || num(g, "owner") != uid && rows(s, "guestlist_members", m -> num(m, "glid") == num(g, "id") && num(m, "userid") == uid).isEmpty())
                return status(-1);
            String[] w = window(s, g);
            return obj("status_code", 1, "visitdate", str(g, "visitdate"), "start_date", w[0], "expire_date", w[1], "fromuserid", num(g, "owner"),
                    "eventname", str(g, "eventname"), "groupname", groupName(s, s.find("houses", "id", str(g, "id_house"))), "isover", isOver(g) ? 1 : 0);
        }
        if (r.p.containsKey("getall")) {
            JsonArray a = rows(s, r, false);
            if (r.s("includeappointments").equals("1")) a.addAll(rows(s, r, true));
            List<JsonObject> sorted = new ArrayList<>();
            for (JsonElement e : a) sorted.add(e.getAsJsonObject());
            sorted.sort((x, y) -> str(x, "visitdate").compareTo(str(y, "visitdate")));
            JsonArray out = new JsonArray();
            sorted.forEach(out::add);
            return obj("status_code", 1, "array", out);
        }
        if (r.p.containsKey("add_favorite_guest") || r.p.containsKey("remove_favorite_guest") || r.p.containsKey("get_favorite_guest")) {
            String name = r.s("name").trim(), phone = r.s("phonenumber").replace(" ", "");
            if (!r.p.containsKey("get_favorite_guest")) {
                if (name.isEmpty()) return error(-1, "Please fill in the guest's name.");
                for (JsonObject f : rows(s, "favorite_guests", f -> num(f, "userid") == uid && (str(f, "name").equals(name) || !phone.isEmpty() && str(f, "phonenumber").equals(phone))))
                    s.table("favorite_guests").remove(f);
                if (r.p.containsKey("add_favorite_guest")) s.table("favorite_guests").add(obj("userid", uid, "name", name, "phonenumber", phone,
                        "ic", r.s("ic").trim(), "email", r.s("email").trim(), "carplate", r.s("carplate").trim()));
            }
            return obj("status_code", 1, "favoriteguests", favorites(s, uid));
        }
        if (r.p.containsKey("delete")) {
            JsonObject g = s.find("guestlists", "id", r.s("delete"));
            if (g == null || num(g, "owner") != uid) return status(-1);
            if (!deletable(s, g)) return error(-1, "This guest list can no longer be cancelled.");
            for (JsonObject m : members(s, g)) s.table("guestlist_members").remove(m);
            s.table("guestlists").remove(g);
            return status(1);
        }
        if (r.p.containsKey("save")) return save(s, r, uid);
        if (!r.p.containsKey("glid")) return status(1);
        JsonObject g = r.i("glid") > 0 ? s.find("guestlists", "id", r.s("glid")) : null;
        if (r.i("glid") > 0 && (g == null || num(g, "owner") != uid)) return status(-1);
        boolean delivery = g != null ? num(g, "is_delivery") == 1 : r.s("mode").equals("delivery");
        JsonArray houses = new JsonArray();
        for (JsonObject h : houses(s, uid, delivery ? "guestlist_delivery_enabled" : "guestlist_enabled")) {
            JsonObject x = visitorSettings(s, num(h, "id_group")).deepCopy();
            x.addProperty("houseid", num(h, "id"));
            x.addProperty("housename", houseName(s, h));
            x.addProperty("house_address", houseName(s, h));
            x.addProperty("groupid", num(h, "id_group"));
            houses.add(x);
        }
        JsonObject o = obj("status_code", 1, "houses", houses, "is_single_guest", g != null ? num(g, "is_single_guest") : r.i("is_single_guest"),
                "is_delivery", delivery ? 1 : 0, "hide_confirm_checkbox", 0, "isover", g != null && isOver(g) ? 1 : 0,
                "isdeletable", g != null && deletable(s, g) ? 1 : 0, "facility_bookingid", num(g, "facilitybookingid"),
                "appointment_tolerance_default", num(visitorSettings(s, g != null ? num(g, "id_group") : houses.size() > 0 ? num(houses.get(0).getAsJsonObject(), "groupid") : 0), "appointment_tolerance_default"),
                "invite_url_template", "http://127.0.0.1:" + s.port() + "/invitation.php?c=[md5]", "favoriteguests", favorites(s, uid));
        if (g != null) {
            o.add("settings", obj("houseid", num(g, "id_house"), "eventname", str(g, "eventname"), "visitdate", str(g, "visitdate"),
                    "is_confirmed", num(g, "is_confirmed"), "tolerancemins", num(g, "tolerance")));
            o.add("members", memberArray(s, g));
        }
        JsonArray previous = new JsonArray();
        for (JsonObject p : rows(s, "guestlists", p -> num(p, "owner") == uid && p != g && num(p, "is_delivery") == 0))
            previous.add(obj("eventname", str(p, "eventname"), "date", str(p, "visitdate"), "members", memberArray(s, p)));
        o.add("previousguestlists", previous);
        Map<String, JsonArray> months = new TreeMap<>();
        for (JsonObject v : rows(s, "visitor_records", v -> livesIn(s.find("houses", "id", str(v, "id_house")), uid) && str(v, "visitor_type").equals("visitor"))) {
            JsonObject h = s.find("houses", "id", str(v, "id_house"));
            Date d = parse(str(v, "entry_date"), SQL);
            months.computeIfAbsent(new SimpleDateFormat("yyyy-MM").format(d), k -> new JsonArray()).add(obj("userid", num(v, "userid"),
                    "name", str(v, "visitor_name"), "phonenumber", str(v, "phonenumber"), "email", str(v, "email"), "carplate", str(v, "visitor_vehicleno"),
                    "ic", str(v, "visitor_ic"), "car_park_bay_number", "", "photo", str(v, "face_photo"), "date", str(v, "entry_date"),
                    "unitid", str(h, "unit"), "groupname", groupName(s, h)));
        }
        JsonArray visitors = new JsonArray();
        months.forEach((k, v) -> visitors.add(obj("monthyear", Integer.parseInt(k.substring(5)) + "-" + k.substring(0, 4), "members", v)));
        o.add("previousvisitors", visitors);
        return o;
    }

    static Object save(CloudServer s, CloudServer.Req r, int uid) {
        JsonObject g = r.i("glid") > 0 ? s.find("guestlists", "id", r.s("glid")) : null;
        if (r.i("glid") > 0 && (g == null || num(g, "owner") != uid)) return status(-1);
        if (g != null && isOver(g)) return status(-3);
        boolean delivery = r.s("mode").equals("delivery"), single = r.s("is_single_guest").equals("1");
        JsonObject h = houses(s, uid, delivery ? "guestlist_delivery_enabled" : "guestlist_enabled").stream().filter(x -> num(x, "id") == r.i("houseid")).findFirst().orElse(null);
        Date when = parse(r.s("visitdate") + " " + r.s("visittime"), "yyyy-M-d H-m");
        JsonArray members = jsonArray(r.s("members"));
        if (h == null || when == null || members == null || (single || delivery) && members.size() == 0) return status(-2);
        JsonObject vs = visitorSettings(s, num(h, "id_group"));
        for (JsonElement e : members) for (JsonElement f : vs.getAsJsonArray("required_fields"))
            if (!delivery && !f.getAsString().equals("face_photo") && str(object(e), f.getAsString()).trim().isEmpty()) return status(-2);
        int tolerance = r.i("tolerance");
        if (tolerance <= 0) return status(-2);
        if (g == null && when.getTime() + tolerance * 60000L < System.currentTimeMillis()) return error(-1, "The visit time has passed.");
        if (g == null) s.table("guestlists").add(g = obj("id", s.nextId("guestlists"), "owner", uid, "created", now(), "is_confirmed", 0));
        int glid = num(g, "id");
        g.addProperty("id_house", num(h, "id"));
        g.addProperty("id_group", num(h, "id_group"));
        g.addProperty("eventname", r.s("eventname").trim());
        g.addProperty("visitdate", sql(when));
        g.addProperty("tolerance", tolerance);
        g.addProperty("is_single_guest", single ? 1 : 0);
        g.addProperty("is_delivery", delivery ? 1 : 0);
        g.addProperty("facilitybookingid", r.i("facilitybookingid"));
        if (!r.s("is_confirmed").isEmpty()) g.addProperty("is_confirmed", r.i("is_confirmed"));
        List<JsonObject> kept = new ArrayList<>();
        for (JsonElement e : members) {
            JsonObject in = object(e), m = rows(s, "guestlist_members", x -> num(x, "glid") == glid && num(x, "id") == num(in, "glmid")).stream().findFirst().orElse(null);
            if (m == null) {
                int id = s.nextId("guestlist_members");
                s.table("guestlist_members").add(m = obj("id", id, "glid", glid, "md5", CloudServer.md5(glid + ":" + id + ":" + RANDOM.nextLong()).substring(0, 10),
                        "invited_sms", 0, "invited_email", 0, "invited_chat", 0, "invited_other", 0, "arrived", 0));
            }
            m.addProperty("userid", num(in, "userid"));
            for (String k : MEMBER_FIELDS) m.addProperty(k, str(in, k).trim());
            kept.add(m);
        }
        for (JsonObject m : members(s, g)) if (!kept.contains(m)) s.table("guestlist_members").remove(m);
        String[][] bulk = {{"email_all", "email", "email"}, {"sms_all", "sms", "phonenumber"}};
        for (String[] b : bulk) {
            if (!r.s(b[0]).equals("1")) continue;
            for (JsonObject m : kept) {
                if (str(m, b[2]).isEmpty() || num(m, "invited_" + b[1]) == 1) continue;
                s.table("outbox").add(obj("channel", b[1], "to", str(m, b[2]), "glid", glid, "glmid", num(m, "id"), "date", now(),
                        "text", "Hi " + str(m, "name") + ", you are invited" + (str(g, "eventname").isEmpty() ? "" : " to " + str(g, "eventname")) + " at "
                                + houseName(s, h) + " on " + str(g, "visitdate") + ". Your pass: http://127.0.0.1:" + s.port() + "/invitation.php?c=" + str(m, "md5")));
                m.addProperty("invited_" + b[1], 1);
            }
        }
        return obj("status_code", 1, "glid", glid, "members", memberArray(s, g), "is_confirmed", num(g, "is_confirmed"), "isdeletable", deletable(s, g) ? 1 : 0);
    }

    /** The user's guest lists (own or invited to) or appointments (made or received) as list rows, filtered as the request asks. */
    static JsonArray rows(CloudServer s, CloudServer.Req r, boolean appointments) {
        int uid = num(r.user(), "id"), with = r.i("withuserid"), gid = r.i("id_group");
        JsonArray out = new JsonArray();
        for (JsonObject g : rows(s, appointments ? "appointments" : "guestlists", x -> true)) {
            JsonObject h = s.find("houses", "id", str(g, "id_house"));
            List<JsonObject> ms = appointments ? new ArrayList<>() : members(s, g);
            int owner = num(g, appointments ? "touserid" : "owner"), other = appointments ? num(g, "fromuserid") : 0;
            boolean mine = owner == uid, guest = appointments ? other == uid : ms.stream().anyMatch(m -> num(m, "userid") == uid);
            if (!mine && !guest || gid > 0 && num(h, "id_group") != gid || r.s("show").equals("upcoming") && isOver(g)) continue;
            if (with > 0 && (appointments ? owner != with && other != with : mine ? ms.stream().noneMatch(m -> num(m, "userid") == with) : owner != with)) continue;
            JsonObject first = ms.isEmpty() ? new JsonObject() : ms.get(0);
            String logo = "";
            for (JsonElement e : visitorSettings(s, num(h, "id_group")).getAsJsonArray("delivery_services"))
                if (str(e.getAsJsonObject(), "name").equals(str(g, "eventname"))) logo = str(e.getAsJsonObject(), "logo");
            out.add(obj("type", appointments ? "appointment" : "guestlist", "glid", num(g, "id"), "appointmentid", num(g, "id"), "owneruserid", owner,
                    "fromuserid", other, "touserid", owner, "appointment_from_userid", other, "agreed", num(g, "agreed"), "appointment_agreed", num(g, "agreed"),
                    "isover", isOver(g) ? 1 : 0, "tolerance", num(g, "tolerance"), "visitdate", str(g, "visitdate"), "groupname", groupName(s, h),
                    "is_single_guest", num(g, "is_single_guest"), "single_guest_name", str(first, "name"), "single_guest_userid", num(first, "userid"),
                    "is_delivery", num(g, "is_delivery"), "delivery_logo_url", logo, "eventname", str(g, "eventname"), "face_photo_url", "", "guestcnt", ms.size()));
        }
        return out;
    }

    /** A visitor arrives: the guard's scan marks the guest list member (or appointment) used and records the visit. */
    static JsonObject reached(CloudServer s, JsonObject g, JsonObject m, int guard) {
        boolean appointment = m == null;
        JsonObject h = s.find("houses", "id", str(g, "id_house")), who = appointment ? g : m;
        if (appointment) g.addProperty("usedtime", now());
        else {
            m.addProperty("arrived", 1);
            m.addProperty("arrived_date", now());
        }
        s.table("visitor_records").add(obj("id", s.nextId("visitor_records"), "id_group", num(h, "id_group"), "id_house", num(h, "id"), "entry_date", now(),
                "left_date", "", "reach_date", now(), "verified_by", guard, "in_id_guard", guard, "visitor_type", "visitor", "userid", appointment ? num(g, "fromuserid") : num(m, "userid"),
                "visitor_name", str(who, "name"), "phonenumber", str(who, "phonenumber"), "email", str(who, "email"), "visitor_ic", str(who, "ic"),
                "visitor_vehicleno", str(who, "carplate"), "visitor_pax", "1", "id_guestlist", appointment ? 0 : num(g, "id")));
        return obj("status_code", 1, "type", "visitor_reached", "datetime", now());
    }

    static JsonObject visitorRecord(CloudServer s, JsonObject v, JsonObject h, JsonObject g, int uid) {
        JsonObject x = v.deepCopy();
        for (String k : new String[]{"left_date", "visitor_ic", "visitor_companyname", "visitor_remark", "visitor_vehicleno", "visitor_pax", "visitor_gender", "face_photo", "numplate_photo"})
            if (!x.has(k)) x.addProperty(k, "");
        JsonObject gl = s.find("guestlists", "id", str(v, "id_guestlist"));
        x.addProperty("id_guestlist", gl != null && num(gl, "owner") == uid ? num(gl, "id") : 0);
        x.addProperty("guestlist_is_delivery", num(gl, "is_delivery"));
        x.addProperty("row_type", "visitor");
        x.addProperty("id_visit", num(v, "id"));
        x.addProperty("group_name", str(g, "name"));
        x.addProperty("visit_house", str(h, "unit"));
        x.addProperty("in_guardhouse_name", name(s, num(v, "in_id_guard")));
        x.addProperty("out_guardhouse_name", name(s, num(v, "out_id_guard")));
        x.addProperty("verified_by_name", name(s, num(v, "verified_by")));
        for (String k : new String[]{"in_id_guard", "out_id_guard", "intercom_id_user", "id_call"}) x.addProperty(k, num(v, k));
        x.addProperty("can_call_guard", livesIn(h, uid) && num(v, "in_id_guard") > 0 ? 1 : 0);
        JsonObject intercom = s.find("users", "id", str(v, "intercom_id_user"));
        if (intercom != null) x.add("intercom_user", publicUser(intercom));
        return x;
    }

    static JsonArray memberArray(CloudServer s, JsonObject g) {
        JsonArray a = new JsonArray();
        for (JsonObject m : members(s, g)) {
            JsonObject x = m.deepCopy();
            x.addProperty("glmid", num(m, "id"));
            x.addProperty("face_photo_url", "");
            a.add(x);
        }
        return a;
    }

    static JsonArray favorites(CloudServer s, int uid) {
        JsonArray a = new JsonArray();
        rows(s, "favorite_guests", f -> num(f, "userid") == uid).forEach(a::add);
        return a;
    }

    static List<JsonObject> members(CloudServer s, JsonObject g) { return rows(s, "guestlist_members", m -> num(m, "glid") == num(g, "id")); }

    static boolean deletable(CloudServer s, JsonObject g) { return !isOver(g) && members(s, g).stream().noneMatch(m -> num(m, "arrived") == 1); }

    /** The user's appointment requests still waiting for an answer, kept as the user's pending_appointment setting. */
    static void pendingCount(CloudServer s, int uid) {
        s.find("users", "id", "" + uid).addProperty("pending_appointment",
                rows(s, "appointments", a -> num(a, "touserid") == uid && num(a, "agreed") == 0 && !isOver(a)).size());
    }

    /** From the visit time less the tolerance (or from the visit time when the group counts a duration) to the visit time plus it. */
    static String[] window(CloudServer s, JsonObject g) {
        long t = parse(str(g, "visitdate"), SQL).getTime(), tol = num(g, "tolerance") * 60000L;
        boolean duration = str(visitorSettings(s, num(s.find("houses", "id", str(g, "id_house")), "id_group")), "validity_mode").equals("slider_duration");
        return new String[]{sql(new Date(duration ? t : t - tol)), sql(new Date(t + tol))};
    }

    static boolean inWindow(CloudServer s, JsonObject g) {
        String[] w = window(s, g);
        return now().compareTo(w[0]) >= 0 && now().compareTo(w[1]) <= 0;
    }

    static boolean isOver(JsonObject g) { return parse(str(g, "visitdate"), SQL).getTime() + num(g, "tolerance") * 60000L < System.currentTimeMillis(); }

    /** The houses the user owns or lives in, in groups where the flag is on. */
    static List<JsonObject> houses(CloudServer s, int uid, String flag) {
        return rows(s, "houses", h -> livesIn(h, uid) && num(s.find("groups", "id", str(h, "id_group")).getAsJsonObject("flags"), flag) == 1);
    }

    static boolean livesIn(JsonObject h, int uid) { return h != null && (num(h, "owner") == uid || ids(h, "residents").contains(uid)); }

    static boolean staff(JsonObject g, int uid) { return g != null && (ids(g, "guardhouse").contains(uid) || ids(g, "managementoffice").contains(uid)); }

    static JsonObject visitorSettings(CloudServer s, int gid) {
        JsonObject vs = s.find("visitor_settings", "id_group", "" + gid);
        return vs != null ? vs : s.table("visitor_settings").get(0).getAsJsonObject();
    }

    static String houseName(CloudServer s, JsonObject h) { return str(h, "unit") + ", " + groupName(s, h); }

    static String groupName(CloudServer s, JsonObject h) { return str(s.find("groups", "id", str(h, "id_group")), "name"); }

    static String name(CloudServer s, int uid) { return str(s.find("users", "id", "" + uid), "name"); }

    static List<JsonObject> rows(CloudServer s, String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table(table)) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject jsonObject(String text) {
        try { return JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return null; }
    }

    static Date parse(String text, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    static String sql(Date d) { return new SimpleDateFormat(SQL).format(d); }

    static int secs(String sqlDate) { return (int) (parse(sqlDate, SQL).getTime() / 1000); }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
