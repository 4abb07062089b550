// Part of the cloud replacement server (see CloudServer): the paths of J11 SIP calls, CCTV, the speech assistant and
// the SDK mode. Calls (sip/*): each user's SIP account comes from sip_accounts (stubs/data/sip.json); a call is a row of
// sip_calls, and what one party responds is kept there for the other party, who polls it (sip/refresh-call.php). The estate's cameras stream from this server: cctv/<name>.mjpg is a multipart MJPEG stream of
// frames drawn here (a moving bar and the time), cctv/<name>.jpg one still frame.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

class CallApi {
    static String b64(String v) { return Base64.getEncoder().encodeToString(v.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    /** The user's SIP address user@domain, or null when the user has no SIP account. */
    static String sipAddress(CloudServer s, int userid) {
        JsonObject a = s.find("sip_accounts", "userid", "" + userid);
        return a == null ? null : a.get("user").getAsString() + "@" + s.db.getAsJsonObject("sip").get("domain").getAsString();
    }

    /** The settings' sipcred: Base64 JSON of the account's address, proxy, password and port (each Base64), "" without an account. */
    static String sipcred(CloudServer s, int userid) {
        String addr = sipAddress(s, userid);
        if (addr == null) return "";
        JsonObject sip = s.db.getAsJsonObject("sip"), c = new JsonObject();
        c.addProperty("sipaddr", b64(addr));
        c.addProperty("proxy", b64(sip.get("domain").getAsString()));
        c.addProperty("pwd", b64(s.find("sip_accounts", "userid", "" + userid).get("pwd").getAsString()));
        c.addProperty("proxyport", b64(sip.get("proxyport").getAsString()));
        return b64(c.toString());
    }

    static boolean inCall(CloudServer s, int userid) {
        for (JsonElement e : s.table("sip_calls")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("connected").getAsInt() == 1 && !c.has("ended") && (c.get("fromuserid").getAsInt() == userid || c.get("touserid").getAsInt() == userid)) return true;
        }
        return false;
    }

    static JsonObject newCall(CloudServer s, JsonObject u, String cid, int to, int guardid) {
        JsonObject c = new JsonObject();
        c.addProperty("cid", cid);
        c.addProperty("fromuserid", u.get("id").getAsInt());
        c.addProperty("name", u.get("name").getAsString());
        c.addProperty("touserid", to);
        c.addProperty("guardid", guardid);
        c.addProperty("connected", 0);
        c.add("pushjson", new JsonArray());
        s.table("sip_calls").add(c);
        return c;
    }

    static void register(CloudServer s) {
        s.on("sip/make.php", r -> {
            JsonObject u = r.user();
            String addr = sipAddress(s, r.i("theuserid"));
            if (addr == null) return CloudServer.status(-3);
            if (inCall(s, r.i("theuserid"))) return CloudServer.status(-2);
            newCall(s, u, r.s("cid"), r.i("theuserid"), 0);
            JsonObject o = CloudServer.status(1);
            o.addProperty("sipaddr", b64(addr));
            return o;
        });
        s.on("sip/guard.php", r -> {
            JsonObject u = r.user(), g = s.find("guards", "id", r.s("guardid"));
            if (g == null || !r.s("action").equals("callguard")) return CloudServer.status(-1);
            newCall(s, u, r.s("cid"), 0, g.get("id").getAsInt());
            JsonObject o = CloudServer.status(1);
            o.addProperty("sipaddr", b64(g.get("sipuser").getAsString() + "@" + s.db.getAsJsonObject("sip").get("domain").getAsString()));
            o.addProperty("xmppaddress", g.get("xmppaddress").getAsString());
            return o;
        });
        // A group's intercom: its guard houses (guards, each saying whether it is online) as system accounts, "management" when the account is the
        // group's management office; status -1 when the group has no intercom.
        s.on("sip/get-guards.php", r -> {
            r.user();
            JsonObject g = s.find("groups", "id", r.s("groupid"));
            if (g == null || AccountApi.num(g.getAsJsonObject("flags"), "intercom_enabled") != 1) return CloudServer.status(-1);
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.table("guards")) {
                JsonObject x = e.getAsJsonObject(), o = new JsonObject();
                if (!x.get("groupid").equals(g.get("id"))) continue;
                o.addProperty("type", "system_account");
                o.addProperty("userid", x.get("userid").getAsInt());
                o.addProperty("id_guard", x.get("id").getAsInt());
                o.addProperty("name", x.get("name").getAsString());
                o.addProperty("sipaddress", b64(x.get("sipuser").getAsString() + "@" + s.db.getAsJsonObject("sip").get("domain").getAsString()));
                o.addProperty("xmppaddress", x.get("xmppaddress").getAsString());
                o.addProperty("management", g.getAsJsonArray("managementoffice").contains(x.get("userid")) ? 1 : 0);
                o.addProperty("online", x.get("online").getAsBoolean());
                rows.add(o);
            }
            JsonObject o = CloudServer.status(1);
            o.add("array", rows);
            return o;
        });
        // A party's response to the call: kept for the other party (theuserid) and, for a hangup or a visitor's entry, on the call.
        s.on("sip/respond.php", r -> {
            JsonObject u = r.user(), c = s.find("sip_calls", "cid", r.s("cid"));
            if (c == null) return CloudServer.status(-1);
            JsonObject p = new JsonObject();
            p.addProperty("cid", r.s("cid"));
            p.addProperty("action", r.s("action"));
            p.addProperty("touserid", r.i("theuserid"));
            p.addProperty("fromuserid", u.get("id").getAsInt());
            c.getAsJsonArray("pushjson").add(p);
            if (r.s("action").equals("hangup")) {
                c.addProperty("ended", r.s("reason").isEmpty() ? r.s("buttonpressed") : r.s("reason"));
                c.addProperty("connected", Math.max(c.get("connected").getAsInt(), r.i("connected")));
            } else if (r.s("action").endsWith("allowentry")) c.addProperty("entry", r.s("action"));
            return CloudServer.status(1);
        });
        s.on("sip/refresh-call.php", r -> {
            JsonObject u = r.user(), c = s.find("sip_calls", "cid", r.s("cid"));
            if (c == null) return CloudServer.status(-1);
            JsonArray mine = new JsonArray();
            for (java.util.Iterator<JsonElement> it = c.getAsJsonArray("pushjson").iterator(); it.hasNext(); ) {
                JsonObject p = it.next().getAsJsonObject();
                if (p.get("touserid").getAsInt() != u.get("id").getAsInt()) continue;
                mine.add(p.toString());
                it.remove();
            }
            JsonObject o = CloudServer.status(1);
            o.add("pushjson", mine);
            return o;
        });
        // The call's details as the call push carries them: the caller, the caller's SIP address and whether the caller is ready.
        s.on("sip/check.php", r -> {
            r.user();
            JsonObject c = s.find("sip_calls", "cid", r.s("cid"));
            if (c == null) return CloudServer.status(-1);
            JsonObject o = c.deepCopy();
            o.remove("pushjson");
            String addr = sipAddress(s, c.get("fromuserid").getAsInt());
            if (!o.has("sipaddress")) o.addProperty("sipaddress", addr == null ? "" : b64(addr));
            int ready = 0;
            for (JsonElement e : c.getAsJsonArray("pushjson")) if (e.getAsJsonObject().get("action").getAsString().equals("callback") && e.getAsJsonObject().get("fromuserid").equals(c.get("fromuserid"))) ready = 1;
            o.addProperty("ready", ready);
            o.addProperty("status_code", 1);
            return o;
        });
        s.on("sip/log.php", r -> {
            JsonObject u = r.user(), l = new JsonObject();
            for (java.util.Map.Entry<String, String> e : r.p.entrySet()) if (!e.getKey().equals("sessionid")) l.addProperty(e.getKey(), e.getValue());
            l.addProperty("userid", u.get("id").getAsInt());
            s.table("sip_logs").add(l);
            return CloudServer.status(1);
        });
        // A host app that embeds this app (SDK mode) asks for its user's account: status 2 when there is none.
        s.on("user/sdk-verify.php", r -> {
            JsonObject u = r.s("email").isEmpty() ? null : s.find("users", "email", r.s("email"));
            if (u == null && !r.s("phone").isEmpty()) u = s.find("users", "phonenumber", r.s("phone"));
            if (u == null) return CloudServer.status(2);
            u.addProperty("sdk_userid", r.s("internal_unique_userid"));
            return AccountApi.loginAnswer(s, u);
        });
        s.on("user/get-cctv.php", r -> {
            JsonObject u = r.user();
            JsonArray cams = new JsonArray();
            for (JsonElement e : s.table("cameras")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                JsonObject g = s.find("groups", "id", c.get("groupid").getAsString());
                if (g == null || !g.getAsJsonArray("members").contains(u.get("id"))) continue;
                c.addProperty("groupname", g.get("name").getAsString());
                c.addProperty("url", c.get("url").getAsString().replace("{server}", "http://127.0.0.1:" + s.port() + "/"));
                cams.add(c);
            }
            JsonObject o = CloudServer.status(1);
            o.add("array", cams);
            return o;
        });
        for (JsonElement e : s.table("cameras")) {
            String url = e.getAsJsonObject().get("url").getAsString();
            if (!url.startsWith("{server}")) continue;
            String path = url.substring(8), name = e.getAsJsonObject().get("name").getAsString();
            s.streams.put(path, ex -> {
                boolean still = path.endsWith(".jpg");
                ex.getResponseHeaders().set("Content-Type", still ? "image/jpeg" : "multipart/x-mixed-replace; boundary=frame");
                ex.sendResponseHeaders(200, 0);
                try (OutputStream os = ex.getResponseBody()) {
                    for (int n = 0; n < (still ? 1 : 600); n++) {
                        byte[] jpg = frame(name, n);
                        if (still) os.write(jpg);
                        else {
                            os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n").getBytes());
                            os.write(jpg);
                            os.write("\r\n".getBytes());
                            os.flush();
                            Thread.sleep(200);
                        }
                    }
                } catch (IOException | InterruptedException gone) {
                    // the viewer closed the stream
                }
            });
        }
    }

    /** One camera frame: the camera's name and the time on a dark picture, with a bar that moves each frame. */
    static byte[] frame(String name, int n) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(30, 40, 60));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(90, 200, 120));
        g.fillRect((n * 16) % 320, 200, 40, 20);
        g.setColor(Color.WHITE);
        g.drawString(name + "  " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 10, 20);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }
}
