// Part of the cloud replacement server (see CloudServer): the paths of J6 houses, members, tenants, property info, home service and forms.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.leaf.cloud.AccountApi.*;

class PropertyApi {
    /** Member fields: the posted name, the stored (answer) name and the name in the required-field lists. */
    static final String[] FIELDS = {"name", "email", "ic", "phone::phone_number", "relationship", "occupation", "nationality", "emergency_contact_name",
            "emergency_contact_phonenumber::emergency_contact_phone_number", "emergency_contact_relationship", "vehicle_number", "vehicle_model",
            "vehicle_color", "dob", "gender", "rental::tenant_rental", "rentstartdate:tenant_rent_start:tenant_rent_start", "rentenddate:tenant_rent_end:tenant_rent_end"};
    static final String[] BOOLS = {"forrent", "rentedout", "dontstayhere", "moved_in", "vp_appointment", "inspection_appointment"};

    static void register(CloudServer s) {
        s.on("resident/get-resident-settings.php", r -> houses(s, r, num(r.user(), "id")));

        s.on("resident/save-resident-settings.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject h = s.find("houses", "id", "" + r.i("houseid")), d = h == null ? null : details(s, h);
            if (h == null || !manages(d, h, uid)) return CloudServer.error(-1, "You can't manage this unit.");
            String action = r.s("action");
            if (action.equals("updateowner")) {
                for (String k : new String[]{"dontstayhere", "moved_in", "forrent", "rentedout"}) if (r.p.containsKey(k)) d.addProperty(k, r.i(k));
                for (String k : new String[]{"description", "company_name", "alarm_phonenumber"}) if (r.p.containsKey(k)) d.addProperty(k, r.s(k));
                if (r.p.containsKey("agentemail") && num(h, "owner") == uid) {
                    JsonObject agent = s.find("users", "email", r.s("agentemail").trim());
                    if (agent == null && !r.s("agentemail").trim().isEmpty()) return CloudServer.error(-2, "No user has the email " + r.s("agentemail").trim() + ".");
                    d.addProperty("agent", agent == null || num(agent, "id") == uid ? 0 : num(agent, "id"));
                }
                if (num(d, "moved_in") == 1 || num(d, "dontstayhere") == 1) d.addProperty("is_need_owner_review", 0);
            } else if (action.equals("updatemember")) {
                String err = saveMember(s, r, h, d);
                if (err != null) return CloudServer.error(-3, err);
            } else if (action.equals("deletemember")) {
                JsonObject m = member(s, h, r.i("housememberid"));
                if (m == null || num(m, "userid") > 0 && num(m, "userid") == num(h, "owner")) return CloudServer.error(-1, "This person can't be removed.");
                s.table("house_members").remove(m);
                h.getAsJsonArray("residents").remove(new com.google.gson.JsonPrimitive(num(m, "userid")));
            } else return CloudServer.status(-1);
            return houses(s, r, uid);
        });

        s.on("resident/sys-appointment.php", r -> {
            int uid = num(r.user(), "id");
            JsonObject h = s.find("houses", "id", "" + r.i("id_house")), cfg = h == null ? null : s.find("appointment_groups", "id_group", str(h, "id_group"));
            if (cfg == null || !manages(details(s, h), h, uid)) return CloudServer.status(-1);
            String action = r.s("action");
            JsonObject o = CloudServer.status(1);
            if (action.equals("check_appointment")) {
                JsonArray types = new JsonArray(), list = new JsonArray();
                for (JsonElement e : cfg.getAsJsonArray("types")) {
                    JsonObject t = e.getAsJsonObject(), x = new JsonObject();
                    String want = r.s("appointment_type");
                    if (!bookable(s, h, t) || !(want.isEmpty() || want.equals("all") || want.equals(str(t, "type_key")))) continue;
                    x.add("type_id", t.get("type_id"));
                    x.add("type_name", t.get("type_name"));
                    x.addProperty("min_date", day(num(t, "days_from")));
                    x.addProperty("max_date", day(num(t, "days_to")));
                    types.add(x);
                }
                for (JsonElement e : s.table("house_appointments")) {
                    JsonObject a = e.getAsJsonObject();
                    if (num(a, "id_house") != num(h, "id") || str(a, "status").equals("canceled")) continue;
                    JsonObject x = a.deepCopy();
                    boolean future = str(a, "start_time").compareTo(stamp(new Date()).replace(' ', 'T')) > 0;
                    if (!future) x.addProperty("status", "completed");
                    x.addProperty("is_cancelable", future);
                    list.add(x);
                }
                o.add("type", types);
                o.add("appointment", list);
            } else if (action.equals("get_slot")) {
                if (parse(r.s("date"), "yyyy-MM-dd") == null) return CloudServer.status(-1);
                JsonArray slots = new JsonArray();
                for (JsonElement e : cfg.getAsJsonArray("slots")) {
                    String[] t = e.getAsString().split("-");
                    String key = r.s("date").replace("-", "") + "-" + t[0].replace(":", "");
                    JsonObject x = new JsonObject();
                    x.addProperty("free_slot", Math.max(0, num(cfg, "capacity") - booked(s, h, key)));
                    x.addProperty("start_time", t[0]);
                    x.addProperty("end_time", t[1]);
                    x.addProperty("book_key", key);
                    slots.add(x);
                }
                o.add("slot", slots);
            } else if (action.equals("book_slot")) {
                JsonObject t = null;
                for (JsonElement e : cfg.getAsJsonArray("types")) if (num(e.getAsJsonObject(), "type_id") == r.i("type_id")) t = e.getAsJsonObject();
                String key = r.s("book_key"), slot = null;
                for (JsonElement e : cfg.getAsJsonArray("slots")) if (key.length() == 13 && e.getAsString().startsWith(key.substring(9, 11) + ":" + key.substring(11))) slot = e.getAsString();
                Date date = slot == null ? null : parse(key.substring(0, 8), "yyyyMMdd");
                if (t == null || date == null) return fail("Please choose a session again.");
                if (!bookable(s, h, t)) return fail("This unit already has a " + str(t, "type_name") + " appointment.");
                if (day(date).compareTo(day(num(t, "days_from"))) < 0 || day(date).compareTo(day(num(t, "days_to"))) > 0) return fail("This date can't be booked.");
                if (booked(s, h, key) >= num(cfg, "capacity")) return fail("This session is full. Please choose another one.");
                JsonObject a = new JsonObject();
                a.addProperty("id", s.nextId("house_appointments"));
                a.addProperty("id_house", num(h, "id"));
                a.addProperty("id_group", num(h, "id_group"));
                a.addProperty("userid", uid);
                a.add("type_id", t.get("type_id"));
                a.add("type_key", t.get("type_key"));
                a.add("type_name", t.get("type_name"));
                a.addProperty("book_key", key);
                a.addProperty("start_time", day(date) + "T" + slot.substring(0, 5) + ":00");
                a.addProperty("status", "pending");
                s.table("house_appointments").add(a);
            } else if (action.equals("cancel_appointment")) {
                JsonObject a = null;
                for (JsonElement e : s.table("house_appointments")) {
                    JsonObject x = e.getAsJsonObject();
                    if (num(x, "id_house") == num(h, "id") && str(x, "book_key").equals(r.s("book_key")) && !str(x, "status").equals("canceled")) a = x;
                }
                if (a == null || str(a, "start_time").compareTo(stamp(new Date()).replace(' ', 'T')) < 0) return fail("This appointment can't be canceled.");
                a.addProperty("status", "canceled");
            } else return CloudServer.status(-1);
            return o;
        });

        s.on("resident/home-service.php", r -> {
            int uid = num(r.user(), "id");
            if (r.s("request").equals("1")) {
                JsonObject hs = s.find("home_services", "id", "" + r.i("id_home_service")), h = s.find("houses", "id", "" + r.i("id_house"));
                Date when = parse(r.s("service_date"), "yyyy-MM-dd HH:mm:ss");
                if (hs == null || h == null || num(h, "id_group") != num(hs, "id_group") || !lives(s, h, uid) || !enabled(s, num(h, "id_group"), "home_service_enabled"))
                    return CloudServer.status(-1);
                if (when == null || when.before(new Date())) return CloudServer.error(-3, "Please choose a date and time that has not passed.");
                JsonObject q = new JsonObject();
                q.addProperty("id", s.nextId("home_service_requests"));
                q.addProperty("id_home_service", num(hs, "id"));
                q.addProperty("id_house", num(h, "id"));
                q.addProperty("userid", uid);
                q.addProperty("service_date", stamp(when));
                q.addProperty("remark", r.s("remark"));
                q.addProperty("comment", "");
                q.addProperty("status", "pending");
                q.addProperty("date", now());
                s.table("home_service_requests").add(q);
            } else if (r.s("cancel").equals("1")) {
                JsonObject q = s.find("home_service_requests", "id", "" + r.i("id_home_service_request"));
                if (q == null || num(q, "userid") != uid || !cancelable(q)) return CloudServer.error(-3, "This request can't be canceled.");
                q.addProperty("status", "canceled");
            }
            JsonArray up = new JsonArray(), past = new JsonArray(), services = new JsonArray();
            for (JsonElement e : s.table("home_service_requests")) {
                JsonObject q = e.getAsJsonObject(), hs = s.find("home_services", "id", str(q, "id_home_service")), x = new JsonObject();
                if (num(q, "userid") != uid) continue;
                x.add("id_home_service", q.get("id_home_service"));
                x.addProperty("service_name", str(hs, "name"));
                x.add("id_home_service_request", q.get("id"));
                for (String k : new String[]{"service_date", "remark", "comment", "status", "id_house"}) x.add(k, q.get(k));
                x.addProperty("is_cancelable", cancelable(q));
                x.addProperty("unitid", str(s.find("houses", "id", str(q, "id_house")), "unit"));
                (cancelable(q) || str(q, "status").equals("confirmed") && stamp(new Date()).compareTo(str(q, "service_date")) < 0 ? up : past).add(x);
            }
            for (JsonElement e : s.table("home_services")) {
                JsonObject hs = e.getAsJsonObject(), x = new JsonObject();
                JsonArray hl = new JsonArray();
                if (!enabled(s, num(hs, "id_group"), "home_service_enabled") || !ids(s.find("groups", "id", str(hs, "id_group")), "members").contains(uid)) continue;
                for (JsonElement he : s.table("houses")) {
                    JsonObject h = he.getAsJsonObject(), y = new JsonObject();
                    if (num(h, "id_group") != num(hs, "id_group") || !lives(s, h, uid)) continue;
                    y.addProperty("unitid", str(h, "unit"));
                    y.add("id_house", h.get("id"));
                    hl.add(y);
                }
                if (hl.size() == 0 && str(hs, "action").equals("request")) continue;
                for (String k : new String[]{"name", "description", "action", "go_to_id_store", "go_to_url", "id_group"}) x.add(k, hs.get(k));
                x.add("id_home_service", hs.get("id"));
                x.addProperty("group_name", str(s.find("groups", "id", str(hs, "id_group")), "name"));
                x.add("houses", hl);
                services.add(x);
            }
            JsonObject o = CloudServer.status(1);
            o.add("upcoming_service_requests", up);
            o.add("past_service_requests", past);
            o.add("other_pages", pages(s, "home_service_pages", uid, "home_service_enabled"));
            o.add("services", services);
            return o;
        });

        s.on("resident/digital-form.php", r -> {
            int uid = num(r.user(), "id");
            JsonArray forms = new JsonArray();
            for (JsonElement e : s.table("digital_forms")) {
                JsonObject f = e.getAsJsonObject(), x = new JsonObject();
                if (!enabled(s, num(f, "id_group"), "application_form_enabled") || !ids(s.find("groups", "id", str(f, "id_group")), "members").contains(uid)) continue;
                x.add("id_digital_form", f.get("id"));
                for (String k : new String[]{"id_group", "name", "description", "app_action"}) x.add(k, f.get(k));
                x.addProperty("group_name", str(s.find("groups", "id", str(f, "id_group")), "name"));
                x.addProperty("form_url", str(f, "app_action").isEmpty() ? "digital-form.php?id_digital_form=" + num(f, "id") : "");
                forms.add(x);
            }
            JsonObject o = CloudServer.status(1);
            o.add("forms", forms);
            o.addProperty("submission_url", s.find("digital_form_submissions", "userid", "" + uid) == null ? "" : "digital-form.php?submissions=1");
            o.add("other_pages", pages(s, "digital_form_pages", uid, "application_form_enabled"));
            return o;
        });

        s.page("digital-form.php", r -> {
            Integer uid = s.sessions.get(r.s("sessionid"));
            if (uid == null || uid != r.i("userid")) return page("Application form", "<p>Please log in from the app.</p>");
            String login = "<input type='hidden' name='userid' value='" + uid + "'><input type='hidden' name='sessionid' value='" + esc(r.s("sessionid")) + "'>";
            if (r.s("submissions").equals("1")) {
                StringBuilder b = new StringBuilder("<ul>");
                for (JsonElement e : s.table("digital_form_submissions")) {
                    JsonObject x = e.getAsJsonObject();
                    if (num(x, "userid") == uid) b.append("<li>").append(esc(str(s.find("digital_forms", "id", str(x, "id_digital_form")), "name")))
                            .append(" — ").append(esc(str(x, "date"))).append(" — ").append(esc(str(x, "status"))).append("</li>");
                }
                return page("My submissions", b + "</ul>");
            }
            JsonObject f = s.find("digital_forms", "id", "" + r.i("id_digital_form"));
            if (f == null || !str(f, "app_action").isEmpty() || !ids(s.find("groups", "id", str(f, "id_group")), "members").contains(uid)) return page("Application form", "<p>This form is not available.</p>");
            JsonArray fields = f.getAsJsonArray("fields");
            JsonObject values = new JsonObject();
            String missing = "";
            for (int i = 0; i < fields.size(); i++) {
                values.addProperty(fields.get(i).getAsString(), r.s("f" + i).trim());
                if (r.s("f" + i).trim().isEmpty()) missing += (missing.isEmpty() ? "" : ", ") + fields.get(i).getAsString();
            }
            if (r.s("submit").equals("1") && missing.isEmpty()) {
                JsonObject x = new JsonObject();
                x.addProperty("id", s.nextId("digital_form_submissions"));
                x.addProperty("id_digital_form", num(f, "id"));
                x.addProperty("userid", uid);
                x.add("values", values);
                x.addProperty("status", "submitted");
                x.addProperty("date", now());
                s.table("digital_form_submissions").add(x);
                return page(str(f, "name"), "<p id='done'>Thank you. Your form has been submitted (no. " + num(x, "id") + ").</p>");
            }
            StringBuilder b = new StringBuilder(r.s("submit").equals("1") ? "<p class='error'>Please fill in: " + esc(missing) + "</p>" : "");
            b.append("<p>").append(esc(str(f, "description"))).append("</p><form method='post' action='digital-form.php'>").append(login)
                    .append("<input type='hidden' name='id_digital_form' value='").append(num(f, "id")).append("'><input type='hidden' name='submit' value='1'>");
            for (int i = 0; i < fields.size(); i++) b.append("<p><label>").append(esc(fields.get(i).getAsString())).append("<br><input name='f").append(i)
                    .append("' value='").append(esc(r.s("f" + i))).append("'></label></p>");
            return page(str(f, "name"), b + "<p><button type='submit'>Submit</button></p></form>");
        });
    }

    /** get-resident-settings: the houses the user owns or is agent of (House objects), and those the user lives in. */
    static JsonObject houses(CloudServer s, CloudServer.Req r, int uid) {
        JsonArray owner = new JsonArray(), under = new JsonArray();
        for (JsonElement e : s.table("houses")) {
            JsonObject h = e.getAsJsonObject(), d = details(s, h), g = s.find("groups", "id", str(h, "id_group"));
            String type = r.s("appointment_type");
            if (r.i("id_group") > 0 && num(h, "id_group") != r.i("id_group") || r.i("id_house") > 0 && num(h, "id") != r.i("id_house")
                    || !type.isEmpty() && num(d, type + "_appointment") != 1) continue;
            if (manages(d, h, uid)) owner.add(house(s, h, d, g, uid));
            else if (ids(h, "residents").contains(uid)) {
                JsonObject x = new JsonObject(), me = null;
                for (JsonObject m : members(s, h)) if (num(m, "userid") == uid) me = m;
                x.add("groupid", h.get("id_group"));
                x.add("unitid", h.get("unit"));
                x.addProperty("groupname", str(g, "name"));
                x.addProperty("ownername", str(s.find("users", "id", str(h, "owner")), "name"));
                x.addProperty("tenant", num(me, "tenant") == 1);
                under.add(x);
            }
        }
        JsonObject o = CloudServer.status(1);
        o.add("owner", owner);
        o.add("under", under);
        return o;
    }

    static JsonObject house(CloudServer s, JsonObject h, JsonObject d, JsonObject g, int uid) {
        JsonObject o = new JsonObject();
        boolean isOwner = num(h, "owner") == uid;
        List<JsonObject> members = members(s, h);
        for (Map.Entry<String, JsonElement> e : d.entrySet()) if (!e.getKey().matches("id_house|agent|property_info")) o.add(e.getKey(), e.getValue());
        for (String k : BOOLS) if (d.has(k)) o.addProperty(k, num(d, k) == 1);
        o.add("houseid", h.get("id"));
        o.add("groupid", h.get("id_group"));
        o.add("unitid", h.get("unit"));
        o.addProperty("groupname", str(g, "name"));
        o.addProperty("i_am_owner", isOwner);
        o.addProperty("i_am_agent", !isOwner);
        o.addProperty("i_am_bill_person", isOwner);
        o.addProperty("can_add_resident", members.size() < num(d, "pplperunit"));
        o.addProperty("can_add_tenant", members.size() < num(d, "pplperunit"));
        o.addProperty("can_edit_resident", true);
        o.addProperty("can_edit_tenant", true);
        o.addProperty("can_manage_agent", isOwner);
        JsonArray agent = new JsonArray(), under = new JsonArray();
        JsonObject a = s.find("users", "id", "" + num(d, "agent"));
        if (num(d, "agent") > 0 && a != null) agent.add(person(a));
        o.add("agent", agent);
        if (d.has("property_info")) {
            JsonObject p = d.getAsJsonObject("property_info").deepCopy();
            JsonArray pic = new JsonArray();
            if (p.has("person_in_charge_array")) for (JsonElement e : p.getAsJsonArray("person_in_charge_array")) {
                JsonObject u = s.find("users", "id", e.getAsString());
                if (u != null) pic.add(person(u));
            }
            p.add("person_in_charge_array", pic);
            o.add("property_info", p);
        }
        for (JsonObject m : members) {
            JsonObject x = new JsonObject(), u = s.find("users", "id", str(m, "userid"));
            for (String f : FIELDS) x.addProperty(key(f), str(m, key(f)));
            x.addProperty("rental", m.has("rental") ? parseDouble(str(m, "rental")) : 0);
            x.add("housememberid", m.get("id"));
            x.addProperty("userid", num(m, "userid"));
            x.addProperty("pending", num(m, "userid") == 0 && !str(m, "email").isEmpty());
            x.addProperty("pendingcode", num(m, "userid") == 0 ? str(h, "vcode") : "");
            x.addProperty("owner", num(m, "userid") > 0 && num(m, "userid") == num(h, "owner"));
            x.addProperty("tenant", num(m, "tenant") == 1);
            x.addProperty("dontstayhere", num(m, "userid") == num(h, "owner") && num(d, "dontstayhere") == 1);
            x.addProperty("md5", u != null && u.has("md5") ? str(u, "md5") : "0");
            x.addProperty("ic_photo_url", str(m, "ic_photo") .isEmpty() ? "" : "http://127.0.0.1:" + s.port() + "/upload/" + str(m, "ic_photo"));
            under.add(x);
        }
        o.add("under", under);
        return o;
    }

    /** Adds or edits one member from the posted form; the error text, or null when saved. */
    static String saveMember(CloudServer s, CloudServer.Req r, JsonObject h, JsonObject d) {
        JsonObject m = r.i("housememberid") > 0 ? member(s, h, r.i("housememberid")) : new JsonObject();
        boolean tenant = r.i("istenant") == 1;
        if (m == null || num(m, "userid") > 0 && num(m, "userid") == num(h, "owner")) return "This person can't be changed here.";
        if (!m.has("id") && members(s, h).size() >= num(d, "pplperunit")) return "This unit already has " + num(d, "pplperunit") + " people.";
        List<String> required = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray(tenant ? "edit_tenant_required_fields" : "edit_resident_required_fields")) required.add(e.getAsString());
        for (String f : FIELDS) {
            String[] p = f.split(":");
            String v = r.p.containsKey(p[0]) ? r.s(p[0]).trim() : str(m, key(f));
            if (v.isEmpty() && required.contains(p.length > 2 ? p[2] : p[0])) return "Please fill in the required fields.";
        }
        if (required.contains("ic_photo") && !r.files.containsKey("icphoto") && (str(m, "ic_photo").isEmpty() || r.s("remove_ic_photo").equals("1")))
            return "Please fill in the required fields.";
        int before = num(m, "userid");
        if (r.p.containsKey("email") && !r.s("email").trim().equalsIgnoreCase(str(m, "email"))) {
            JsonObject u = s.find("users", "email", r.s("email").trim());
            if (u != null && (num(u, "id") == num(h, "owner") || ids(h, "residents").contains(num(u, "id")))) return "This person is already in the unit.";
            m.addProperty("userid", u == null ? 0 : num(u, "id"));
        }
        for (String f : FIELDS) if (r.p.containsKey(f.split(":")[0])) m.addProperty(key(f), r.s(f.split(":")[0]).trim());
        m.addProperty("tenant", tenant ? 1 : 0);
        if (!m.has("id")) {
            m.addProperty("id", s.nextId("house_members"));
            m.add("id_house", h.get("id"));
            if (!m.has("userid")) m.addProperty("userid", 0);
            s.table("house_members").add(m);
        }
        if (r.files.containsKey("icphoto")) {
            m.addProperty("ic_photo", "icphoto/hm" + num(m, "id") + "-" + System.currentTimeMillis() + ".jpg");
            s.uploads.put(str(m, "ic_photo"), r.files.get("icphoto"));
        } else if (r.s("remove_ic_photo").equals("1")) m.remove("ic_photo");
        JsonArray residents = h.getAsJsonArray("residents");
        if (before != num(m, "userid")) {
            residents.remove(new com.google.gson.JsonPrimitive(before));
            if (num(m, "userid") > 0) residents.add(num(m, "userid"));
        }
        return null;
    }

    /** The house's members: one row per resident (made from the user when missing) and the rows of people without an account yet. */
    static List<JsonObject> members(CloudServer s, JsonObject h) {
        List<JsonObject> out = new ArrayList<>();
        Set<Integer> people = ids(h, "residents");
        if (num(h, "owner") > 0) people.add(num(h, "owner"));
        for (JsonElement e : s.table("house_members")) {
            JsonObject m = e.getAsJsonObject(), u = s.find("users", "email", str(m, "email"));
            if (num(m, "id_house") != num(h, "id")) continue;
            if (num(m, "userid") == 0 && u != null && people.contains(num(u, "id"))) m.addProperty("userid", num(u, "id")); // joined with the unit's code
            out.add(m);
            people.remove(num(m, "userid"));
        }
        for (int uid : people) {
            JsonObject u = s.find("users", "id", "" + uid), m = new JsonObject();
            m.addProperty("id", s.nextId("house_members"));
            m.add("id_house", h.get("id"));
            m.addProperty("userid", uid);
            m.addProperty("tenant", 0);
            m.addProperty("name", str(u, "legalname").isEmpty() ? str(u, "name") : str(u, "legalname"));
            m.addProperty("email", str(u, "email"));
            s.table("house_members").add(m);
            out.add(m);
        }
        return out;
    }

    static JsonObject member(CloudServer s, JsonObject h, int id) {
        for (JsonObject m : members(s, h)) if (num(m, "id") == id) return m;
        return null;
    }

    static JsonObject details(CloudServer s, JsonObject h) {
        JsonObject d = s.find("house_details", "id_house", str(h, "id"));
        if (d == null) {
            d = new JsonObject();
            d.add("id_house", h.get("id"));
            d.addProperty("pplperunit", 6);
            d.addProperty("currency", "RM");
            d.add("edit_resident_required_fields", new JsonArray());
            d.add("edit_tenant_required_fields", new JsonArray());
            d.addProperty("occupancy_form_url", "");
            d.addProperty("occupancy_form_name", "");
            s.table("house_details").add(d);
        }
        return d;
    }

    static boolean manages(JsonObject d, JsonObject h, int uid) { return uid > 0 && (num(h, "owner") == uid || num(d, "agent") == uid); }
    static boolean lives(CloudServer s, JsonObject h, int uid) { return manages(details(s, h), h, uid) || ids(h, "residents").contains(uid); }
    static boolean enabled(CloudServer s, int gid, String flag) {
        JsonObject g = s.find("groups", "id", "" + gid);
        return g != null && g.has("flags") && num(g.getAsJsonObject("flags"), flag) == 1;
    }

    /** A type can be booked when the unit has it on and has no coming appointment of it yet. */
    static boolean bookable(CloudServer s, JsonObject h, JsonObject t) {
        if (num(details(s, h), str(t, "type_key") + "_appointment") != 1) return false;
        for (JsonElement e : s.table("house_appointments")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "id_house") == num(h, "id") && num(a, "type_id") == num(t, "type_id") && !str(a, "status").equals("canceled")
                    && str(a, "start_time").compareTo(stamp(new Date()).replace(' ', 'T')) > 0) return false;
        }
        return true;
    }

    static int booked(CloudServer s, JsonObject h, String key) {
        int n = 0;
        for (JsonElement e : s.table("house_appointments")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "id_group") == num(h, "id_group") && str(a, "book_key").equals(key) && !str(a, "status").equals("canceled")) n++;
        }
        return n;
    }

    static boolean cancelable(JsonObject q) { return str(q, "status").equals("pending") && stamp(new Date()).compareTo(str(q, "service_date")) < 0; }

    /** Extra pages of the user's groups that have the feature on. */
    static JsonArray pages(CloudServer s, String table, int uid, String flag) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table(table)) {
            int gid = num(e.getAsJsonObject(), "id_group");
            if (enabled(s, gid, flag) && ids(s.find("groups", "id", "" + gid), "members").contains(uid)) out.add(e);
        }
        return out;
    }

    static JsonObject person(JsonObject u) {
        JsonObject p = new JsonObject();
        p.add("userid", u.get("id"));
        p.addProperty("name", str(u, "name"));
        p.addProperty("email", str(u, "email"));
        p.addProperty("phonenumber", str(u, "phonenumber"));
        p.addProperty("md5", u.has("md5") ? str(u, "md5") : "0");
        return p;
    }

    static JsonObject fail(String text) {
        JsonObject o = CloudServer.error(-3, text);
        o.addProperty("string", text);
        return o;
    }

    static String key(String f) { String[] p = f.split(":"); return p.length > 1 && !p[1].isEmpty() ? p[1] : p[0]; }
    static double parseDouble(String v) { try { return Double.parseDouble(v); } catch (NumberFormatException e) { return 0; } }
    static String day(int plusDays) { Calendar c = Calendar.getInstance(); c.add(Calendar.DATE, plusDays); return day(c.getTime()); }
    static String day(Date d) { return new SimpleDateFormat("yyyy-MM-dd").format(d); }
    static String stamp(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d); }
    static Date parse(String v, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try { return f.parse(v); } catch (ParseException e) { return null; }
    }
    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;"); }
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }
}
