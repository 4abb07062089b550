// Part of the cloud replacement server (see CloudServer): the paths of J3 chat, friends, search and the XMPP channel.
// Friend lists are the users' comma lists (friends, friendrequests, sentfriendrequests, blocked, locationpublicto),
// kept on both sides (user/set-blocked.php is HomeApi's); what would go out as a push (FCM or XMPP) is written to the
// "pushes" table as EmergencyApi writes it.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import static com.leaf.cloud.AccountApi.*;

/**
 * Registers the chat, sticker, friend, group search, Facebook friend, XMPP and test push paths;
 * handlers take the session's user from r.user() and edit the users, chats, groups, sticker and
 * request tables in place. Friend state is kept as comma lists on each user through has and mark,
 * and befriend, answerRequest and dropRequest keep both users' lists and the friend_requests rows
 * in step. Sends go through send; media stores the upload first and removes it when send does not
 * answer 1. Sticker lookups compare the app's md5 with setMd5, recomputed from the set's files on
 * each call.
 */
class ChatApi {
    static void register(CloudServer s) {
        // The user's incoming chats after lastchatid (the newest incoming one the app holds); -2 when there is none.
        s.on("chat/get-chat-v3.php", r -> {
            JsonObject u = r.user();
            int me = num(u, "id");
            JsonArray chats = new JsonArray(), users = new JsonArray();
            Set<Integer> partners = new java.util.LinkedHashSet<>();
            for (JsonElement e : s.table("chats")) {
                JsonObject c = e.getAsJsonObject();
                int from = num(c, "fromuserid");
                if (num(c, "id") <= r.i("lastchatid") || num(c, "touserid") != me || ids(c, "deleted_by").contains(me) || has(u, "blocked", from)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("chatid", num(c, "id"));
                for (String k : new String[]{"fromuserid", "touserid", "message", "date", "type"}) x.add(k, c.get(k));
                chats.add(x);
                partners.add(from);
            }
            if (chats.size() == 0) return CloudServer.status(-2);
            for (int p : partners) if (user(s, p) != null) users.add(publicUser(user(s, p)));
            JsonObject o = CloudServer.status(1);
            o.add("chat", chats);
            o.add("user", users);
            return o;
        });

        s.on("chat/send-chat.php", r -> r.s("message").isEmpty() ? CloudServer.status(-1) : send(s, r, "text", r.s("message")));
        s.on("chat/send-photo.php", r -> media(s, r, "image", "chatphotos/", ".jpg"));
        s.on("chat/send-audio.php", r -> media(s, r, "audio", "chatsounds/", ".mp3"));
        s.on("chat/send-sticker.php", r -> {
            JsonObject u = r.user(), j;
            try { j = JsonParser.parseString(r.s("stickerjson")).getAsJsonObject(); } catch (RuntimeException e) { return CloudServer.status(-1); }
            return sticker(s, u, str(j, "set"), str(j, "sticker")) == null ? CloudServer.status(-1) : send(s, r, "sticker", r.s("stickerjson"));
        });

        s.on("chat/delete-chat.php", r -> {
            JsonObject u = r.user();
            int me = num(u, "id"), with = r.i("theuserid"), found = 0;
            for (JsonElement e : s.table("chats")) {
                JsonObject c = e.getAsJsonObject();
                int from = num(c, "fromuserid"), to = num(c, "touserid");
                if (from != me && to != me) continue;
                if (r.i("delete_all") == 1 || num(c, "id") == r.i("chatid") || with > 0 && (from == with || to == with)) {
                    if (!ids(c, "deleted_by").contains(me)) c.getAsJsonArray("deleted_by").add(me);
                    found++;
                }
            }
            if (with > 0) mark(u, "deleted_conversations", with, true);
            return CloudServer.status(found > 0 || with > 0 ? 1 : -1);
        });

        s.on("chat/in-chat.php", r -> {
            JsonObject u = r.user(), p = s.find("in_chat", "userid", str(u, "id"));
            if (p == null) s.table("in_chat").add(p = new JsonObject());
            p.addProperty("userid", num(u, "id"));
            p.addProperty("withuserid", r.i("withuserid"));
            p.addProperty("fromstore", r.i("fromstore"));
            p.addProperty("date", now());
            return CloudServer.status(1);
        });

        s.on("user/get-user-data.php", r -> {
            r.user();
            JsonObject p = user(s, r.i("the_id_user"));
            if (p == null) return CloudServer.status(-1);
            JsonObject o = CloudServer.status(1);
            o.add("user", publicUser(p));
            return o;
        });

        s.on("sticker/refresh-stickers.php", r -> {
            JsonObject u = r.user();
            JsonArray sets = new JsonArray(), stickers = new JsonArray();
            for (JsonElement e : s.table("sticker_sets")) {
                JsonObject set = e.getAsJsonObject();
                if (!mayUse(s, u, set)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("setid", num(set, "id"));
                x.addProperty("md5", setMd5(s, set));
                x.addProperty("name", str(set, "name"));
                x.addProperty("desc", str(set, "desc"));
                x.addProperty("groupid", num(set, "groupid"));
                sets.add(x);
                for (JsonElement f : s.table("stickers")) {
                    JsonObject st = f.getAsJsonObject();
                    if (num(st, "setid") != num(set, "id")) continue;
                    JsonObject y = new JsonObject();
                    y.addProperty("stickerid", num(st, "id"));
                    y.addProperty("setid", num(st, "setid"));
                    y.addProperty("filename", str(st, "filename"));
                    y.addProperty("ord", num(st, "ord"));
                    stickers.add(y);
                }
            }
            JsonObject o = CloudServer.status(1);
            o.add("set", sets);
            o.add("sticker", stickers);
            return o;
        });

        s.on("sticker/get-sticker.php", r -> {
            JsonObject st = sticker(s, r.user(), r.s("set"), r.s("sticker"));
            return st == null ? new byte[0] : Base64.getDecoder().decode(str(st, "png"));
        });

        s.on("friends/friend-sync-v2.php", r -> {
            JsonObject u = r.user(), settings = settingsOf(s, u), o = CloudServer.status(1);
            int me = num(u, "id");
            Set<String> suggested = csvSet(str(u, "suggestedfriends")), all = new java.util.LinkedHashSet<>();
            for (String f : new String[]{"friends", "friendrequests", "sentfriendrequests", "blocked"}) {
                settings.addProperty(f, str(u, f));
                all.addAll(csvSet(str(u, f)));
            }
            suggested.removeAll(all);
            suggested.remove("" + me);
            settings.addProperty("suggestedfriends", String.join(",", suggested));
            all.addAll(suggested);
            JsonArray users = new JsonArray();
            for (String id : all) {
                JsonObject p = user(s, Integer.parseInt(id));
                if (p == null) continue;
                JsonObject x = publicUser(p);
                for (JsonElement e : s.table("friend_requests")) {
                    if (num(e.getAsJsonObject(), "from") == num(p, "id") && num(e.getAsJsonObject(), "to") == me) x.addProperty("request_date", str(e.getAsJsonObject(), "date"));
                }
                users.add(x);
            }
            o.add("settings", settings);
            o.add("users", users);
            return o;
        });

        s.on("friends/add-friend.php", r -> {
            JsonObject u = r.user(), p = user(s, r.i(r.p.containsKey("deleteuserid") ? "deleteuserid" : "adduserid"));
            int me = num(u, "id");
            if (p == null || num(p, "id") == me) return CloudServer.status(-1);
            int id = num(p, "id");
            if (r.p.containsKey("deleteuserid")) {
                if (!has(u, "friends", id)) return CloudServer.status(-2);
                mark(u, "friends", id, false);
                mark(p, "friends", me, false);
            } else if (has(u, "friends", id) || has(u, "sentfriendrequests", id)) {
                return CloudServer.status(-2);
            } else if (has(u, "friendrequests", id) || num(p, "auto_accept_contact") == 1) {
                befriend(s, u, p);
            } else {
                mark(u, "sentfriendrequests", id, true);
                mark(p, "friendrequests", me, true);
                JsonObject q = new JsonObject();
                q.addProperty("from", me);
                q.addProperty("to", id);
                q.addProperty("date", now());
                s.table("friend_requests").add(q);
            }
            push(s, id, "friend");
            return CloudServer.status(1);
        });

        s.on("friends/accept-request.php", r -> answerRequest(s, r, "friendrequests", true));
        s.on("friends/reject-request.php", r -> answerRequest(s, r, "friendrequests", false));
        s.on("friends/cancel-sent-request.php", r -> answerRequest(s, r, "sentfriendrequests", false));

        s.on("friends/append-location-publicto.php", r -> listEdit(s, r.user(), "locationpublicto",
                r.i(r.p.containsKey("adduserid") ? "adduserid" : "removeuserid"), r.p.containsKey("adduserid")));

        s.on("friends/search-user-v2.php", r -> {
            JsonObject u = r.user();
            String k = r.s("keyword").trim().toLowerCase();
            Set<String> exclude = csvSet(r.s("exclude"));
            JsonArray a = new JsonArray();
            for (JsonElement e : s.table("users")) {
                JsonObject p = e.getAsJsonObject();
                if (k.isEmpty() || p == u || exclude.contains(str(p, "id")) || has(p, "blocked", num(u, "id"))) continue;
                if (str(p, "name").toLowerCase().contains(k) || str(p, "email").equalsIgnoreCase(k) || str(p, "phonenumber").equals(k.replaceAll("[^0-9]", ""))) {
                    JsonObject x = new JsonObject();
                    x.addProperty("userid", num(p, "id"));
                    x.addProperty("name", str(p, "name"));
                    a.add(x);
                }
            }
            return found(a);
        });

        s.on("groups/search-group.php", r -> {
            int me = num(r.user(), "id");
            String k = r.s("gname").trim().toLowerCase();
            Set<String> exclude = csvSet(r.s("exclude"));
            JsonArray a = new JsonArray();
            for (JsonElement e : s.table("groups")) {
                JsonObject g = e.getAsJsonObject();
                if (k.isEmpty() || exclude.contains(str(g, "id")) || !str(g, "name").toLowerCase().contains(k)) continue;
                String photo = str(g, "md5").isEmpty() || str(g, "md5").equals("0") ? "" : "http://127.0.0.1:" + s.port() + "/upload/profilephotos/g" + num(g, "id") + "_" + str(g, "md5") + ".jpg";
                JsonObject x = new JsonObject();
                x.addProperty("groupid", num(g, "id"));
                x.addProperty("name", str(g, "name"));
                x.addProperty("desc", str(g, "desc"));
                x.addProperty("thumburl", photo);
                x.addProperty("photourl", photo);
                x.addProperty("membercount", ids(g, "members").size());
                x.addProperty("iscp", num(g, "iscp"));
                x.addProperty("ingroup", ids(g, "members").contains(me) ? 1 : ids(g, "requests").contains(me) ? 3 : 0);
                x.addProperty("needapproval", num(g, "open_join") == 1 ? 0 : 1);
                a.add(x);
            }
            return found(a);
        });

        s.on("groups/invite-friends.php", r -> {
            JsonObject u = r.user(), g = s.find("groups", "id", "" + r.i("groupid"));
            int me = num(u, "id");
            if (g == null || !ids(g, "members").contains(me)) return CloudServer.status(-1);
            boolean admin = ids(g, "admins").contains(me);
            if (!admin && (g.has("flags") ? num(g.getAsJsonObject("flags"), "memberinvite") : 0) != 1) return CloudServer.status(-1);
            for (String id : csvSet(r.s("userids"))) {
                int f = AccountApi.parse(id);
                JsonObject p = user(s, f);
                if (p == null || !has(u, "friends", f) || !has(p, "friends", me) || ids(g, "members").contains(f) || ids(g, "requests").contains(f)) continue;
                if (!g.has(admin ? "members" : "requests")) g.add(admin ? "members" : "requests", new JsonArray());
                g.getAsJsonArray(admin ? "members" : "requests").add(f);
                push(s, f, "syncgroup2");
            }
            JsonObject o = CloudServer.status(1);
            o.addProperty("approval_needed", !admin);
            return o;
        });

        // Join a group found by search: an open group (open_join) takes the user at once (2); otherwise the request
        // waits for the admins (1, -2 when already asked); cancelrequest=1 withdraws it.
        s.on("groups/join-v2.php", r -> {
            JsonObject u = r.user(), g = s.find("groups", "id", "" + r.i("groupid"));
            int me = num(u, "id");
            if (g == null || ids(g, "members").contains(me)) return CloudServer.status(-1);
            if (!g.has("requests")) g.add("requests", new JsonArray());
            JsonArray req = g.getAsJsonArray("requests");
            if (r.i("cancelrequest") == 1) {
                req.remove(new com.google.gson.JsonPrimitive(me));
                return CloudServer.status(1);
            }
            if (num(g, "open_join") == 1) {
                g.getAsJsonArray("members").add(me);
                return CloudServer.status(2);
            }
            if (ids(g, "requests").contains(me)) return CloudServer.status(-2);
            req.add(me);
            for (int admin : ids(g, "admins")) push(s, admin, "syncgroup2");
            return CloudServer.status(1);
        });

        s.on("user/sync-fb-friends.php", r -> {
            JsonObject u = r.user();
            String fb = str(u, "fbuserid");
            if (fb.isEmpty()) return CloudServer.status(-2);
            JsonArray users = new JsonArray();
            for (JsonElement e : s.table("fb_friendships")) {
                JsonArray pair = e.getAsJsonArray();
                String other = pair.get(0).getAsString().equals(fb) ? pair.get(1).getAsString() : pair.get(1).getAsString().equals(fb) ? pair.get(0).getAsString() : null;
                JsonObject p = other == null ? null : s.find("users", "fbuserid", other);
                if (p != null) users.add(publicUser(p));
            }
            JsonObject o = CloudServer.status(1);
            o.add("users", users);
            return o;
        });

        s.on("xmpp/connect.php", r -> {
            JsonObject u = r.user(), x = s.db.getAsJsonObject("xmpp");
            JsonObject acc = s.find("xmpp_accounts", "userid", str(u, "id"));
            if (x == null) return CloudServer.status(-1);
            if (acc == null) {
                acc = new JsonObject();
                acc.addProperty("userid", num(u, "id"));
                acc.addProperty("username", "u" + num(u, "id"));
                acc.addProperty("pwd", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
                s.table("xmpp_accounts").add(acc);
                try { // the account on this machine's XMPP server (stubs/xmpp/prosody.cfg.lua)
                    new ProcessBuilder("prosodyctl", "--config", "stubs/xmpp/prosody.cfg.lua", "register", str(acc, "username"), str(x, "hostname"), str(acc, "pwd"))
                            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
                } catch (java.io.IOException e) {
                    System.out.println("No XMPP server here: " + e.getMessage());
                }
            }
            JsonObject c = new JsonObject();
            c.addProperty("hostname", b64(str(x, "hostname")));
            c.addProperty("pwd", b64(str(acc, "pwd")));
            c.addProperty("serverurl", b64(str(x, "serverurl")));
            c.addProperty("port", b64(str(x, "port")));
            JsonObject o = CloudServer.status(1);
            o.addProperty("string", b64(c.toString()));
            return o;
        });

        s.on("user/respond-test-push.php", r -> {
            JsonObject u = r.user();
            if (r.i("testid") <= 0) return CloudServer.status(-1);
            JsonObject t = new JsonObject();
            t.addProperty("testid", r.i("testid"));
            t.addProperty("userid", num(u, "id"));
            t.addProperty("date", now());
            s.table("test_push_responses").add(t);
            return CloudServer.status(1);
        });
    }

    /** A new one-to-one chat from the session's user; answers its id in "string". */
    static JsonObject send(CloudServer s, CloudServer.Req r, String type, String message) {
        JsonObject u = r.user(), to = user(s, r.i("touserid"));
        int me = num(u, "id");
        if (to == null || num(to, "id") == me) return CloudServer.status(-1);
        JsonObject c = new JsonObject();
        c.addProperty("id", s.nextId("chats"));
        c.addProperty("fromuserid", me);
        c.addProperty("touserid", num(to, "id"));
        c.addProperty("message", message);
        c.addProperty("type", type);
        c.addProperty("date", now());
        c.add("deleted_by", new JsonArray());
        s.table("chats").add(c);
        mark(u, "deleted_conversations", num(to, "id"), false);
        mark(to, "deleted_conversations", me, false);
        if (!has(to, "blocked", me)) push(s, num(to, "id"), "chat");
        JsonObject o = CloudServer.status(1);
        o.addProperty("string", "" + num(c, "id"));
        return o;
    }

    /** A photo or voice note upload ("file"): -3 without a file, -2 when it is not that kind of file. */
    static JsonObject media(CloudServer s, CloudServer.Req r, String type, String folder, String ext) {
        r.user();
        byte[] f = r.files.get("file");
        if (f == null || f.length == 0) return CloudServer.status(-3);
        boolean ok = type.equals("image") ? f.length > 3 && (f[0] & 0xff) == 0xff && (f[1] & 0xff) == 0xd8 || f.length > 8 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G'
                : f.length > 3 && (f[0] == 'I' && f[1] == 'D' && f[2] == '3' || (f[0] & 0xff) == 0xff && (f[1] & 0xe0) == 0xe0);
        if (!ok) return CloudServer.status(-2);
        String name = "c" + s.nextId("chats") + "_" + CloudServer.md5(new String(f, StandardCharsets.ISO_8859_1)).substring(0, 12) + ext;
        s.uploads.put(folder + name, f);
        JsonObject o = send(s, r, type, name);
        if (num(o, "status_code") != 1) s.uploads.remove(folder + name);
        return o;
    }

    /** Accept or reject a request to me (list friendrequests) or cancel mine (sentfriendrequests); -2 when there is none. */
    static JsonObject answerRequest(CloudServer s, CloudServer.Req r, String list, boolean accept) {
        JsonObject u = r.user(), p = user(s, r.i("theuserid"));
        int me = num(u, "id");
        if (p == null) return CloudServer.status(-1);
        if (!has(u, list, num(p, "id"))) return CloudServer.status(-2);
        if (accept) befriend(s, u, p);
        else {
            boolean mine = list.equals("sentfriendrequests");
            mark(u, list, num(p, "id"), false);
            mark(p, mine ? "friendrequests" : "sentfriendrequests", me, false);
            dropRequest(s, mine ? me : num(p, "id"), mine ? num(p, "id") : me);
        }
        push(s, num(p, "id"), "friend");
        return CloudServer.status(1);
    }

    static void befriend(CloudServer s, JsonObject a, JsonObject b) {
        int x = num(a, "id"), y = num(b, "id");
        mark(a, "friends", y, true);
        mark(b, "friends", x, true);
        for (String f : new String[]{"friendrequests", "sentfriendrequests"}) {
            mark(a, f, y, false);
            mark(b, f, x, false);
        }
        dropRequest(s, x, y);
        dropRequest(s, y, x);
    }

    static void dropRequest(CloudServer s, int from, int to) {
        java.util.Iterator<JsonElement> it = s.table("friend_requests").iterator();
        while (it.hasNext()) {
            JsonObject q = it.next().getAsJsonObject();
            if (num(q, "from") == from && num(q, "to") == to) it.remove();
        }
    }

    static JsonObject listEdit(CloudServer s, JsonObject u, String list, int id, boolean on) {
        if (user(s, id) == null || id == num(u, "id")) return CloudServer.status(-1);
        mark(u, list, id, on);
        return CloudServer.status(1);
    }

    static JsonObject found(JsonArray a) {
        if (a.size() == 0) return CloudServer.status(-2);
        JsonObject o = CloudServer.status(1);
        o.add("array", a);
        return o;
    }

    /** Writes what would go out to the user's device as a push of this type. */
    static void push(CloudServer s, int touserid, String type) { EmergencyApi.push(s, touserid, EmergencyApi.data(type)); }

    static boolean mayUse(CloudServer s, JsonObject u, JsonObject set) {
        return num(set, "groupid") == 0 || groupIds(s, num(u, "id")).contains(num(set, "groupid"));
    }

    /** The set's folder name in the app: a hash of its stickers' files, so a changed set gets a new folder. */
    static String setMd5(CloudServer s, JsonObject set) {
        StringBuilder b = new StringBuilder("" + num(set, "id"));
        for (JsonElement e : s.table("stickers")) {
            if (num(e.getAsJsonObject(), "setid") == num(set, "id")) b.append('/').append(str(e.getAsJsonObject(), "filename")).append(str(e.getAsJsonObject(), "png"));
        }
        return CloudServer.md5(b.toString());
    }

    static JsonObject sticker(CloudServer s, JsonObject u, String md5, String filename) {
        for (JsonElement e : s.table("sticker_sets")) {
            JsonObject set = e.getAsJsonObject();
            if (!mayUse(s, u, set) || !setMd5(s, set).equals(md5)) continue;
            for (JsonElement f : s.table("stickers")) {
                JsonObject st = f.getAsJsonObject();
                if (num(st, "setid") == num(set, "id") && str(st, "filename").equals(filename)) return st;
            }
        }
        return null;
    }

    static JsonObject user(CloudServer s, int id) { return id > 0 ? s.find("users", "id", "" + id) : null; }

    static boolean has(JsonObject u, String list, int id) { return csvSet(str(u, list)).contains("" + id); }

    static void mark(JsonObject u, String list, int id, boolean on) {
        Set<String> set = csvSet(str(u, list));
        if (on) set.add("" + id); else set.remove("" + id);
        u.addProperty(list, String.join(",", set));
    }

    static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }
}
