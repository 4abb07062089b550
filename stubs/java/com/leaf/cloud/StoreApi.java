// Part of the cloud replacement server (see CloudServer): the paths of J8 stores, products, cart, orders and coupons,
// the online-payment page of store orders (a billing stand-in: it takes no money, so every payment stays unpaid) and the
// web store's pages.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.leaf.cloud.AccountApi.obj;

class StoreApi {
    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final List<String> ONLINE = List.of("pickup", "delivery"), DELIVERY = List.of("delivery", "cashondelivery");

    static void register(CloudServer s) {
        s.on("store/get-stores.php", r -> {
            JsonObject u = r.user();
            int uid = n(u, "id"), storeid = r.i("storeid");
            List<JsonObject> stores = rows(s, "stores", st -> storeid <= 0 || n(st, "id") == storeid);
            if (storeid <= 0 && r.s("lat").isEmpty() && t(u, "address1").isEmpty()) return CloudServer.status(-2);
            if (!r.s("lat").isEmpty()) {
                double lat = Double.parseDouble(r.s("lat")), lng = Double.parseDouble(r.s("lng"));
                stores.sort(Comparator.comparingDouble(st -> Math.hypot(d(st, "lat") - lat, (d(st, "lng") - lng) * Math.cos(Math.toRadians(lat)))));
            }
            int per = storeid > 0 ? stores.size() + 1 : Math.max(1, r.i("itemsperpage")), from = (Math.max(1, r.i("page")) - 1) * per;
            JsonArray list = new JsonArray();
            for (int i = from; i < Math.min(stores.size(), from + per); i++) list.add(storeJson(s, stores.get(i), uid));
            JsonObject o = CloudServer.status(1);
            o.add("store", list);
            o.add("category", s.table("store_categories"));
            o.addProperty("hasnextpage", from + per < stores.size());
            o.addProperty("myleafpoints", points(s, uid));
            return o;
        });

        s.on("store/favorite.php", r -> {
            int uid = n(r.user(), "id");
            if (s.find("stores", "id", r.s("storeid")) == null) return CloudServer.error(-1, "This store is not found.");
            JsonArray favs = s.table("store_favorites");
            for (int i = favs.size() - 1; i >= 0; i--) {
                JsonObject f = favs.get(i).getAsJsonObject();
                if (n(f, "userid") == uid && n(f, "storeid") == r.i("storeid") && n(f, "productid") == r.i("productid")) favs.remove(i);
            }
            if (r.i("fav") == 1) favs.add(obj("userid", uid, "storeid", r.i("storeid"), "productid", r.i("productid")));
            return CloudServer.status(1);
        });

        s.on("store/store-view.php", r -> {
            s.table("store_views").add(obj("userid", n(r.user(), "id"), "storeid", r.i("storeid"), "productid", r.i("productid"), "date", now()));
            return CloudServer.status(1);
        });

        s.on("store/order-product.php", r -> order(s, r));

        s.on("store/check-payment.php", r -> {
            JsonObject pay = s.find("store_payments", "id", r.s("paymentid"));
            if (pay == null || n(pay, "userid") != n(r.user(), "id") || n(pay, "storeid") != r.i("storeid")) return CloudServer.error(-1, "This payment is not found.");
            JsonObject o = CloudServer.status(1);
            o.addProperty("paid", b(pay, "paid"));
            return o;
        });

        s.on("store/my-purchase.php", r -> {
            int uid = n(r.user(), "id");
            if (r.p.containsKey("rate")) {
                for (JsonObject c : rows(s, "gp_coupons", c -> n(c, "userid") == uid)) {
                    for (JsonElement e : c.getAsJsonArray("usedhistory")) {
                        JsonObject use = e.getAsJsonObject();
                        if (n(use, "transactionid") != r.i("transactionid")) continue;
                        if (n(use, "rating") > 0) return CloudServer.error(-1, "This purchase is already rated.");
                        if (r.i("rate") < 1 || r.i("rate") > 5) return CloudServer.error(-1, "Please give 1 to 5 stars.");
                        use.addProperty("rating", r.i("rate"));
                        return CloudServer.status(1);
                    }
                }
                return CloudServer.error(-1, "This purchase is not found.");
            }
            List<JsonObject> entries = checkouts(s, 0, o -> n(o, "userid") == uid, false);
            for (JsonObject c : rows(s, "gp_coupons", c -> n(c, "userid") == uid)) entries.add(coupon(s, c, false));
            return page(r, entries, "purchase");
        });

        s.on("store/customer-orders.php", r -> {
            int uid = n(r.user(), "id");
            JsonObject st = s.find("stores", "id", r.s("storeid"));
            if (st == null) return CloudServer.error(-1, "This store is not found.");
            boolean owner = n(st, "owner") == uid, ownerMode = r.s("mode").equals("storeowner");
            if (ownerMode && !owner) return CloudServer.error(-1, "Only the store owner can see its customer orders.");
            int orderid = r.i("orderid");
            JsonObject wanted = orderid > 0 ? s.find("store_orders", "id", "" + orderid) : null;
            List<JsonObject> entries = checkouts(s, orderid, o -> n(o, "storeid") == n(st, "id") && (orderid > 0
                    ? wanted != null && n(o, "checkout") == n(wanted, "checkout") && (owner || n(o, "userid") == uid)
                    : ownerMode || n(o, "userid") == uid), ownerMode);
            if (!ownerMode && orderid <= 0) {
                for (JsonObject c : rows(s, "gp_coupons", c -> n(c, "userid") == uid && n(c, "storeid") == n(st, "id"))) entries.add(coupon(s, c, false));
            }
            JsonObject o = page(r, entries, "orders");
            o.addProperty("storename", t(st, "name"));
            o.addProperty("currency", t(st, "currency"));
            return o;
        });

        s.on("store/gp-coupon.php", r -> {
            int uid = n(r.user(), "id");
            JsonObject c = s.find("gp_coupons", "id", r.s("couponid"));
            if (c == null) return CloudServer.error(-1, "This coupon is not found.");
            if (n(s.find("stores", "id", t(c, "storeid")), "owner") != uid) return CloudServer.error(-1, "Only the coupon's store can verify it.");
            if (r.s("action").equals("get")) {
                JsonObject o = coupon(s, c, true);
                o.addProperty("status_code", 1);
                return o;
            }
            if (!r.s("action").equals("use")) return CloudServer.status(-1);
            int left = n(c, "quantity"), tid = 0;
            for (JsonElement e : c.getAsJsonArray("usedhistory")) left -= n(e.getAsJsonObject(), "quantity");
            if (r.i("qty") <= 0 || r.i("qty") > left) return CloudServer.error(-1, "Only " + left + " left on this coupon.");
            for (JsonObject x : rows(s, "gp_coupons", x -> true))
                for (JsonElement e : x.getAsJsonArray("usedhistory")) tid = Math.max(tid, n(e.getAsJsonObject(), "transactionid"));
            c.getAsJsonArray("usedhistory").add(obj("transactionid", tid + 1, "quantity", r.i("qty"), "rating", 0, "date", now()));
            return CloudServer.status(1);
        });

        s.on("store/parse-url.php", r -> {
            r.user();
            String url = r.s("url").toLowerCase().replaceAll("[?#].*", "");
            for (JsonObject st : rows(s, "stores", st -> !t(st, "website").isEmpty())) {
                String site = t(st, "website").toLowerCase().replaceAll("/+$", "");
                if (!(url + "/").startsWith(site + "/")) continue;
                JsonObject o = CloudServer.status(1);
                o.addProperty("storeid", n(st, "id"));
                String rest = url.substring(site.length()).replaceAll("^/+|/+$", "");
                JsonObject p = rest.matches("[0-9]+") ? s.find("store_products", "id", rest) : null;
                o.addProperty("productid", p != null && n(p, "storeid") == n(st, "id") ? n(p, "id") : 0);
                return o;
            }
            return CloudServer.status(-2);
        });

        CloudServer.Handler otherPayments = s.pages.get("payment-prepare.php");
        s.page("payment-prepare.php", r -> {
            if (!r.s("type").equals("onlineorder"))
                return otherPayments != null ? otherPayments.handle(r) : html("Payment", "<p>This payment is not found.</p>");
            JsonObject pay = s.find("store_payments", "id", Transit.dismiss(r.s("paymentid")));
            JsonObject st = pay == null ? null : s.find("stores", "id", t(pay, "storeid"));
            if (st == null || n(st, "id") != r.i("storeid")) return html("Payment", "<p>This payment is not found.</p>");
            return html("Payment", "<p>" + esc(t(st, "name")) + "</p><p>Amount to pay: " + esc(t(st, "currency")) + " " + money(d(pay, "amount"))
                    + "</p><p>" + (b(pay, "paid") ? "This payment is complete." : "Online payment can't be taken here: this payment stays unpaid.")
                    + "</p><p><a href=\"payment-cancel.php\">Back to the app</a></p>");
        });

        for (String tab : new String[]{"", "category-lists", "carts", "my-page", "search-histories", "search-results"})
            s.page("web_store/" + tab, r -> { synchronized (s) { return webStore(s, r, tab); } });
    }

    /** Checks the cart against the store and its products and splits it into one order per delivery method; mode review
     * answers the totals, getpaymentid opens a payment for the online-paid orders, no mode places the orders. */
    static JsonObject order(CloudServer s, CloudServer.Req r) {
        int uid = n(r.user(), "id");
        JsonObject st = s.find("stores", "id", r.s("storeid"));
        if (st == null) return CloudServer.error(-1, "This store is not found.");
        if (!b(st, "alloworder_whenclosed") && !isOpen(st, LocalDateTime.now())) return CloudServer.status(-2);
        JsonArray cart;
        try { cart = JsonParser.parseString(r.s("cart")).getAsJsonArray(); } catch (RuntimeException e) { return CloudServer.status(-1); }
        Map<String, JsonObject> orders = new LinkedHashMap<>();
        Map<Integer, Integer> bought = new LinkedHashMap<>();
        int pointsUsed = 0;
        for (JsonElement e : cart) {
            JsonObject c = e.getAsJsonObject(), p = s.find("store_products", "id", t(c, "productid"));
            int q = n(c, "quantity"), lp = n(c, "leafpoints");
            String method = t(c, "deliverymethod");
            if (p == null || n(p, "storeid") != n(st, "id") || !b(p, "alloworder")) return CloudServer.status(-3);
            if (!b(p, "allow" + method) || ONLINE.contains(method) && !b(st, "acceptonlinepayment"))
                return CloudServer.error(-1, t(p, "name") + ": this way of getting it is not offered.");
            if (q < n(p, "minorder") || q > n(p, "maxorder")) return CloudServer.error(-1, t(p, "name") + ": order " + n(p, "minorder") + " to " + n(p, "maxorder") + ".");
            if (lp < 0 || lp > 0 && (lp > n(p, "maxleafpoints") * q || n(st, "leafpointsvalue") <= 0)) return CloudServer.error(-1, t(p, "name") + ": too many Leaf Points.");
            bought.merge(n(p, "id"), q, Integer::sum);
            if (n(p, "stockquantity") >= 0 && bought.get(n(p, "id")) > n(p, "stockquantity")) return CloudServer.status(-3);
            double unit = price(p), discount = lp > 0 ? lp / d(st, "leafpointsvalue") : 0, line = unit * q - discount;
            JsonArray attrs = new JsonArray();
            for (JsonElement a : c.has("attributes") ? c.getAsJsonArray("attributes") : new JsonArray()) {
                JsonObject attr = null;
                for (JsonElement x : p.getAsJsonArray("attributes")) if (n(x.getAsJsonObject(), "attrid") == a.getAsInt()) attr = x.getAsJsonObject();
                if (attr == null) return CloudServer.error(-1, t(p, "name") + ": this choice is no longer offered.");
                attrs.add(obj("attrid", n(attr, "attrid"), "name", t(attr, "name"), "price", d(attr, "price") * q, "photo", t(attr, "photo")));
                line += d(attr, "price") * q;
            }
            pointsUsed += lp;
            JsonObject o = orders.computeIfAbsent(method, m -> obj("delivery_method", m, "subtotal", 0, "delivery_weight", 0, "leaf_points_used", 0, "items", new JsonArray()));
            o.getAsJsonArray("items").add(obj("productid", n(p, "id"), "name", t(p, "name"), "photo", t(p, "photos").split(",")[0], "quantity", q,
                    "unitprice_beforediscount", unit, "leafpoints", lp, "totaldiscount", discount, "attributes", attrs));
            o.addProperty("subtotal", d(o, "subtotal") + line);
            o.addProperty("delivery_weight", d(o, "delivery_weight") + d(p, "weight") * q);
            o.addProperty("leaf_points_used", n(o, "leaf_points_used") + lp);
        }
        if (orders.isEmpty()) return CloudServer.error(-1, "Your cart is empty.");
        if (pointsUsed > points(s, uid)) return CloudServer.error(-1, "You don't have enough Leaf Points.");

        JsonObject addr = null, loc = null;
        double deliverySubtotal = 0, freeFrom = -1;
        for (String m : DELIVERY) if (orders.containsKey(m)) deliverySubtotal += d(orders.get(m), "subtotal");
        if (orders.containsKey("delivery") || orders.containsKey("cashondelivery")) {
            try { addr = JsonParser.parseString(r.s("deliveryaddress")).getAsJsonObject(); } catch (RuntimeException e) { addr = new JsonObject(); }
            if (t(addr, "address1").trim().isEmpty()) return CloudServer.error(-1, "Please fill in the delivery address.");
            for (JsonObject l : rows(st, "deliverylocations")) {
                if (n(l, "countryid") != n(addr, "countryid") || n(l, "stateid") != n(addr, "stateid")) continue;
                if (t(l, "city").equalsIgnoreCase(t(addr, "city"))) { loc = l; break; }
                if (t(l, "city").isEmpty()) loc = l;
            }
            if (loc == null) return CloudServer.error(-1, "The store does not deliver to this address.");
            for (JsonObject range : rows(loc, "costrange")) if (d(range, "cost") <= 0 && (freeFrom < 0 || d(range, "order_total_more_than") < freeFrom)) freeFrom = d(range, "order_total_more_than");
        }
        boolean free = freeFrom >= 0 && deliverySubtotal >= freeFrom;
        JsonObject company = null;
        if (orders.containsKey("cashoncommunitypickup")) {
            for (JsonObject cp : rows(st, "communitypickuplocations")) if (n(cp, "companyid") == r.i("communitypickupcompanyid")) company = cp;
            if (company == null) return CloudServer.error(-1, "Please choose a community pickup place.");
        }
        double total = 0, online = 0, weight = 0;
        for (JsonObject o : orders.values()) {
            boolean delivered = DELIVERY.contains(t(o, "delivery_method"));
            double locCost = 0, weightCost = 0;
            if (delivered && !free) {
                double best = -1;
                for (JsonObject range : rows(loc, "costrange"))
                    if (d(range, "order_total_more_than") <= d(o, "subtotal") && d(range, "order_total_more_than") > best) { best = d(range, "order_total_more_than"); locCost = d(range, "cost"); }
                JsonObject tier = null;
                double kg = d(o, "delivery_weight");
                for (JsonObject w : rows(st, "weightcosts")) {
                    boolean fits = d(w, "weight") >= kg;
                    if (tier == null || fits && (d(tier, "weight") < kg || d(w, "weight") < d(tier, "weight")) || !fits && d(tier, "weight") < kg && d(w, "weight") > d(tier, "weight")) tier = w;
                }
                weightCost = tier == null ? 0 : d(tier, "cost");
            }
            o.addProperty("delivery_cost_by_location", delivered);
            o.addProperty("delivery_cost_by_weight", delivered && st.getAsJsonArray("weightcosts").size() > 0);
            o.addProperty("delivery_location_cost", locCost);
            o.addProperty("delivery_weight_cost", weightCost);
            o.addProperty("total_price", round(d(o, "subtotal") + locCost + weightCost));
            o.addProperty("document_status", 0);
            total += d(o, "total_price");
            if (delivered) weight += d(o, "delivery_weight");
            if (ONLINE.contains(t(o, "delivery_method"))) online += d(o, "total_price");
        }
        total = round(total);
        online = round(online);
        String mode = r.s("mode");
        if (mode.equals("review")) {
            JsonArray shown = new JsonArray();
            for (JsonObject o : orders.values()) {
                JsonObject x = o.deepCopy();
                for (JsonObject item : rows(x, "items")) {
                    JsonArray ids = new JsonArray();
                    for (JsonObject a : rows(item, "attributes")) ids.add(n(a, "attrid"));
                    item.add("attributes", ids);
                }
                shown.add(x);
            }
            return obj("status_code", 1, "company_name", t(st, "name"), "currency_name", t(st, "currency_name"), "currency_code", t(st, "currency_code"),
                    "total_price", total, "total_delivery_weight", weight, "total_online_payment", online, "free_delivery", free,
                    "amount_until_free_delivery", freeFrom < 0 ? -1 : round(Math.max(0, freeFrom - deliverySubtotal)), "orders", shown);
        }
        if (mode.equals("getpaymentid")) {
            if (online <= 0) return CloudServer.error(-1, "Nothing in this cart is paid online.");
            int id = s.nextId("store_payments");
            s.table("store_payments").add(obj("id", id, "userid", uid, "storeid", n(st, "id"), "amount", online, "paid", false, "paiddate", "", "checkout", 0));
            return obj("status_code", 1, "id_payment", id);
        }
        JsonObject pay = s.find("store_payments", "id", r.s("paymentid"));
        if (online > 0 && (r.i("paid") != 1 || pay == null || n(pay, "userid") != uid || n(pay, "storeid") != n(st, "id") || !b(pay, "paid")
                || n(pay, "checkout") != 0 || Math.abs(d(pay, "amount") - online) > 0.005))
            return CloudServer.error(-1, "The online payment for this order is not complete.");

        int checkout = 1, firstId = s.nextId("store_orders");
        for (JsonObject o : rows(s, "store_orders", o -> true)) checkout = Math.max(checkout, n(o, "checkout") + 1);
        if (pay != null && online > 0) pay.addProperty("checkout", checkout);
        for (Map.Entry<Integer, Integer> e : bought.entrySet()) {
            JsonObject p = s.find("store_products", "id", "" + e.getKey());
            if (n(p, "stockquantity") >= 0) p.addProperty("stockquantity", n(p, "stockquantity") - e.getValue());
        }
        if (pointsUsed > 0) {
            int id = 0;
            for (JsonObject x : rows(s, "points_transactions", x -> true)) id = Math.max(id, n(x, "id_points_transaction"));
            s.table("points_transactions").add(obj("id_points_transaction", id + 1, "userid", uid, "reason", "Used at " + t(st, "name"),
                    "transaction_value", -pointsUsed, "entry_date", now(), "erp_id_order", firstId, "erp_id_company", n(st, "id")));
        }
        String address = "";
        if (addr != null) {
            JsonObject saved = obj("id_country", n(addr, "countryid"), "country", t(addr, "country"), "id_state", n(addr, "stateid"), "state", t(addr, "state"),
                    "postcode", t(addr, "postcode"), "city", t(addr, "city"), "address1", t(addr, "address1"), "address2", t(addr, "address2"));
            JsonArray book = s.table("store_addresses");
            for (int i = book.size() - 1; i >= 0; i--)
                if (n(book.get(i).getAsJsonObject(), "userid") == uid && n(book.get(i).getAsJsonObject(), "storeid") == n(st, "id")) book.remove(i);
            book.add(obj("userid", uid, "storeid", n(st, "id"), "address", saved));
            for (String k : new String[]{"address1", "address2", "city", "postcode", "state", "country"})
                if (!t(addr, k).trim().isEmpty()) address += (address.isEmpty() ? "" : ", ") + t(addr, k).trim();
        }
        JsonArray created = new JsonArray();
        for (JsonObject o : orders.values()) {
            int id = s.nextId("store_orders");
            String method = t(o, "delivery_method"), doc = String.format("%s-%06d", t(st, "name").replaceAll("[^A-Z]", ""), id);
            boolean paid = ONLINE.contains(method);
            s.table("store_orders").add(obj("id", id, "checkout", checkout, "storeid", n(st, "id"), "userid", uid, "date", now(), "documentnumber", doc,
                    "deliverymethod", method, "orderstatus", "in process", "remark", r.s("remark"), "items", o.get("items"),
                    "subtotal", round(d(o, "subtotal")), "totaltax", 0, "deliverylocationcost", d(o, "delivery_location_cost"),
                    "deliveryweightcost", d(o, "delivery_weight_cost"), "totalprice", d(o, "total_price"),
                    "deliveryaddress", DELIVERY.contains(method) ? address : "", "deliveryarrivaloptionid", DELIVERY.contains(method) ? r.i("deliveryarrivaloptionid") : 0,
                    "deliverytrackingurl", "", "communitypickupcompanyid", method.equals("cashoncommunitypickup") ? n(company, "companyid") : 0,
                    "communitypickuparrivaloptionid", method.equals("cashoncommunitypickup") ? r.i("communitypickuparrivaloptionid") : 0,
                    "pickuptime", method.contains("pickup") && !method.contains("community") ? r.s("pickuptime") : "",
                    "paymentid", paid ? n(pay, "id") : 0, "paid", paid, "paiddate", paid ? t(pay, "paiddate") : ""));
            created.add(obj("orderid", id, "documentnumber", doc));
        }
        return obj("status_code", 1, "neworders", created);
    }

    /** Purchases or orders, newest first, one page after lastloadedtimestamp (epoch seconds, 0 for the first page). */
    static JsonObject page(CloudServer.Req r, List<JsonObject> entries, String key) {
        entries.sort(Comparator.comparing((JsonObject e) -> t(e, "date")).reversed());
        long after = r.i("lastloadedtimestamp"), last = after;
        int per = r.i("itemsperpage") > 0 ? r.i("itemsperpage") : 30, left = 0;
        JsonArray list = new JsonArray();
        for (JsonObject e : entries) {
            long at = epoch(t(e, "date"));
            if (after > 0 && at >= after) continue;
            if (list.size() < per) { list.add(e); last = at; } else left++;
        }
        return obj("status_code", 1, "lastloadedtimestamp", last, "hasmore", left > 0, key, list);
    }

    /** The store orders as the app shows them: one entry per checkout (led by the order asked for, if any), its other
     * orders under splittedorders. */
    static List<JsonObject> checkouts(CloudServer s, int first, java.util.function.Predicate<JsonObject> which, boolean ownerView) {
        Map<Integer, JsonObject> byCheckout = new LinkedHashMap<>();
        List<JsonObject> orders = rows(s, "store_orders", which);
        orders.sort(Comparator.comparing(o -> n(o, "id") != first));
        for (JsonObject o : orders) {
            JsonObject shown = orderJson(s, o, ownerView), main = byCheckout.get(n(o, "checkout"));
            if (main == null) { shown.add("splittedorders", new JsonArray()); byCheckout.put(n(o, "checkout"), shown); }
            else main.getAsJsonArray("splittedorders").add(shown);
        }
        return new ArrayList<>(byCheckout.values());
    }

    static JsonObject orderJson(CloudServer s, JsonObject o, boolean ownerView) {
        JsonObject st = s.find("stores", "id", t(o, "storeid")), x = o.deepCopy();
        x.addProperty("type", "storeorder");
        x.addProperty("orderid", n(o, "id"));
        x.addProperty("storename", t(st, "name"));
        x.addProperty("storephotos", t(st, "photos"));
        x.addProperty("currency", t(st, "currency"));
        x.add(ownerView ? "orderuser" : "storeowner", person(s, ownerView ? n(o, "userid") : n(st, "owner")));
        for (JsonObject a : rows(st, "deliveryarrivaloptions")) {
            if (n(a, "optionid") == n(o, "deliveryarrivaloptionid")) x.add("deliveryarrivaltime", a);
            if (n(a, "optionid") == n(o, "communitypickuparrivaloptionid")) x.add("communitypickuparrivaltime", a);
        }
        for (JsonObject c : rows(st, "communitypickuplocations"))
            if (n(c, "companyid") == n(o, "communitypickupcompanyid")) x.addProperty("communitypickupcompany", t(c, "companyname"));
        return x;
    }

    /** A coupon as its holder sees it (the store's owner named), or as the store that verifies it sees it (the holder named). */
    static JsonObject coupon(CloudServer s, JsonObject c, boolean forStore) {
        JsonObject st = s.find("stores", "id", t(c, "storeid")), x = c.deepCopy();
        x.addProperty("type", "gpcoupon");
        x.addProperty("couponid", n(c, "id"));
        x.addProperty("currency", t(st, "currency"));
        x.addProperty("storename", t(st, "name"));
        x.addProperty("storephotos", t(st, "photos"));
        x.add(forStore ? "couponowner" : "storeowner", person(s, forStore ? n(c, "userid") : n(st, "owner")));
        return x;
    }

    /** For a scanned coupon code: the coupon as the scanning user may see it (type mygpcoupon for its holder, gpcoupon for
     * its store's owner), or null. */
    static JsonObject scannedCoupon(CloudServer s, int uid, String code) {
        JsonObject c = s.find("gp_coupons", "uniqueid", code.trim());
        if (c == null) return null;
        if (n(c, "userid") == uid) { JsonObject x = coupon(s, c, false); x.addProperty("type", "mygpcoupon"); return x; }
        return n(s.find("stores", "id", t(c, "storeid")), "owner") == uid ? coupon(s, c, true) : null;
    }

    static JsonObject storeJson(CloudServer s, JsonObject st, int uid) {
        JsonObject o = st.deepCopy(), cat = s.find("store_categories", "id", t(st, "catid"));
        int id = n(st, "id");
        o.addProperty("catname", t(cat, "name"));
        o.addProperty("catname_transkey", t(cat, "transkey"));
        o.add("owner", person(s, n(st, "owner")));
        o.addProperty("favorite", favorite(s, uid, id, 0));
        o.addProperty("loaded_all_products", true);
        o.addProperty("id_customer", uid);
        JsonArray products = new JsonArray();
        for (JsonObject p : rows(s, "store_products", p -> n(p, "storeid") == id)) {
            JsonObject x = p.deepCopy();
            x.addProperty("favorite", favorite(s, uid, id, n(p, "id")));
            products.add(x);
        }
        o.add("product", products);
        for (JsonObject a : rows(s, "store_addresses", a -> n(a, "userid") == uid && n(a, "storeid") == id)) o.add("customer_address", a.get("address"));
        return o;
    }

    /** The web store: its products, categories, a cart and searches kept per secret_token. */
    static String webStore(CloudServer s, CloudServer.Req r, String tab) {
        JsonObject st = s.find("stores", "id", r.s("store_id"));
        if (st == null) return html("Store", "<p>This store is not found.</p>");
        String q = "?secret_token=" + java.net.URLEncoder.encode(r.s("secret_token"), java.nio.charset.StandardCharsets.UTF_8) + "&store_id=" + n(st, "id");
        List<JsonObject> products = rows(s, "store_products", p -> n(p, "storeid") == n(st, "id"));
        StringBuilder b = new StringBuilder();
        if (tab.equals("search-results")) {
            String term = r.s("search").trim().toLowerCase();
            s.table("webstore_searches").add(obj("token", r.s("secret_token"), "storeid", n(st, "id"), "search", r.s("search").trim(), "date", now()));
            products.removeIf(p -> !(t(p, "name") + " " + t(p, "desc") + " " + t(p, "catname")).toLowerCase().contains(term));
            if (products.isEmpty()) b.append("<p>No products match.</p>");
        }
        if (tab.isEmpty() || tab.equals("search-results") || tab.equals("category-lists")) {
            String cat = null;
            for (JsonObject p : products) {
                if (tab.equals("category-lists") && !t(p, "catname").equals(cat)) b.append("<h3>").append(esc(cat = t(p, "catname"))).append("</h3>");
                b.append("<p>").append(esc(t(p, "name"))).append(" &middot; ").append(esc(t(st, "currency"))).append(' ').append(money(price(p)))
                        .append(" <a href=\"carts").append(q).append("&add=").append(n(p, "id")).append("\">Add to cart</a></p>");
            }
        }
        if (tab.equals("carts") || tab.equals("my-page")) {
            List<JsonObject> cart = rows(s, "webstore_carts", c -> t(c, "token").equals(r.s("secret_token")) && n(c, "storeid") == n(st, "id"));
            JsonObject add = s.find("store_products", "id", r.s("add"));
            if (tab.equals("carts") && add != null && n(add, "storeid") == n(st, "id")) {
                JsonObject line = null;
                for (JsonObject c : cart) if (n(c, "productid") == n(add, "id")) line = c;
                if (line == null) { s.table("webstore_carts").add(line = obj("token", r.s("secret_token"), "storeid", n(st, "id"), "productid", n(add, "id"), "quantity", 0)); cart.add(line); }
                line.addProperty("quantity", n(line, "quantity") + 1);
            }
            double total = 0;
            int count = 0;
            for (JsonObject c : cart) {
                JsonObject p = s.find("store_products", "id", t(c, "productid"));
                total += price(p) * n(c, "quantity");
                count += n(c, "quantity");
                if (tab.equals("carts")) b.append("<p>").append(esc(t(p, "name"))).append(" x ").append(n(c, "quantity")).append("</p>");
            }
            b.append("<p>").append(count).append(" items in the cart &middot; ").append(esc(t(st, "currency"))).append(' ').append(money(total)).append("</p>");
        }
        if (tab.equals("search-histories") || tab.equals("my-page")) {
            List<JsonObject> searches = rows(s, "webstore_searches", x -> t(x, "token").equals(r.s("secret_token")) && n(x, "storeid") == n(st, "id"));
            if (searches.isEmpty()) b.append("<p>No searches yet.</p>");
            for (int i = searches.size() - 1; i >= 0; i--) {
                String term = t(searches.get(i), "search");
                b.append("<p><a href=\"search-results").append(q).append("&search=").append(java.net.URLEncoder.encode(term, java.nio.charset.StandardCharsets.UTF_8))
                        .append("\">").append(esc(term)).append("</a></p>");
            }
        }
        return html(t(st, "name"), b.toString());
    }

    static boolean isOpen(JsonObject st, LocalDateTime now) {
        JsonArray week = st.getAsJsonArray("openinghours");
        if (week == null) return false;
        for (int back = 0; back <= 1; back++) {
            LocalDateTime day = now.minusDays(back);
            JsonElement slots = week.size() > day.getDayOfWeek().getValue() - 1 ? week.get(day.getDayOfWeek().getValue() - 1) : null;
            for (JsonElement e : slots == null ? new JsonArray() : slots.getAsJsonArray()) {
                LocalDateTime from = day.toLocalDate().atTime(LocalTime.parse(t(e.getAsJsonObject(), "start"))),
                        to = day.toLocalDate().atTime(LocalTime.parse(t(e.getAsJsonObject(), "end"))).plusSeconds(59);
                if (!to.isAfter(from)) to = to.plusDays(1);
                if (!now.isBefore(from) && now.isBefore(to)) return true;
            }
        }
        return false;
    }

    static int points(CloudServer s, int uid) {
        int sum = 0;
        for (JsonObject x : rows(s, "points_transactions", x -> n(x, "userid") == uid)) sum += n(x, "transaction_value");
        return sum;
    }

    static boolean favorite(CloudServer s, int uid, int storeid, int productid) {
        return !rows(s, "store_favorites", f -> n(f, "userid") == uid && n(f, "storeid") == storeid && n(f, "productid") == productid).isEmpty();
    }

    static JsonObject person(CloudServer s, int uid) {
        JsonObject u = s.find("users", "id", "" + uid);
        return obj("userid", uid, "name", t(u, "name"), "md5", u != null && u.has("md5") ? t(u, "md5") : "0", "email", t(u, "email"));
    }

    static double price(JsonObject p) {
        double normal = Math.max(0, d(p, "normalprice")), off = d(p, "discountedprice");
        return off > 0 && off < normal ? off : normal;
    }

    static List<JsonObject> rows(CloudServer s, String table, java.util.function.Predicate<JsonObject> which) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.table(table)) if (which.test(e.getAsJsonObject())) list.add(e.getAsJsonObject());
        return list;
    }

    static List<JsonObject> rows(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) list.add(e.getAsJsonObject());
        return list;
    }

    static String t(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
    static double d(JsonObject o, String k) { try { return Double.parseDouble(t(o, k)); } catch (NumberFormatException e) { return 0; } }
    static int n(JsonObject o, String k) { return (int) d(o, k); }
    static boolean b(JsonObject o, String k) { return o != null && o.has(k) && (t(o, k).equals("true") || t(o, k).equals("1")); }
    static double round(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { return String.format("%.2f", v); }
    static String now() { return LocalDateTime.now().format(SQL); }
    static long epoch(String date) { return LocalDateTime.parse(date, SQL).atZone(ZoneId.systemDefault()).toEpochSecond(); }
    static String esc(String v) { return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String html(String title, String body) { return "<html><head><title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>"; }
}
