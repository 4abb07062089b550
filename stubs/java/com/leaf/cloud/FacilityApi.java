// Part of the cloud replacement server (see CloudServer): the paths of J5 facilities and bookings.
// Other areas add their rows to the mixed booking list by serving "booking-items/<type>" (appointment,
// sys_appointment, guestlist) with a JSON array of the app's items; a guest list made for a booking is a row of the
// "guestlists" table whose "facilitybookingid" names the booking.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.leaf.cloud.AccountApi.groupIds;
import static com.leaf.cloud.AccountApi.now;
import static com.leaf.cloud.AccountApi.num;
import static com.leaf.cloud.AccountApi.str;

class FacilityApi {
    static final String SQL = "yyyy-MM-dd HH:mm:ss", NONE = "0000-00-00 00:00:00";

    static void register(CloudServer s) {
        s.on("iwantto/get-facilities.php", r -> {
            JsonObject u = r.user();
            if (r.p.containsKey("itemid")) return availability(s, r, u);
            JsonArray a = new JsonArray();
            for (JsonElement e : s.table("facilities")) {
                JsonObject f = facility(s, u, num(e.getAsJsonObject(), "id"));
                if (f == null) continue;
                JsonObject x = f.deepCopy();
                x.addProperty("itemid", num(f, "id"));
                x.addProperty("groupname", str(s.find("groups", "id", str(f, "id_group")), "name"));
                x.addProperty("imageurl", imageUrl(s, f));
                a.add(x);
            }
            JsonObject o = CloudServer.status(1);
            o.add("array", a);
            return o;
        });

        s.on("iwantto/book-facility.php", r -> {
            JsonObject u = r.user(), f = facility(s, u, r.i("itemid"));
            Date day = parse(r.s("date"), "yyyy-M-d");
            if (f == null || day == null || r.s("timestart").isEmpty()) return CloudServer.status(-1);
            String[] st = r.s("timestart").split(","), et = r.s("timeend").isEmpty() ? null : r.s("timeend").split(",");
            boolean bySlot = num(f, "is_book_by_slot") == 1, qty = num(f, "type") == 3;
            int q = qty ? r.i("bookquantity") : 1, uid = num(u, "id"), cap = Math.max(1, num(f, "quantity"));
            if (et == null ? bySlot || num(f, "session_mins") == 0 : et.length != st.length) return CloudServer.status(-1);
            List<Date[]> want = new ArrayList<>();
            for (int i = 0; i < st.length; i++) {
                Date a = parse(day(day) + " " + st[i], "yyyy-MM-dd H-m"), b = et == null ? a : parse(day(day) + " " + et[i], "yyyy-MM-dd H-m");
                if (a == null || b == null) return CloudServer.status(-1);
                if (et == null) b = add(a, num(f, "session_mins"));
                else if (!b.after(a)) b = add(b, 1440);
                want.add(new Date[]{a, b});
            }
            if (day.before(parse(day(new Date()), "yyyy-MM-dd"))) return CloudServer.status(9);
            List<Date[]> open = periods(f, day);
            if (open.isEmpty()) return CloudServer.status(3);
            Date early = add(new Date(), num(f, "min_hours_ahead") * 60), late = add(new Date(), num(f, "max_hours_ahead") * 60);
            for (Date[] w : want) {
                boolean in = false;
                for (Date[] p : open) in |= bySlot ? p[0].equals(w[0]) && p[1].equals(w[1]) : !w[0].before(p[0]) && !w[1].after(p[1]);
                boolean passedOk = !f.has("is_start_time_passed_allow_booking") || num(f, "is_start_time_passed_allow_booking") == 1;
                if (!in || w[0].after(late) || w[0].before(early) && !(passedOk && w[1].after(early))) return CloudServer.status(-2);
            }
            if (st.length > Math.max(1, num(f, "max_slot_selection"))) return CloudServer.status(5);
            if (qty && (q < 1 || q > num(f, "max_book_quantity"))) return CloudServer.error(7, "Choose a quantity from 1 to " + num(f, "max_book_quantity") + ".");
            if (num(f, "maxguest") > 0 && r.i("guest") > num(f, "maxguest")) return CloudServer.error(8, "At most " + num(f, "maxguest") + " guests may come.");
            for (Date[] w : want) if (used(s, f, w, uid) > 0) return CloudServer.status(4);
            for (Date[] w : want) {
                int free = cap - used(s, f, w, 0);
                if (q > free) {
                    JsonObject o = CloudServer.status(qty ? 7 : 2);
                    if (qty) {
                        o.addProperty("available_quantity", Math.max(0, free));
                        o.addProperty("error", "Only " + Math.max(0, free) + " left at this time.");
                    }
                    return o;
                }
            }
            double mins = 0;
            for (Date[] w : want) mins += (w[1].getTime() - w[0].getTime()) / 60000.0;
            int guest = Math.max(0, r.i("guest"));
            double fee = round(f.get("fee").getAsDouble() * units(str(f, "fee_per"), want.size(), mins, guest, q));
            double dep = round(f.get("deposit").getAsDouble() * units(str(f, "deposit_per"), want.size(), mins, guest, q));
            double tax = round(fee * (f.has("tax_percentage") ? f.get("tax_percentage").getAsDouble() : 0) / 100);
            JsonObject o = CloudServer.status(1);
            if (r.s("get_payment_amount").equals("1")) {
                o.addProperty("fee_amount", fee);
                o.addProperty("deposit_amount", dep);
                o.addProperty("tax_amount", tax);
                o.addProperty("payment_amount", round(fee + dep + tax));
                return o;
            }
            JsonObject b = new JsonObject();
            JsonArray slots = new JsonArray();
            for (Date[] w : want) {
                JsonArray sl = new JsonArray();
                sl.add(sql(w[0]));
                sl.add(sql(w[1]));
                slots.add(sl);
            }
            b.addProperty("id", s.nextId("facility_bookings"));
            b.addProperty("id_item", num(f, "id"));
            b.addProperty("userid", uid);
            b.add("slots", slots);
            b.addProperty("guest", guest);
            b.addProperty("quantity", q);
            b.addProperty("title", r.s("title"));
            b.addProperty("user_legalname", r.s("user_legalname"));
            b.addProperty("user_ic", r.s("user_ic"));
            b.addProperty("created", now());
            b.addProperty("fee_amount", fee);
            b.addProperty("deposit_amount", dep);
            b.addProperty("tax_amount", tax);
            b.addProperty("total_amount", round(fee + dep + tax));
            b.addProperty("refund_amount", 0);
            b.addProperty("paid", 0);
            b.addProperty("paid_date", NONE);
            b.addProperty("refunded", 0);
            b.addProperty("refunded_date", NONE);
            boolean countdown = f.has("is_pay_immediately") && f.get("is_pay_immediately").getAsBoolean() && fee + dep + tax > 0;
            b.addProperty("unpaid_cancel_date", countdown ? sql(add(new Date(), num(f, "unpaid_cancel_mins"))) : NONE);
            s.table("facility_bookings").add(b);
            o.addProperty("bookingid", num(b, "id"));
            return o;
        });

        s.on("iwantto/get-booking.php", r -> {
            JsonObject u = r.user();
            int uid = num(u, "id");
            if (r.s("type").equals("facility")) {
                JsonObject b = s.find("facility_bookings", "id", "" + r.i("id"));
                if (b == null || num(b, "userid") != uid) return CloudServer.status(-1);
                if (r.s("action").equals("edit")) {
                    if (start(b).before(new Date())) return CloudServer.error(-1, "A past booking can't be changed.");
                    b.addProperty("title", r.s("title"));
                    return CloudServer.status(1);
                }
                JsonObject o = booking(s, b);
                o.addProperty("status_code", 1);
                return o;
            }
            Date day = parse(r.s("date"), "yyyy-M-d");
            if (day == null) return CloudServer.status(-1);
            List<JsonObject> items = new ArrayList<>();
            for (JsonElement e : s.table("facility_bookings")) {
                JsonObject b = e.getAsJsonObject();
                if (num(b, "userid") == uid && active(b)) items.add(booking(s, b));
            }
            for (String kind : new String[]{"appointment", "sys_appointment", "guestlist"}) {
                String a = s.call("booking-items/" + kind, r);
                if (a.startsWith("[")) for (JsonElement e : JsonParser.parseString(a).getAsJsonArray()) items.add(e.getAsJsonObject());
            }
            items.sort((x, y) -> key(x).compareTo(key(y)));
            JsonArray today = new JsonArray(), future = new JsonArray(), past = new JsonArray();
            for (JsonObject x : items) {
                int c = key(x).substring(0, 10).compareTo(day(day));
                (c == 0 ? today : c > 0 ? future : past).add(x);
            }
            JsonArray pastLatestFirst = new JsonArray();
            for (int i = past.size() - 1; i >= 0; i--) pastLatestFirst.add(past.get(i));
            JsonObject o = CloudServer.status(1);
            o.add("today", today);
            o.add("future", future);
            o.add("past", pastLatestFirst);
            return o;
        });

        s.on("iwantto/delete-booking.php", r -> {
            JsonObject u = r.user(), b = s.find("facility_bookings", "id", "" + r.i("bookingid"));
            if (b == null || num(b, "userid") != num(u, "id") || !active(b)) return CloudServer.status(-1);
            if (start(b).before(new Date())) return CloudServer.error(-1, "A booking that has started can't be cancelled.");
            b.addProperty("cancelled", now());
            if (num(b, "paid") == 1) {
                b.addProperty("refunded", 1);
                b.addProperty("refunded_date", now());
                b.addProperty("refund_amount", b.get("total_amount").getAsDouble());
            }
            return CloudServer.status(1);
        });

        // The payment service is a billing stand-in: it takes no payment, and the booking stays unpaid.
        s.page("payment-prepare.php", r -> {
            JsonObject b = r.s("type").equals("facility") ? s.find("facility_bookings", "id", "" + r.i("bookingid")) : null;
            JsonObject f = b == null ? null : s.find("facilities", "id", str(b, "id_item"));
            String what = f == null ? "" : "<p>" + html(str(f, "eqpname")) + ": " + html(str(f, "currency")) + String.format("%.2f", b.get("total_amount").getAsDouble()) + "</p>";
            return "<html><body><h3>Payment</h3>" + what + "<p>Online payment is not available: nothing was charged.</p>"
                    + "<p><a href=\"payment-cancel.php\">Back</a></p></body></html>";
        });
        s.page("payment-cancel.php", r -> "<html><body><p>Payment cancelled.</p></body></html>");
    }

    /** The facility with that id when the user belongs to its group and the group books facilities, else null. */
    static JsonObject facility(CloudServer s, JsonObject u, int id) {
        JsonObject f = s.find("facilities", "id", "" + id), g = f == null ? null : s.find("groups", "id", str(f, "id_group"));
        if (g == null || !groupIds(s, num(u, "id")).contains(num(g, "id"))) return null;
        return g.has("flags") && num(g.getAsJsonObject("flags"), "book_facility_enabled") == 1 ? f : null;
    }

    /** get-facilities.php with itemid and date: the opening periods (or slots) of that day and its confirmed bookings. */
    static JsonObject availability(CloudServer s, CloudServer.Req r, JsonObject u) {
        JsonObject f = facility(s, u, r.i("itemid"));
        Date day = parse(r.s("date"), "yyyy-M-d");
        if (f == null || day == null) return CloudServer.status(-1);
        if (f.has("schedule_to") && day.after(parse(str(f, "schedule_to"), "yyyy-MM-dd"))) return CloudServer.status(-2);
        boolean bySlot = num(f, "is_book_by_slot") == 1;
        JsonArray open = new JsonArray(), booked = new JsonArray();
        for (Date[] p : periods(f, day)) {
            JsonObject x = new JsonObject();
            x.addProperty("opening", time(p[0]));
            x.addProperty("closing", time(p[1]));
            if (bySlot) x.addProperty("quantity_available", Math.max(0, Math.max(1, num(f, "quantity")) - used(s, f, p, 0)));
            open.add(x);
        }
        for (JsonElement e : s.table("facility_bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (num(b, "id_item") != num(f, "id") || !active(b)) continue;
            for (JsonElement sl : b.getAsJsonArray("slots")) {
                if (!sl.getAsJsonArray().get(0).getAsString().startsWith(day(day))) continue;
                JsonObject x = new JsonObject();
                x.addProperty("userid", num(b, "userid"));
                x.addProperty("start_time", sl.getAsJsonArray().get(0).getAsString().substring(11));
                x.addProperty("end_time", sl.getAsJsonArray().get(1).getAsString().substring(11));
                x.addProperty("byyou", num(b, "userid") == num(u, "id"));
                x.addProperty("title", str(b, "title"));
                booked.add(x);
            }
        }
        JsonObject o = CloudServer.status(1);
        o.add("opening_array", open);
        o.addProperty("is_book_by_slot", bySlot ? 1 : 0);
        o.addProperty("minute_per_step", f.has("minute_per_step") ? num(f, "minute_per_step") : 15);
        o.addProperty("session_mins", num(f, "session_mins"));
        o.addProperty("max_slot_selection", Math.max(1, num(f, "max_slot_selection")));
        o.add("booked_array", booked);
        return o;
    }

    /** A booking as the app reads it (FacilityBooking). */
    static JsonObject booking(CloudServer s, JsonObject b) {
        JsonObject f = s.find("facilities", "id", str(b, "id_item")), g = s.find("groups", "id", str(f, "id_group")), o = new JsonObject();
        o.addProperty("type", "facility");
        o.addProperty("bookingid", num(b, "id"));
        o.addProperty("itemid", num(f, "id"));
        o.addProperty("eqptype", num(f, "type"));
        o.addProperty("groupid", num(g, "id"));
        o.addProperty("groupname", str(g, "name"));
        o.addProperty("imageurl", imageUrl(s, f));
        JsonArray starts = new JsonArray(), ends = new JsonArray();
        boolean ongoing = false;
        Date now = new Date();
        for (JsonElement sl : b.getAsJsonArray("slots")) {
            starts.add(sl.getAsJsonArray().get(0));
            ends.add(sl.getAsJsonArray().get(1));
            ongoing |= !now.before(parse(sl.getAsJsonArray().get(0).getAsString(), SQL)) && now.before(parse(sl.getAsJsonArray().get(1).getAsString(), SQL));
        }
        o.add("start_time", starts);
        o.add("end_time", ends);
        o.addProperty("now", ongoing);
        for (String k : new String[]{"title", "guest", "quantity", "fee_amount", "deposit_amount", "tax_amount", "total_amount", "refund_amount", "paid_date", "refunded_date", "unpaid_cancel_date"})
            o.add(k, b.get(k));
        for (String k : new String[]{"eqpname", "eqpdesc", "session_mins", "currency", "currency_code", "tax_name", "pay_online", "is_pay_immediately", "reminder_secs_before", "reminder_on_time"})
            if (f.has(k)) o.add(k, f.get(k));
        o.addProperty("paid", num(b, "paid") == 1);
        o.addProperty("refunded", num(b, "refunded") == 1);
        o.addProperty("show_title", num(f, "request_title") == 1);
        o.addProperty("can_invite_guest", num(g.getAsJsonObject("flags"), "guestlist_enabled") == 1);
        int glid = 0;
        for (JsonElement e : s.table("guestlists")) if (num(e.getAsJsonObject(), "facilitybookingid") == num(b, "id")) glid = num(e.getAsJsonObject(), "id");
        o.addProperty("glid", glid);
        return o;
    }

    /** The periods a facility is open on a day (its slots when booked by slot); none on a closed date or weekday. */
    static List<Date[]> periods(JsonObject f, Date day) {
        List<Date[]> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        if (f.has("closed_dates")) for (JsonElement e : f.getAsJsonArray("closed_dates")) if (e.getAsString().equals(day(day))) return out;
        int step = num(f, "slot_mins");
        for (JsonElement e : f.getAsJsonArray("opening")) {
            JsonObject p = e.getAsJsonObject();
            if (!str(p, "days").contains("" + c.get(Calendar.DAY_OF_WEEK))) continue;
            Date a = parse(day(day) + " " + str(p, "opening"), SQL), b = parse(day(day) + " " + str(p, "closing"), SQL);
            if (!b.after(a)) b = add(b, 1440);
            if (num(f, "is_book_by_slot") == 1 && step > 0) for (Date x = a; !add(x, step).after(b); x = add(x, step)) out.add(new Date[]{x, add(x, step)});
            else out.add(new Date[]{a, b});
        }
        return out;
    }

    /** The quantity of the facility's live bookings that overlap the period (only the user's when uid > 0). */
    static int used(CloudServer s, JsonObject f, Date[] w, int uid) {
        int n = 0;
        for (JsonElement e : s.table("facility_bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (num(b, "id_item") != num(f, "id") || !active(b) || uid > 0 && num(b, "userid") != uid) continue;
            for (JsonElement sl : b.getAsJsonArray("slots")) {
                if (parse(sl.getAsJsonArray().get(0).getAsString(), SQL).before(w[1]) && w[0].before(parse(sl.getAsJsonArray().get(1).getAsString(), SQL))) {
                    n += num(b, "quantity");
                    break;
                }
            }
        }
        return n;
    }

    /** Not cancelled, and not an unpaid booking whose time to pay has run out. */
    static boolean active(JsonObject b) {
        String due = str(b, "unpaid_cancel_date");
        return !b.has("cancelled") && (num(b, "paid") == 1 || due.equals(NONE) || new Date().before(parse(due, SQL)));
    }

    static double units(String per, int sessions, double mins, int guest, int q) {
        return per.equals("hour") ? mins / 60 : per.equals("headcount") ? guest + 1 : per.equals("quantity") ? q : sessions;
    }

    static String key(JsonObject item) {
        if (item.has("visitdate")) return str(item, "visitdate");
        JsonElement t = item.get("start_time");
        return (t.isJsonArray() ? t.getAsJsonArray().get(0).getAsString() : t.getAsString()).replace('T', ' ');
    }

    static Date start(JsonObject b) { return parse(b.getAsJsonArray("slots").get(0).getAsJsonArray().get(0).getAsString(), SQL); }

    static String imageUrl(CloudServer s, JsonObject f) {
        return s.uploads.containsKey(str(f, "image")) ? "http://127.0.0.1:" + s.port() + "/upload/" + str(f, "image") : "";
    }

    static Date parse(String v, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            return f.parse(v);
        } catch (Exception e) {
            return null;
        }
    }

    static String day(Date d) { return new SimpleDateFormat("yyyy-MM-dd").format(d); }
    static String time(Date d) { return new SimpleDateFormat("HH:mm:ss").format(d); }
    static String sql(Date d) { return new SimpleDateFormat(SQL).format(d); }
    static Date add(Date d, int mins) { return new Date(d.getTime() + mins * 60000L); }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String html(String t) { return t.replace("&", "&amp;").replace("<", "&lt;"); }
}
