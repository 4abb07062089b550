// Part of the cloud replacement server (see CloudServer): the start and account paths.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

class AccountApi {
    static void register(CloudServer s) {
        s.on("user/user-login.php", r -> {
            String login = r.s("email").trim();
            JsonObject u = s.find("users", "email", login);
            if (u == null) u = s.find("users", "phonenumber", login);
            if (u == null || !u.get("password").getAsString().equals(r.s("pwd"))) {
                JsonObject o = CloudServer.status(0);
                if (u == null && login.matches("\\+?[0-9]+")) o.addProperty("ask_to_try_phonenumber", 1);
                return o;
            }
            if (!r.s("pushid").isEmpty()) u.addProperty("pushid", r.s("pushid"));
            return loginAnswer(s, u);
        });
    }

    /** Starts a session for the user and answers with the user's settings, as the app saves them after a login. */
    static JsonObject loginAnswer(CloudServer s, JsonObject u) {
        String session = UUID.randomUUID().toString().replace("-", "");
        int uid = u.get("id").getAsInt();
        s.sessions.put(session, uid);
        JsonObject o = CloudServer.status(1);
        for (java.util.Map.Entry<String, JsonElement> e : u.entrySet()) {
            if (!e.getKey().equals("password") && !e.getKey().equals("id")) o.add(e.getKey(), e.getValue());
        }
        o.addProperty("userid", uid);
        o.addProperty("sessionid", session);
        if (!o.has("md5")) o.addProperty("md5", "0");
        JsonArray users = new JsonArray();
        for (JsonElement e : s.table("users")) users.add(publicUser(e.getAsJsonObject()));
        o.addProperty("usersdb", users.toString());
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
}
