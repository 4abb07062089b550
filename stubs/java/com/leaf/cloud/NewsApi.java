// Part of the cloud replacement server (see CloudServer): the paths of J2 news, notices, feedback and the wall.
package com.leaf.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static com.leaf.cloud.AccountApi.ids;
import static com.leaf.cloud.AccountApi.now;
import static com.leaf.cloud.AccountApi.num;
import static com.leaf.cloud.AccountApi.str;

class NewsApi {
    static final String[] TEXT = {"title", "label", "label_color", "content", "images_filename", "pdf_filename", "feedback_status",
            "feedback_status_date", "feedback_house_unitid", "feedback_rating_comment", "feedback_summary", "feedback_severity",
            "feedback_assigned_to_id_user", "group_chat_with_role", "inner_webview_url", "button_url", "button_title"};
    static final String[] NUMS = {"notice_touserid", "is_pinned", "is_sticky", "id_feedback_category", "feedback_rating", "inner_webview_height"};

    static void register(CloudServer s) {
        s.on("announcement/get-announcement-and-chat-v2.php", r -> refresh(s, r));
        s.on("announcement/viewed-get.php", r -> viewedGet(s, r));
        s.on("announcement/like-announcement.php", r -> {
            int uid = uid(r);
            JsonObject a = s.find("announcements", "id", r.s("annid"));
            if (a == null || !sees(s, a, uid)) return CloudServer.status(-9);
            toggle(a, "likes", uid, r.i("like") == 1);
            return likes(CloudServer.status(1), a, uid);
        });
        s.on("announcement/feedback-category.php", r -> {
            int uid = uid(r);
            JsonObject g = group(s, r.i("groupid"));
            if (!ids(g, "members").contains(uid)) return CloudServer.status(-1);
            JsonArray houses = new JsonArray();
            for (JsonObject h : rows(s, "houses")) {
                if (num(h, "id_group") != num(g, "id") || num(h, "owner") != uid && !ids(h, "residents").contains(uid)) continue;
                JsonObject x = new JsonObject();
                x.addProperty("id_house", num(h, "id"));
                x.addProperty("unitid", str(h, "unit"));
                houses.add(x);
            }
            JsonObject o = CloudServer.status(1);
            o.add("categories", categories(s, num(g, "id"), r.s("feedback_extra")));
            o.addProperty("add_uncategorized_category", true);
            o.add("houses", houses);
            return o;
        });
        s.on("announcement/post-new.php", r -> {
            int uid = uid(r), to = r.i("notice_touserid");
            JsonObject g = group(s, r.i("groupid"));
            String type = r.s("newstype");
            boolean admin = ids(g, "admins").contains(uid);
            if (!ids(g, "members").contains(uid) || !type.matches("news|notice|feedback") || type.equals("news") && !admin
                    || type.equals("notice") && (!admin || !ids(g, "members").contains(to))) return CloudServer.error(-1, "Not allowed");
            if (r.s("title").trim().isEmpty() || r.s("content").trim().isEmpty()) return CloudServer.status(-1);
            List<String> names = csv(r.s("images_filename"));
            int bad = photos(s, r, "images[]", "announcementphotos/", names);
            if (bad > 0) return answer(-4, "" + bad);
            String unit = "";
            for (JsonObject h : rows(s, "houses")) {
                if (num(h, "id") == r.i("feedback_id_house") && num(h, "id_group") == num(g, "id") && (num(h, "owner") == uid || ids(h, "residents").contains(uid))) unit = str(h, "unit");
            }
            return answer(1, "" + num(create(s, uid, g, type, r.s("title"), r.s("content"), names, to, r.i("id_feedback_category"), unit), "id"));
        });
        s.on("announcement/send-announcement-chat.php", r -> chat(s, r, "text", null));
        s.on("announcement/send-announcement-photo.php", r -> chat(s, r, "image", "announcementphotos/"));
        s.on("announcement/send-announcement-audio.php", r -> chat(s, r, "audio", "announcementsounds/"));

        s.on("wall/get-group-wall.php", r -> {
            int uid = uid(r), gid = r.i("thegroupid");
            JsonObject g = group(s, gid);
            if (!ids(g, "members").contains(uid) || num(g.getAsJsonObject("flags"), "wall_enabled") != 1) return CloudServer.status(-1);
            return wall(s, r, uid, p -> num(p, "groupid") == gid, true, null);
        });
        s.on("wall/get-friend-wall.php", r -> {
            int uid = uid(r);
            return wall(s, r, uid, p -> num(p, "groupid") == 0 && (num(p, "userid") == uid || friends(s, uid, num(p, "userid"))), true, null);
        });
        s.on("wall/get-wall.php", r -> {
            int uid = uid(r), who = r.i("theuserid");
            JsonObject u = s.find("users", "id", "" + who);
            if (u == null || !knows(s, uid, who)) return CloudServer.status(-1);
            JsonObject p = person(s, uid, who);
            p.addProperty("about_me", str(u, "about_me"));
            p.addProperty("website_url", str(u, "website_url"));
            return wall(s, r, uid, x -> num(x, "groupid") == 0 && num(x, "userid") == who, who == uid, p);
        });
        s.on("wall/write-wall.php", r -> {
            int uid = uid(r), gid = r.i("groupid");
            JsonObject g = group(s, gid);
            if (gid > 0 && (!ids(g, "members").contains(uid) || num(g.getAsJsonObject("flags"), "wall_enabled") != 1)) return CloudServer.status(-1);
            List<String> names = csv(r.s("image_filename"));
            if (r.s("message").trim().isEmpty() && names.isEmpty()) return CloudServer.status(-1);
            int bad = photos(s, r, "images[]", "wallphotos/", names);
            if (bad > 0) return answer(-4, "" + bad);
            JsonObject p = new JsonObject();
            JsonArray photos = new JsonArray();
            names.forEach(photos::add);
            p.addProperty("id", s.nextId("wallposts"));
            p.addProperty("groupid", gid);
            p.addProperty("userid", uid);
            p.addProperty("message", r.s("message"));
            p.add("photos", photos);
            p.addProperty("date", now());
            p.add("likes", new JsonArray());
            p.addProperty("is_approved", gid > 0 && ids(settings(s), "wall_approval_groups").contains(gid) && !ids(g, "admins").contains(uid) ? -1 : 1);
            s.table("wallposts").add(p);
            return answer(1, "" + num(p, "id"));
        });
        s.on("wall/reply-wallpost.php", r -> {
            int uid = uid(r);
            JsonObject p = s.find("wallposts", "id", r.s("wallpostid"));
            if (p == null || !seesPost(s, p, uid) || r.s("message").trim().isEmpty()) return CloudServer.status(-1);
            JsonObject x = new JsonObject();
            x.addProperty("id", s.nextId("wallreplies"));
            x.addProperty("wallpostid", num(p, "id"));
            x.addProperty("userid", uid);
            x.addProperty("message", r.s("message"));
            x.addProperty("date", now());
            s.table("wallreplies").add(x);
            JsonObject o = CloudServer.status(1);
            JsonArray out = new JsonArray();
            for (JsonObject y : rows(s, "wallreplies")) if (num(y, "wallpostid") == num(p, "id") && num(y, "id") > r.i("lastreplyid")) out.add(reply(s, y, p, uid));
            o.add("array", out);
            return o;
        });
        s.on("wall/like-wallpost.php", r -> {
            int uid = uid(r);
            JsonObject p = s.find("wallposts", "id", r.s("wallpostid"));
            if (p == null || !seesPost(s, p, uid)) return CloudServer.status(-1);
            toggle(p, "likes", uid, r.i("like") == 1);
            return CloudServer.status(1);
        });
        s.on("wall/approve-wallpost.php", r -> {
            int uid = uid(r);
            JsonObject p = s.find("wallposts", "id", r.s("wallpostid"));
            if (p == null || !ids(group(s, num(p, "groupid")), "admins").contains(uid)) return CloudServer.status(-1);
            p.addProperty("is_approved", r.i("is_approved") == 1 ? 1 : 0);
            return CloudServer.status(1);
        });
        s.on("wall/delete-wallpost.php", r -> {
            int uid = uid(r);
            JsonObject p = s.find("wallposts", "id", r.s("wallpostid"));
            if (p == null || !seesPost(s, p, uid)) return CloudServer.status(-1);
            boolean may = num(p, "userid") == uid || ids(group(s, num(p, "groupid")), "admins").contains(uid);
            JsonObject x = r.i("replyid") == 0 ? p : s.find("wallreplies", "id", r.s("replyid"));
            if (x == null || x != p && num(x, "wallpostid") != num(p, "id") || !may && num(x, "userid") != uid) return CloudServer.status(-1);
            s.table(x == p ? "wallposts" : "wallreplies").remove(x);
            return CloudServer.status(1);
        });
    }

    /** The topics, deleted ids, chats and users newer than what the app holds per group; first stores the app's offline feedback. */
    static Object refresh(CloudServer s, CloudServer.Req r) {
        int uid = uid(r);
        JsonElement last = json(r, "announcementlastupdate"), lastChat = json(r, "lastchatid"), unsent = json(r, "unsent_feedback");
        if (unsent.isJsonArray()) for (JsonElement e : unsent.getAsJsonArray()) {
            JsonObject f = e.getAsJsonObject(), g = group(s, num(f, "groupid"));
            List<String> names = csv(str(f, "images_filename"));
            if (!ids(g, "members").contains(uid) || photos(s, r, "feedback_images_" + str(f, "local_annid") + "[]", "announcementphotos/", names) > 0) continue;
            create(s, uid, g, "feedback", str(f, "title"), str(f, "content"), names, 0, num(f, "id_feedback_category"), str(f, "feedback_house_unitid"));
        }
        JsonArray topics = new JsonArray(), deleted = new JsonArray(), chats = new JsonArray(), users = new JsonArray();
        Set<Integer> who = new LinkedHashSet<>();
        for (JsonObject a : rows(s, "announcements")) {
            String gid = "" + num(a, "togroupid");
            if (!last.isJsonObject() || !last.getAsJsonObject().has(gid) || !ids(group(s, num(a, "togroupid")), "members").contains(uid)) continue;
            if (num(a, "deleted") == 1) deleted.add(num(a, "id"));
            if (!sees(s, a, uid)) continue;
            if (str(a, "lastupdate").compareTo(last.getAsJsonObject().get(gid).getAsString()) > 0) {
                topics.add(topic(s, a, uid));
                who.add(num(a, "byuserid"));
                who.add(num(a, "notice_touserid"));
            }
            int since = lastChat.isJsonObject() && lastChat.getAsJsonObject().has(gid) ? lastChat.getAsJsonObject().get(gid).getAsInt() : 0;
            for (JsonObject c : rows(s, "announcement_chats")) {
                if (num(c, "announcementid") != num(a, "id") || num(c, "id") <= since) continue;
                JsonObject x = c.deepCopy();
                x.remove("id");
                x.addProperty("announcement_chatid", num(c, "id"));
                x.addProperty("read", num(c, "fromuserid") == uid ? 1 : 0);
                chats.add(x);
                who.add(num(c, "fromuserid"));
            }
        }
        for (int id : who) if (s.find("users", "id", "" + id) != null) users.add(person(s, uid, id));
        JsonObject o = CloudServer.status(1);
        o.add("topics", topics);
        o.add("deleted", deleted);
        o.add("chats", chats);
        o.add("users", users);
        return o;
    }

    /** Marks items viewed, applies the feedback actions the user may take, and answers the item as it now is. */
    static Object viewedGet(CloudServer s, CloudServer.Req r) {
        int uid = uid(r);
        for (String id : csv(r.s("viewed"))) {
            JsonObject v = s.find("announcements", "id", id);
            if (v != null && sees(s, v, uid)) toggle(v, "viewed", uid, true);
        }
        JsonObject a = s.find("announcements", "id", r.s("announcementid"));
        if (a == null || !sees(s, a, uid)) return CloudServer.status(-9);
        toggle(a, "viewed", uid, true);
        String before = a.toString(), status = r.s("feedback_status"), current = str(a, "feedback_status");
        JsonObject set = settings(s);
        boolean mine = num(a, "byuserid") == uid, staff = !mine && staff(group(s, num(a, "togroupid")), uid);
        boolean ok = (status.isEmpty() || staff && strings(set, "feedback_statuses").contains(status)
                || mine && (status.equals("resolved") && current.matches("completed|completed_awaiting_confirmation") || status.equals("reopen") && current.equals("completed")))
                && (staff || !r.p.containsKey("feedback_summary") && r.s("feedback_severity").isEmpty() && !r.p.containsKey("id_feedback_category")
                    && r.i("assign_job") == 0 && !r.files.containsKey("summary_image"))
                && (r.s("feedback_severity").isEmpty() || strings(set, "feedback_severities").contains(r.s("feedback_severity")))
                && (!r.p.containsKey("id_feedback_category") || r.i("id_feedback_category") == 0 || categoryName(s, num(a, "togroupid"), r.i("id_feedback_category")) != null)
                && (r.i("feedback_rating") == 0 || mine && r.i("feedback_rating") <= 5)
                && (r.i("assign_job") == 0 || str(a, "feedback_assigned_to_id_user").isEmpty())
                && (r.i("unassign_job") == 0 || str(a, "feedback_assigned_to_id_user").equals("" + uid));
        if (!ok) return CloudServer.error(-1, "Not allowed");
        if (r.files.containsKey("summary_image")) {
            if (!image(r.files.get("summary_image"))) return CloudServer.status(-2);
            if (!a.has("feedback_summary_filename")) a.add("feedback_summary_filename", new JsonArray());
            JsonArray files = a.getAsJsonArray("feedback_summary_filename");
            if (files.size() >= num(set, "feedback_summary_max_photos")) return CloudServer.status(-5);
            JsonObject f = new JsonObject();
            f.addProperty("filename", "fs" + num(a, "id") + "_" + (files.size() + 1) + ".jpg");
            f.addProperty("caption", r.s("summary_remark"));
            s.uploads.put("announcementphotos/" + str(f, "filename"), r.files.get("summary_image"));
            files.add(f);
        }
        if (!status.isEmpty() && !status.equals(current)) {
            a.addProperty("feedback_status", status);
            a.addProperty("feedback_status_date", now());
        }
        if (r.p.containsKey("feedback_summary")) a.addProperty("feedback_summary", r.s("feedback_summary"));
        if (!r.s("feedback_severity").isEmpty()) a.addProperty("feedback_severity", r.s("feedback_severity"));
        if (r.p.containsKey("id_feedback_category")) a.addProperty("id_feedback_category", r.i("id_feedback_category"));
        if (r.i("feedback_rating") > 0) {
            a.addProperty("feedback_rating", r.i("feedback_rating"));
            a.addProperty("feedback_rating_comment", r.s("feedback_rating_comment"));
        }
        if (r.i("assign_job") == 1) {
            a.addProperty("feedback_assigned_to_id_user", "" + uid);
            a.addProperty("arrival_mins", r.i("arrival_mins"));
        }
        if (r.i("unassign_job") == 1) a.addProperty("feedback_assigned_to_id_user", "");
        if (!a.toString().equals(before)) a.addProperty("lastupdate", now());
        JsonObject o = topic(s, a, uid);
        o.addProperty("status_code", 1);
        return likes(o, a, uid);
    }

    static Object chat(CloudServer s, CloudServer.Req r, String type, String folder) {
        int uid = uid(r), id = s.nextId("announcement_chats");
        JsonObject a = s.find("announcements", "id", r.s("toannouncementid"));
        if (a == null || !sees(s, a, uid)) return CloudServer.status(-1);
        String msg = r.s("message");
        if (folder != null) {
            byte[] f = r.files.get("file");
            if (f == null) return CloudServer.status(-3);
            if (type.equals("image") && !image(f)) return CloudServer.status(-2);
            msg = "ac" + id + (type.equals("image") ? ".jpg" : ".mp3");
            s.uploads.put(folder + msg, f);
        } else if (msg.trim().isEmpty()) return CloudServer.status(-1);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("announcementid", num(a, "id"));
        c.addProperty("fromuserid", uid);
        c.addProperty("message", msg);
        c.addProperty("type", type);
        c.addProperty("date", now());
        s.table("announcement_chats").add(c);
        return answer(1, "" + id);
    }

    static JsonObject create(CloudServer s, int uid, JsonObject g, String type, String title, String content, List<String> images, int to, int category, String unit) {
        JsonObject a = new JsonObject();
        a.addProperty("id", s.nextId("announcements"));
        a.addProperty("togroupid", num(g, "id"));
        a.addProperty("byuserid", uid);
        a.addProperty("newstype", type);
        a.addProperty("title", title);
        a.addProperty("content", content);
        a.addProperty("images_filename", String.join(",", images));
        a.addProperty("notice_touserid", type.equals("notice") ? to : 0);
        a.addProperty("date", now());
        a.addProperty("lastupdate", now());
        if (type.equals("feedback")) {
            a.addProperty("id_feedback_category", categoryName(s, num(g, "id"), category) != null ? category : 0);
            a.addProperty("feedback_status", "pending");
            a.addProperty("feedback_status_date", now());
            a.addProperty("feedback_house_unitid", unit);
        }
        s.table("announcements").add(a);
        return a;
    }

    /** An item as the app's DbAnnouncement reads it, with what this user may do with it. */
    static JsonObject topic(CloudServer s, JsonObject a, int uid) {
        JsonObject o = new JsonObject(), g = group(s, num(a, "togroupid")), set = settings(s);
        int id = num(a, "id");
        boolean feedback = !str(a, "newstype").matches("news|notice"), mine = num(a, "byuserid") == uid, staff = !mine && staff(g, uid);
        String status = str(a, "feedback_status"), assigned = str(a, "feedback_assigned_to_id_user");
        for (String k : TEXT) o.addProperty(k, str(a, k));
        for (String k : NUMS) o.addProperty(k, num(a, k));
        o.addProperty("announcementid", id);
        o.addProperty("togroupid", num(a, "togroupid"));
        o.addProperty("byuserid", num(a, "byuserid"));
        o.addProperty("date", str(a, "date"));
        o.addProperty("lastupdate", str(a, "lastupdate"));
        o.addProperty("newstype", str(a, "newstype"));
        o.addProperty("read", mine || ids(a, "viewed").contains(uid) ? 1 : 0);
        o.addProperty("chat_enabled", 1);
        o.addProperty("group_chat_enabled", feedback ? 1 : 0);
        o.addProperty("is_feedback_module", feedback ? 1 : 0);
        String name = categoryName(s, num(a, "togroupid"), num(a, "id_feedback_category"));
        o.addProperty("feedback_category_name", name == null ? "" : name);
        o.addProperty("feedback_ticket_number", feedback ? String.format("FB%05d", id) : "");
        o.addProperty("feedback_ask_resolved", mine && status.equals("completed") ? 1 : 0);
        o.addProperty("feedback_can_mark_resolved", mine && status.equals("completed_awaiting_confirmation") ? 1 : 0);
        o.addProperty("feedback_ask_rating_if_status", "resolved");
        o.addProperty("feedback_auto_resolved_hours", num(set, "feedback_auto_resolved_hours"));
        o.add("feedback_summary_filename", a.has("feedback_summary_filename") ? a.get("feedback_summary_filename") : new JsonArray());
        for (String k : new String[]{"feedback_can_change_status", "feedback_can_change_summary", "feedback_can_upload_summary_photo", "feedback_can_change_severity"}) {
            o.addProperty(k, staff ? 1 : 0);
        }
        o.add("feedback_status_available", staff ? set.get("feedback_statuses") : new JsonArray());
        o.add("feedback_severity_available", staff ? set.get("feedback_severities") : new JsonArray());
        o.addProperty("feedback_summary_required_if_completed", num(set, "feedback_summary_required_if_completed"));
        o.add("feedback_categories_change", staff ? categories(s, num(a, "togroupid"), null) : new JsonArray());
        o.addProperty("feedback_can_accept_job_text", staff && assigned.isEmpty() ? str(set, "feedback_accept_job_text") : "");
        o.addProperty("feedback_can_accept_job_arrival_mins", str(set, "feedback_arrival_mins"));
        o.addProperty("feedback_can_unassign_job_text", assigned.equals("" + uid) ? str(set, "feedback_unassign_job_text") : "");
        return o;
    }

    static JsonObject likes(JsonObject o, JsonObject a, int uid) {
        Set<Integer> likes = ids(a, "likes");
        JsonArray who = new JsonArray();
        likes.forEach(who::add);
        o.addProperty("like_enabled", 1);
        o.addProperty("likecount", likes.size());
        o.addProperty("liked", likes.contains(uid));
        o.add("like_id_user", who);
        return o;
    }

    /** One page of wall posts (10, newest first) after lastpost or before firstpost, with their replies and authors. */
    static JsonObject wall(CloudServer s, CloudServer.Req r, int uid, Predicate<JsonObject> which, boolean canWrite, JsonObject user) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject p : rows(s, "wallposts")) if (which.test(p) && seesPost(s, p, uid)) all.add(p);
        all.sort((x, y) -> num(y, "id") - num(x, "id"));
        JsonArray posts = new JsonArray(), replies = new JsonArray(), users = new JsonArray();
        Set<Integer> who = new LinkedHashSet<>();
        boolean more = false;
        for (JsonObject p : all) {
            int id = num(p, "id");
            if (r.p.containsKey("lastpost") ? id <= r.i("lastpost") : r.i("firstpost") > 0 && id >= r.i("firstpost")) continue;
            if (posts.size() == 10) { more = true; break; }
            posts.add(post(s, p, uid));
            who.add(num(p, "userid"));
            for (JsonObject x : rows(s, "wallreplies")) {
                if (num(x, "wallpostid") != id) continue;
                replies.add(reply(s, x, p, uid));
                who.add(num(x, "userid"));
            }
        }
        for (int id : who) users.add(person(s, uid, id));
        JsonObject o = CloudServer.status(1);
        o.addProperty("max_photo_count", num(settings(s), "wall_max_photo_count"));
        o.addProperty("can_write_wallpost", canWrite);
        o.add("user", user != null ? user : users);
        o.add("post", posts);
        o.add("reply", replies);
        o.addProperty("hasmore", more ? 1 : 0);
        return o;
    }

    static JsonObject post(CloudServer s, JsonObject p, int uid) {
        JsonObject g = group(s, num(p, "groupid")), o = new JsonObject();
        boolean admin = ids(g, "admins").contains(uid);
        JsonArray urls = new JsonArray(), liked = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("photos")) urls.add("http://127.0.0.1:" + s.port() + "/upload/wallphotos/" + e.getAsString());
        for (int id : ids(p, "likes")) liked.add(person(s, uid, id));
        o.addProperty("wallpostid", num(p, "id"));
        o.addProperty("message", str(p, "message"));
        o.add("thumburls", urls);
        o.add("liked_users", liked);
        o.addProperty("userid", num(p, "userid"));
        o.addProperty("name", str(s.find("users", "id", "" + num(p, "userid")), "name"));
        o.addProperty("groupid", num(p, "groupid"));
        o.addProperty("group_name", str(g, "name"));
        o.addProperty("date", str(p, "date"));
        o.addProperty("likecount", liked.size());
        o.addProperty("liked", ids(p, "likes").contains(uid));
        o.addProperty("deletable", num(p, "userid") == uid || admin ? 1 : 0);
        o.addProperty("replyable", 1);
        o.addProperty("approvable", admin && num(p, "is_approved") == -1 ? 1 : 0);
        o.addProperty("is_approved", num(p, "is_approved"));
        return o;
    }

    static JsonObject reply(CloudServer s, JsonObject x, JsonObject p, int uid) {
        JsonObject o = new JsonObject();
        o.addProperty("replyid", num(x, "id"));
        o.addProperty("wallpostid", num(x, "wallpostid"));
        o.addProperty("message", str(x, "message"));
        o.addProperty("imageurl", "");
        o.addProperty("thumburl", "");
        o.addProperty("userid", num(x, "userid"));
        o.addProperty("name", str(s.find("users", "id", "" + num(x, "userid")), "name"));
        o.addProperty("date", str(x, "date"));
        o.addProperty("deletable", num(x, "userid") == uid || num(p, "userid") == uid || ids(group(s, num(p, "groupid")), "admins").contains(uid) ? 1 : 0);
        return o;
    }

    static boolean sees(CloudServer s, JsonObject a, int uid) {
        JsonObject g = group(s, num(a, "togroupid"));
        String type = str(a, "newstype");
        if (num(a, "deleted") == 1 || !ids(g, "members").contains(uid)) return false;
        return type.equals("news") || num(a, "byuserid") == uid
                || (type.equals("notice") ? num(a, "notice_touserid") == uid || ids(g, "admins").contains(uid) : staff(g, uid));
    }

    static boolean seesPost(CloudServer s, JsonObject p, int uid) {
        JsonObject g = group(s, num(p, "groupid"));
        int approved = num(p, "is_approved");
        boolean mine = num(p, "userid") == uid;
        if (approved == 0 || approved == -1 && !mine && !ids(g, "admins").contains(uid)) return false;
        return num(p, "groupid") > 0 ? ids(g, "members").contains(uid) : mine || knows(s, uid, num(p, "userid"));
    }

    static boolean staff(JsonObject g, int uid) { return ids(g, "admins").contains(uid) || ids(g, "managementoffice").contains(uid); }

    /** Both users list each other as friends (the users' "friends" field, a comma list). */
    static boolean friends(CloudServer s, int a, int b) {
        return csv(str(s.find("users", "id", "" + a), "friends")).contains("" + b) && csv(str(s.find("users", "id", "" + b), "friends")).contains("" + a);
    }

    static boolean knows(CloudServer s, int a, int b) {
        if (a == b || friends(s, a, b)) return true;
        for (JsonObject g : rows(s, "groups")) if (ids(g, "members").contains(a) && ids(g, "members").contains(b)) return true;
        return false;
    }

    /** What the viewer may see of a user; the e-mail only as the user's email_visible_to allows. */
    static JsonObject person(CloudServer s, int viewer, int id) {
        JsonObject u = s.find("users", "id", "" + id), o = new JsonObject();
        String to = str(u, "email_visible_to");
        o.addProperty("userid", id);
        o.addProperty("name", str(u, "name"));
        o.addProperty("md5", u != null && u.has("md5") ? str(u, "md5") : "0");
        o.addProperty("email", id == viewer || to.equals("everyone") || to.equals("friend") && friends(s, viewer, id) ? str(u, "email") : "");
        return o;
    }

    static JsonArray categories(CloudServer s, int gid, String extra) {
        JsonArray out = new JsonArray();
        for (JsonObject c : rows(s, "feedback_categories")) {
            if (num(c, "groupid") != gid || extra != null && !str(c, "extra").equals(extra)) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id_feedback_category", num(c, "id"));
            x.addProperty("feedback_category_name", str(c, "name"));
            out.add(x);
        }
        return out;
    }

    static String categoryName(CloudServer s, int gid, int id) {
        for (JsonElement c : categories(s, gid, null)) if (num(c.getAsJsonObject(), "id_feedback_category") == id) return str(c.getAsJsonObject(), "feedback_category_name");
        return null;
    }

    /** Stores the uploaded files of a field under the names the app gave them; the 1-based position of a file that is no photo, else 0. */
    static int photos(CloudServer s, CloudServer.Req r, String field, String folder, List<String> names) {
        List<byte[]> got = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : r.files.entrySet()) if (e.getKey().startsWith(field)) got.add(e.getValue());
        int off = names.size() - got.size();
        if (off < 0) return 1;
        for (int i = 0; i < got.size(); i++) if (!image(got.get(i))) return off + i + 1;
        for (int i = 0; i < got.size(); i++) s.uploads.put(folder + names.get(off + i), got.get(i));
        return 0;
    }

    static boolean image(byte[] b) {
        return b.length > 3 && (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 || b[0] == (byte) 0x89 && b[1] == 'P' || b[0] == 'G' && b[1] == 'I');
    }

    static void toggle(JsonObject o, String k, int uid, boolean on) {
        if (!o.has(k)) o.add(k, new JsonArray());
        JsonArray a = o.getAsJsonArray(k);
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsInt() == uid) a.remove(i);
        if (on) a.add(uid);
    }

    static JsonObject answer(int code, String string) {
        JsonObject o = CloudServer.status(code);
        o.addProperty("string", string);
        return o;
    }

    /** A JSON form field; the app sends some URL-encoded once more inside multipart uploads. */
    static JsonElement json(CloudServer.Req r, String k) {
        String v = r.s(k);
        try {
            return JsonParser.parseString(v.startsWith("%") ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    static int uid(CloudServer.Req r) { return r.user().get("id").getAsInt(); }
    static JsonObject group(CloudServer s, int id) { return s.find("groups", "id", "" + id); }
    static JsonObject settings(CloudServer s) { return s.db.has("news_settings") ? s.db.getAsJsonObject("news_settings") : new JsonObject(); }

    static List<JsonObject> rows(CloudServer s, String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table(table)) out.add(e.getAsJsonObject());
        return out;
    }


    static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }

    static List<String> csv(String v) {
        List<String> out = new ArrayList<>();
        for (String x : v.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }
}
