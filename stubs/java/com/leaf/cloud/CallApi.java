// Part of the cloud replacement server (see CloudServer): the paths of J11 SIP calls, CCTV, the speech assistant and
// the SDK mode. The estate's cameras stream from this server: cctv/<name>.mjpg is a multipart MJPEG stream of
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
import java.util.Date;

import javax.imageio.ImageIO;

class CallApi {
    static void register(CloudServer s) {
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
