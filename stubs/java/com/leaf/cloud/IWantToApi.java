// Part of the cloud replacement server (see CloudServer): the paths of J7 the I-want-to hub, season passes, fees, wallet, files, contacts and check-in.
// Fees are paid through FacilityApi's payment page (a billing stand-in: nothing is charged); a season pass is approved by
// the management office, shown here as a change to its row.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.leaf.cloud.AccountApi.groupIds;
import static com.leaf.cloud.AccountApi.ids;
import static com.leaf.cloud.AccountApi.now;
import static com.leaf.cloud.AccountApi.num;
import static com.leaf.cloud.AccountApi.str;

class IWantToApi {
    static final String[][] HOLDER = {{"name", "holder_name"}, {"ic", "holder_ic"}, {"phone_number", "holder_phone"}, {"email", "holder_email"},
            {"vehicle_number", "holder_vehicle_number"}, {"vehicle_model", "holder_vehicle_model"}};

    static void register(CloudServer s) {
        for (JsonElement e : s.table("shared_files")) {
            JsonObject f = e.getAsJsonObject();
            if (f.has("text")) s.uploads.put("sharedfile/" + str(f, "filename"), pdf(str(f, "text")));
        }

        s.on("resident/management-fee.php", r -> {
            JsonObject u = r.user();
            List<Integer> mine = houses(s, num(u, "id"));
            if (r.s("pay_now").equals("1")) {
                JsonObject m = s.find("management_fees", "invoice_number", r.s("invoice_number"));
                if (m == null || !mine.contains(num(m, "id_house"))) return CloudServer.status(-1);
                if (!str(m, "paid_date").startsWith("0000")) return CloudServer.error(-1, "This invoice is already paid.");
                JsonObject o = CloudServer.status(1);
                o.addProperty("payment_url", base(s) + "payment-prepare.php?type=managementfee&invoice_number=" + enc(r.s("invoice_number")) + "&inapp=1");
                return o;
            }
            JsonArray pending = new JsonArray(), history = new JsonArray();
            List<JsonObject> fees = new ArrayList<>();
            for (JsonElement e : s.table("management_fees")) if (mine.contains(num(e.getAsJsonObject(), "id_house"))) fees.add(e.getAsJsonObject());
            fees.sort((a, b) -> str(b, "invoice_date").compareTo(str(a, "invoice_date")));
            for (JsonObject m : fees) {
                JsonObject h = s.find("houses", "id", str(m, "id_house")), g = s.find("groups", "id", str(h, "id_group")), o = m.deepCopy();
                boolean paid = !str(m, "paid_date").startsWith("0000");
                double total = 0;
                for (JsonElement i : m.getAsJsonArray("items")) total += i.getAsJsonObject().get("price").getAsDouble();
                o.addProperty("type", "managementfee");
                o.addProperty("id_group", num(g, "id"));
                o.addProperty("group_name", str(g, "name"));
                o.addProperty("unitid", str(h, "unit"));
                o.addProperty("total", Math.round(total * 100) / 100.0);
                o.addProperty("due", !paid && str(m, "due_date").compareTo(now().substring(0, 10)) < 0);
                (paid ? history : pending).add(o);
            }
            JsonObject o = CloudServer.status(1);
            o.add("pending", pending);
            o.add("history", history);
            return o;
        });

        s.on("iwantto/seasonpass.php", r -> {
            JsonObject u = r.user(), p = s.find("season_passes", "id", "" + r.i("id_season_pass"));
            int uid = num(u, "id");
            if (p != null && num(p, "userid") != uid) return CloudServer.status(-1);
            if (r.s("get_all").equals("1")) return passList(s, u);
            if (r.p.containsKey("id_season_pass_member")) {
                JsonObject[] pm = member(s, u, r.i("id_season_pass_member"));
                if (pm == null) return CloudServer.error(-1, "This season pass is not valid.");
                if (r.s("screenshot_detected").equals("1")) {
                    JsonObject log = new JsonObject();
                    log.addProperty("userid", uid);
                    log.addProperty("id_season_pass_member", r.i("id_season_pass_member"));
                    log.addProperty("barcode", r.s("barcode"));
                    log.addProperty("datetime", now());
                    s.table("seasonpass_screenshots").add(log);
                    return CloudServer.status(1);
                }
                JsonObject o = CloudServer.status(1), h = s.find("houses", "id", str(pm[0], "id_house"));
                barcode(o, "", num(pm[1], "id_season_pass_member"));
                for (String k : new String[]{"start_date", "start_time", "end_date", "end_time"}) o.addProperty(k, str(pm[0], k));
                o.addProperty("unitid", str(h, "unit"));
                o.addProperty("group_name", str(s.find("groups", "id", str(h, "id_group")), "name"));
                return o;
            }
            if (r.s("delete").equals("1")) {
                if (p == null || num(p, "is_approved") != 0) return CloudServer.error(-2, "This season pass can no longer be deleted.");
                s.table("season_passes").remove(p);
                return CloudServer.status(1);
            }
            if (r.s("extend").equals("1")) {
                JsonObject rule = p == null ? null : rule(s, num(p, "id_house"));
                Date to = parse(r.s("extend_end_date")), end = p == null ? null : parse(str(p, "end_date") + " " + str(p, "end_time"));
                if (rule == null || num(p, "is_approved") != 1 || !str(p, "extend_end_date").isEmpty()) return CloudServer.error(-2, "This season pass can't be extended.");
                if (to == null || !to.after(end) || r.s("extend_reason").trim().isEmpty()) return CloudServer.error(-1, "Give a later end date and a reason.");
                if (to.getTime() - end.getTime() > 86400000L * num(rule, "max_days")) return CloudServer.error(-1, "The extension is too long.");
                p.addProperty("extend_end_date", r.s("extend_end_date"));
                p.addProperty("extend_reason", r.s("extend_reason"));
                return form(s, u, p);
            }
            if (r.s("submit").equals("1")) {
                if (r.i("id_season_pass") > 0 && (p == null || num(p, "is_approved") != 0)) return CloudServer.error(-2, "This season pass can no longer be changed.");
                String err = submit(s, r, u, p);
                if (err != null) return CloudServer.error(-1, err);
                return form(s, u, p != null ? p : s.find("season_passes", "id", "" + (s.nextId("season_passes") - 1)));
            }
            return form(s, u, p);
        });

        s.on("resident/file.php", r -> {
            if (r.p.containsKey("request_code") && !r.p.containsKey("sessionid")) {
                JsonObject q = s.find("file_requests", "request_code", r.s("request_code")), f = s.find("shared_files", "id_file", r.s("id_file"));
                if (q == null || f == null || num(q, "id_file") != num(f, "id_file") || num(q, "userid") != r.i("userid") || num(q, "used") == 1) return CloudServer.status(-1);
                q.addProperty("used", 1);
                byte[] b = s.uploads.get("sharedfile/" + str(f, "filename"));
                return b == null ? "" : new String(b, StandardCharsets.UTF_8);
            }
            JsonObject u = r.user();
            Set<Integer> gs = groupIds(s, num(u, "id"));
            if (r.s("get").equals("1")) {
                JsonArray out = new JsonArray();
                for (JsonElement e : s.table("groups")) {
                    JsonObject g = e.getAsJsonObject();
                    if (!gs.contains(num(g, "id")) || !g.has("flags") || num(g.getAsJsonObject("flags"), "shared_files_enabled") != 1) continue;
                    JsonArray files = children(s, num(g, "id"), 0);
                    if (files.size() == 0) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id_group", num(g, "id"));
                    o.addProperty("group_name", str(g, "name"));
                    o.add("files", files);
                    out.add(o);
                }
                JsonObject o = CloudServer.status(1);
                o.add("files", out);
                return o;
            }
            String id = r.p.containsKey("downloaded_id_file") ? r.s("downloaded_id_file") : r.s("id_file");
            JsonObject f = s.find("shared_files", "id_file", id);
            if (f == null || !gs.contains(num(f, "id_group")) || num(f, "is_folder") == 1) return CloudServer.status(-1);
            JsonObject d = new JsonObject();
            d.addProperty("userid", num(u, "id"));
            d.addProperty("id_file", num(f, "id_file"));
            d.addProperty("datetime", now());
            if (r.p.containsKey("downloaded_id_file")) {
                d.addProperty("kind", r.s("photo").equals("1") ? "photo" : "pdf");
                d.addProperty("downloading_now", r.i("downloading_now"));
                s.table("file_downloads").add(d);
                return CloudServer.status(1);
            }
            int today = 0;
            for (JsonElement e : s.table("file_requests")) {
                JsonObject q = e.getAsJsonObject();
                if (num(q, "userid") == num(u, "id") && num(q, "id_file") == num(f, "id_file") && str(q, "datetime").startsWith(now().substring(0, 10))) today++;
            }
            if (f.has("download_limit") && today >= num(f, "download_limit")) return CloudServer.status(2);
            d.addProperty("request_code", UUID.randomUUID().toString());
            s.table("file_requests").add(d);
            JsonObject o = CloudServer.status(1);
            o.addProperty("request_code", str(d, "request_code"));
            return o;
        });

        s.on("iwantto/contact-directory.php", r -> {
            Set<Integer> gs = groupIds(s, num(r.user(), "id"));
            JsonArray a = new JsonArray();
            for (JsonElement e : s.table("contacts")) if (gs.contains(num(e.getAsJsonObject(), "id_group"))) a.add(e);
            JsonObject o = CloudServer.status(1);
            o.add("contacts", a);
            return o;
        });

        s.on("address/geocoder.php", r -> {
            r.user();
            double lat = Double.parseDouble(r.s("latitude")), lng = Double.parseDouble(r.s("longitude")), acc = Double.parseDouble(r.s("accuracy"));
            if (acc > 1000) return CloudServer.error(-1, "The location is not accurate enough to find places.");
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement e : s.table("places")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                double d = metres(lat, lng, p);
                if (d > 1000 + acc || !str(p, "name").toLowerCase().contains(r.s("keyword").toLowerCase())) continue;
                p.addProperty("distance_m", Math.round(d));
                near.add(p);
            }
            near.sort((a, b) -> Long.compare(a.get("distance_m").getAsLong(), b.get("distance_m").getAsLong()));
            JsonArray a = new JsonArray();
            near.forEach(a::add);
            JsonObject o = CloudServer.status(1);
            o.add("places", a);
            return o;
        });

        s.on("address/check-in.php", r -> {
            JsonObject u = r.user(), sent = JsonParser.parseString(r.s("json")).getAsJsonObject(), p = s.find("places", "id_place", str(sent, "id_place"));
            if (p == null) return CloudServer.status(-1);
            double d = metres(Double.parseDouble(r.s("user_latitude")), Double.parseDouble(r.s("user_longitude")), p);
            if (d > num(p, "radius_m") + Double.parseDouble(r.s("user_accuracy")))
                return CloudServer.error(-1, "You are " + Math.round(d) + " m away from " + str(p, "name") + ": come closer to check in.");
            JsonObject c = new JsonObject();
            c.addProperty("id", s.nextId("check_ins"));
            c.addProperty("userid", num(u, "id"));
            c.addProperty("id_place", num(p, "id_place"));
            c.addProperty("id_group", num(p, "id_group"));
            c.addProperty("sent_id_group", r.i("id_group"));
            c.addProperty("latitude", r.s("user_latitude"));
            c.addProperty("longitude", r.s("user_longitude"));
            c.addProperty("distance_m", Math.round(d));
            c.addProperty("datetime", now());
            s.table("check_ins").add(c);
            return CloudServer.status(1);
        });

        s.on("wallet/leafpoints.php", r -> {
            int uid = num(r.user(), "id"), per = Math.max(1, r.i("itemsperpage"));
            boolean history = r.s("mode").equals("history");
            int last = r.i(history ? "lasttransactionid" : "lasteventid"), total = 0;
            List<JsonObject> rows = new ArrayList<>();
            Set<Integer> unlocked = new java.util.HashSet<>();
            for (JsonElement e : s.table("points_transactions")) {
                JsonObject t = e.getAsJsonObject();
                if (num(t, "userid") != uid) continue;
                total += num(t, "transaction_value");
                unlocked.add(num(t, "id_points_reward_event"));
                if (history && (last == 0 || num(t, "id_points_transaction") < last)) rows.add(t);
            }
            if (!history) for (JsonElement e : s.table("points_reward_events")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                v.addProperty("unlocked", unlocked.contains(num(v, "id_points_reward_event")));
                if (last == 0 || num(v, "id_points_reward_event") < last) rows.add(v);
            }
            String key = history ? "id_points_transaction" : "id_points_reward_event";
            rows.sort((a, b) -> num(b, key) - num(a, key));
            JsonArray a = new JsonArray();
            for (JsonObject x : rows.subList(0, Math.min(per, rows.size()))) {
                JsonObject y = x.deepCopy();
                y.remove("userid");
                if (history && !y.has("erp_id_order")) { y.addProperty("erp_id_order", 0); y.addProperty("erp_id_company", 0); }
                a.add(y);
            }
            JsonObject o = CloudServer.status(1);
            if (history) o.addProperty("myleafpoints", total);
            o.add(history ? "history" : "checklist", a);
            o.addProperty("hasmore", rows.size() > per);
            return o;
        });
    }

    static String base(CloudServer s) { return "http://127.0.0.1:" + s.port() + "/"; }
    static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    static Date parse(String v) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v.trim()); } catch (Exception e) { return null; }
    }

    /** The ids of the houses the user owns or lives in. */
    static List<Integer> houses(CloudServer s, int uid) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : s.table("houses")) {
            JsonObject h = e.getAsJsonObject();
            if (num(h, "owner") == uid || ids(h, "residents").contains(uid)) out.add(num(h, "id"));
        }
        return out;
    }

    /** The season pass rules of the house's group, or null when that group takes no season pass requests. */
    static JsonObject rule(CloudServer s, int house) {
        JsonObject h = s.find("houses", "id", "" + house), g = h == null ? null : s.find("groups", "id", str(h, "id_group"));
        if (g == null || !g.has("flags") || num(g.getAsJsonObject("flags"), "season_pass_enabled") != 1) return null;
        return s.find("season_pass_rules", "id_group", str(g, "id"));
    }

    /** The request form's answer: the units the user may apply for (the pass's own unit first) and the pass's values. */
    static JsonObject form(CloudServer s, JsonObject u, JsonObject p) {
        JsonArray hs = new JsonArray();
        List<Integer> mine = houses(s, num(u, "id"));
        if (p != null) { mine.remove((Integer) num(p, "id_house")); mine.add(0, num(p, "id_house")); }
        for (int id : mine) {
            JsonObject rule = rule(s, id), h = s.find("houses", "id", "" + id);
            if (rule == null) continue;
            JsonObject o = rule.deepCopy();
            o.addProperty("url", base(s) + "seasonpass-apply.php?id_house=" + id);
            o.addProperty("unitid", str(h, "unit"));
            o.addProperty("group_name", str(s.find("groups", "id", str(h, "id_group")), "name"));
            o.addProperty("id_house", id);
            o.addProperty("id_house_member", id);
            hs.add(o);
        }
        JsonObject o = CloudServer.status(1), v = new JsonObject();
        if (p != null) {
            v = p.deepCopy();
            v.addProperty("id_season_pass", num(p, "id"));
            v.add("season_pass_member", p.get("members"));
            v.addProperty("can_edit", num(p, "is_approved") == 0);
            v.addProperty("can_delete", num(p, "is_approved") == 0);
            v.addProperty("can_extend", num(p, "is_approved") == 1 && str(p, "extend_end_date").isEmpty());
        }
        o.add("houses", hs);
        o.add("form_values", v);
        return o;
    }

    /** Checks and stores a submitted request (new when p is null); the reason it is refused, or null. */
    static String submit(CloudServer s, CloudServer.Req r, JsonObject u, JsonObject p) {
        int house = r.i("id_house_member");
        JsonObject rule = houses(s, num(u, "id")).contains(house) ? rule(s, house) : null;
        if (rule == null) return "You may not request a season pass for this unit.";
        boolean type = false;
        for (JsonElement e : rule.getAsJsonArray("types")) type |= str(e.getAsJsonObject(), "translation_key").equals(r.s("type"));
        Date from = parse(r.s("start_date") + " " + r.s("start_time")), to = parse(r.s("end_date") + " " + r.s("end_time"));
        if (r.s("title").trim().isEmpty() || !type || from == null || to == null) return "All fields are required.";
        if (!to.after(from) || to.before(new Date())) return "The validity dates are not valid.";
        if (to.getTime() - from.getTime() > 86400000L * num(rule, "max_days")) return "The validity is longer than " + num(rule, "max_days") + " days.";
        Set<String> req = new java.util.HashSet<>();
        for (JsonElement e : rule.getAsJsonArray("required_fields")) req.add(e.getAsString());
        int next = 1;
        for (JsonElement e : s.table("season_passes")) for (JsonElement m : e.getAsJsonObject().getAsJsonArray("members")) next = Math.max(next, num(m.getAsJsonObject(), "id_season_pass_member") + 1);
        JsonArray members = new JsonArray();
        for (int i = 0; r.p.containsKey("holder_name[" + i + "]"); i++) {
            JsonObject old = null, m = new JsonObject();
            if (p != null) for (JsonElement e : p.getAsJsonArray("members")) if (num(e.getAsJsonObject(), "id_season_pass_member") == r.i("holder_id[" + i + "]")) old = e.getAsJsonObject();
            m.addProperty("id_season_pass_member", old != null ? num(old, "id_season_pass_member") : next++);
            for (String[] f : HOLDER) {
                m.addProperty(f[0], r.s(f[1] + "[" + i + "]").trim());
                if (req.contains(f[0]) && str(m, f[0]).isEmpty()) return "Season pass holder " + (i + 1) + ": the " + f[0].replace('_', ' ') + " is required.";
            }
            for (String f : new String[]{"photo", "ic_photo", "other_file"}) {
                byte[] b = r.files.get(f + "[" + i + "]");
                String url = str(old, f + "_url");
                if (b != null) {
                    String key = "seasonpass/" + num(m, "id_season_pass_member") + "_" + f + "_" + r.s("holder_" + f + "_filename[" + i + "]");
                    s.uploads.put(key, b);
                    url = base(s) + "upload/" + key;
                } else if (r.s("holder_" + f + "_filename[" + i + "]").isEmpty() || !url.endsWith("/" + r.s("holder_" + f + "_filename[" + i + "]"))) url = "";
                if (req.contains(f.equals("photo") ? "face_photo" : f) && url.isEmpty()) return "Season pass holder " + (i + 1) + ": the " + f.replace('_', ' ') + " is required.";
                m.addProperty(f + "_url", url);
            }
            members.add(m);
        }
        if (members.size() == 0 || members.size() > num(rule, "max_holder")) return "Add 1 to " + num(rule, "max_holder") + " season pass holders.";
        if (p == null) {
            p = new JsonObject();
            p.addProperty("id", s.nextId("season_passes"));
            p.addProperty("userid", num(u, "id"));
            p.addProperty("is_approved", 0);
            p.addProperty("created", now());
            s.table("season_passes").add(p);
        }
        p.addProperty("id_house", house);
        for (String k : new String[]{"title", "type", "start_date", "start_time", "end_date", "end_time", "agreed_to_url"}) p.addProperty(k, r.s(k));
        p.addProperty("status_last_update", now());
        p.add("members", members);
        return null;
    }

    /** get_all: the user's requests and, for approved ones, a row for each holder's pass. */
    static JsonObject passList(CloudServer s, JsonObject u) {
        JsonArray a = new JsonArray();
        for (JsonElement e : s.table("season_passes")) {
            JsonObject p = e.getAsJsonObject(), h = s.find("houses", "id", str(p, "id_house"));
            if (num(p, "userid") != num(u, "id")) continue;
            JsonObject row = new JsonObject();
            row.addProperty("group_name", str(s.find("groups", "id", str(h, "id_group")), "name"));
            row.addProperty("unitid", str(h, "unit"));
            row.addProperty("id_season_pass", num(p, "id"));
            for (String k : new String[]{"title", "start_date", "start_time", "end_date", "end_time", "is_approved"}) row.add(k, p.get(k));
            row.addProperty("is_expired", parse(str(p, "end_date") + " " + str(p, "end_time")).before(new Date()) ? 1 : 0);
            JsonObject sub = row.deepCopy();
            sub.addProperty("row_type", "submission");
            a.add(sub);
            if (num(p, "is_approved") == 1) for (JsonElement m : p.getAsJsonArray("members")) {
                JsonObject hr = row.deepCopy();
                hr.addProperty("row_type", "holder");
                hr.addProperty("holder_id_season_pass_member", num(m.getAsJsonObject(), "id_season_pass_member"));
                barcode(hr, "holder_", num(m.getAsJsonObject(), "id_season_pass_member"));
                a.add(hr);
            }
        }
        JsonObject o = CloudServer.status(1);
        o.add("season_passes", a);
        return o;
    }

    /** A holder's gate barcode: it changes every 5 minutes, with the seconds it stays valid. */
    static void barcode(JsonObject o, String prefix, int member) {
        long now = System.currentTimeMillis() / 1000, window = 300;
        o.addProperty(prefix + "barcode", "SP" + CloudServer.md5(member + ":" + now / window).substring(0, 10).toUpperCase());
        o.addProperty(prefix + "barcode_valid_secs", window - now % window);
    }

    /** The user's approved pass and its holder with that member id, or null. */
    static JsonObject[] member(CloudServer s, JsonObject u, int id) {
        for (JsonElement e : s.table("season_passes")) {
            JsonObject p = e.getAsJsonObject();
            if (num(p, "is_approved") != 1) continue;
            for (JsonElement m : p.getAsJsonArray("members")) {
                JsonObject x = m.getAsJsonObject();
                if (num(x, "id_season_pass_member") == id && (num(p, "userid") == num(u, "id") || str(x, "email").equalsIgnoreCase(str(u, "email")))) return new JsonObject[]{p, x};
            }
        }
        return null;
    }

    /** The folder's files (0: the group's top level), each folder with its own files. */
    static JsonArray children(CloudServer s, int group, int parent) {
        JsonArray a = new JsonArray();
        for (JsonElement e : s.table("shared_files")) {
            JsonObject f = e.getAsJsonObject();
            if (num(f, "id_group") != group || num(f, "parent_id_file") != parent) continue;
            JsonObject o = f.deepCopy();
            o.remove("text");
            boolean folder = num(f, "is_folder") == 1;
            byte[] b = s.uploads.get("sharedfile/" + str(f, "filename"));
            o.addProperty("is_folder", folder);
            o.addProperty("url", folder ? "" : base(s) + "upload/sharedfile/" + str(f, "filename"));
            o.addProperty("size", b == null ? 0 : Math.round(b.length / 102.4) / 10.0);
            o.addProperty("extension", folder ? "" : str(f, "filename").replaceAll(".*\\.", ""));
            if (folder) o.add("files", children(s, group, num(f, "id_file")));
            a.add(o);
        }
        return a;
    }

    static double metres(double lat, double lng, JsonObject p) {
        double la = Math.toRadians(p.get("latitude").getAsDouble()), lb = Math.toRadians(lat), dl = Math.toRadians(p.get("longitude").getAsDouble() - lng);
        double h = Math.pow(Math.sin((la - lb) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dl / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    /** A one-page PDF document showing the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 50 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder x = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < obj.length; i++) {
            x.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int at = b.length();
        b.append(x).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
