/*
 * Part of the stand-in server (see StandInServer): the app's own backend, every endpoint of
 * shared/API.md section 3 plus the qiniu upload and image domain of section 4. Replies are
 * computed from the state kept here: accounts (md5 passwords, a session sign per login), SMS
 * codes (made here and appended to the sms file, "mobile code" a line), topics with their
 * photos, comments, likes, follows, blacks, reports, feedback, notices and uploaded images.
 * Discover items, stickers, the admin account and the first topics come from seed.json.
 */
package com.galmetix.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Backend {

    static final String IMAGE_HOST = "img.photo-club.example";
    static final String IMAGE_DOMAIN = "http://" + IMAGE_HOST + "/";
    static final String UPLOAD_TOKEN = "stand-in-upload-token";
    static final int OK = 10000;
    static final int NOT_LOGGED_IN = 10021;
    static final int SIGN_OVERDUE = 10022;
    static final int REFUSED = 20001;

    public static class User {
        public String id;
        public String mobile = "";
        public String password = "";
        public String name = "";
        public String intro = "";
        public String location = "";
        public String avatar = "";
        public String birthday = "";
        public String thirdId = "";
        public int group;
        public final Set<String> follows = new LinkedHashSet<String>();
        public final Set<String> blacks = new LinkedHashSet<String>();
    }

    public static class Photo {
        public String seqId;
        public String url;
        public int width;
        public int height;
    }

    public static class Comment {
        public String id;
        public String authorId;
        public String text;
        public String time;
        public Comment parent;
    }

    public static class Topic {
        public String id;
        public String authorId;
        public String title;
        public String content;
        public String created;
        public String address = "";
        public boolean anonymity;
        public boolean elited;
        public final List<Photo> photos = new ArrayList<Photo>();
        public final Set<String> likes = new LinkedHashSet<String>();
        public final List<Comment> comments = new ArrayList<Comment>();
    }

    private final Gson gson = new Gson();
    private final File smsFile;
    private final Random random = new Random();
    private int nextId = 1;
    public final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Set<String> verifiedMobiles = new HashSet<String>();
    public final List<Topic> topics = new ArrayList<Topic>();
    public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    public final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
    public final List<String> feedback = new ArrayList<String>();
    private final Map<String, List<Map<String, Object>>> notices = new HashMap<String, List<Map<String, Object>>>();
    private final JsonObject discover;
    private final JsonObject stickers;

    private final Douban douban;

    Backend(File smsFile, Douban douban) throws IOException {
        this.smsFile = smsFile;
        this.douban = douban;
        JsonObject seed = gson.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> image : seed.getAsJsonObject("images").entrySet()) {
            JsonArray spec = image.getValue().getAsJsonArray();
            images.put(image.getKey(), solidJpeg(spec.get(0).getAsInt(), spec.get(1).getAsInt(), spec.get(2).getAsString()));
        }
        for (JsonElement element : seed.getAsJsonArray("users")) {
            User user = gson.fromJson(element, User.class);
            user.password = md5(user.password);
            users.put(user.id, user);
            nextId = Math.max(nextId, Integer.parseInt(user.id) + 1);
        }
        for (JsonElement element : seed.getAsJsonArray("topics")) {
            JsonObject spec = element.getAsJsonObject();
            Topic topic = newTopic(spec.get("author").getAsString());
            topic.title = spec.get("title").getAsString();
            topic.content = spec.get("content").getAsString();
            int seq = 1;
            for (JsonElement key : spec.getAsJsonArray("photos")) {
                topic.photos.add(photo(String.valueOf(seq++), IMAGE_DOMAIN + key.getAsString()));
            }
            topics.add(0, topic);
        }
        discover = seed.getAsJsonObject("discover");
        stickers = seed.getAsJsonObject("stickers");
    }

    /** The last SMS code sent to this mobile, as a run reads it from the sms file. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    synchronized Http.Response handle(Http.Request req) {
        String path = req.path;
        if (path.equals("/user/help") || path.equals("/user/agreement")) {
            String title = path.endsWith("help") ? "帮助" : "用户协议";
            return Http.Response.html("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>");
        }
        if (path.equals("/user/doubanauth/v1/callback")) {
            return doubanCallback(req);
        }
        if (!path.startsWith("/app/shy/")) {
            return Http.Response.notFound();
        }
        Object reply = api(path.substring("/app/shy/".length()), req);
        if (reply == null) {
            return Http.Response.notFound();
        }
        return Http.Response.of("application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object api(String path, Http.Request req) {
        switch (path) {
            case "util/config/v1/init":
                return ok("image", map("token", UPLOAD_TOKEN, "domain", IMAGE_DOMAIN), "needUpdate", false);
            case "user/account/v1/login":
                return login(req);
            case "user/account/v1/logout":
                sessions.remove(req.query.containsKey("_sign") ? req.query.get("_sign").get(0) : "");
                return ok();
            case "user/account/v1/msgcode":
                return users(req.param("mobile")) != null ? err(REFUSED, "该手机号已注册") : sendCode(req.param("mobile"));
            case "user/account/v1/findpassword":
                return users(req.param("mobile")) == null ? err(REFUSED, "该手机号未注册") : sendCode(req.param("mobile"));
            case "user/account/v1/checkmsgcode":
                if (!codeMatches(req)) {
                    return err(REFUSED, "验证码错误");
                }
                verifiedMobiles.add(req.param("mobile"));
                return ok();
            case "user/account/v1/updatepassword":
                if (!verifiedMobiles.remove(req.param("mobile")) || users(req.param("mobile")) == null) {
                    return err(REFUSED, "请先验证手机号");
                }
                users(req.param("mobile")).password = req.param("password");
                return ok();
            case "user/account/v1/registerbymobile":
            case "user/account/v1/complete":
                return register(req, path.endsWith("complete"));
            case "user/doubanauth/v1/doubanauthurl":
                return ok("authUrl", "http://www.douban.com/service/auth2/auth?client_id=haixiu&redirect_uri="
                        + "http%3A%2F%2Fwww.sample-site.example%2Fuser%2Fdoubanauth%2Fv1%2Fcallback");
            case "user/weixinauth/v1/userinfo":
                String code = req.param("code");
                if (code == null || !code.startsWith("wx-")) {
                    return err(REFUSED, "微信授权失败");
                }
                User wechat = thirdPartyUser("wx:" + code.substring(3), "微信用户");
                return loginData(wechat, newSession(wechat));
            case "topic/get/v2/list":
                return topicPage(visibleTopics(viewer(req), null), req);
            case "discovery/get/v1/list":
                return ok("banner", discover.get("banner"), "list", discover.get("list"));
            case "topic/sticker/v1/list":
                return ok("list", stickers.get("list"));
            case "topic/get/v1/detail": {
                Topic topic = topic(req.param("topicId"));
                if (topic == null) {
                    return err(REFUSED, "帖子不存在");
                }
                Map<String, Object> reply = topicJson(topic, viewer(req));
                reply.putAll(ok());
                return reply;
            }
            case "topic/comment/v1/list":
            case "topic/comment/v1/author":
                return comments(req, path.endsWith("author"));
            case "user/profile/v1/info":
                return profile(req);
            case "user/home/v1/posts":
            case "user/home/v1/likes":
            case "user/home/v1/comments":
                return userTopics(req, path.substring(path.lastIndexOf('/') + 1));
            case "user/profile/v1/follows":
            case "user/profile/v1/fans":
            case "user/profile/v1/blacks":
                return userList(req, path.substring(path.lastIndexOf('/') + 1));
            case "topic/action/v1/report":
                reports.add(map("objectType", req.param("objectType"), "objectId", req.param("objectId"),
                        "reason", req.param("reason"), "reporter", viewer(req) == null ? "" : viewer(req).id));
                return ok();
            case "user/action/v1/feedback":
                if (req.param("content") == null || req.param("content").trim().isEmpty()) {
                    return err(REFUSED, "内容不能为空");
                }
                feedback.add(req.param("content"));
                return ok();
            default:
                return loggedIn(path, req);
        }
    }

    /** The endpoints that need a login: 10022 for a sign that is not (or no longer) valid. */
    private Object loggedIn(String path, Http.Request req) {
        User viewer = viewer(req);
        boolean hasPath = path.startsWith("topic/") || path.startsWith("user/") || path.startsWith("message/");
        if (!hasPath) {
            return null;
        }
        if (viewer == null) {
            return req.query.containsKey("_sign") ? err(SIGN_OVERDUE, "登录状态过期") : err(NOT_LOGGED_IN, "请先登录");
        }
        Topic topic = topic(req.param("topicId"));
        User target = users.get(req.param("userId"));
        switch (path) {
            case "topic/get/v1/mine":
                return topicPage(visibleTopics(viewer, viewer.follows), req);
            case "message/get/v1/notice":
                return noticePage(viewer, req);
            case "topic/action/v1/liketopic":
                if (topic == null) {
                    return err(REFUSED, "帖子不存在");
                }
                if (topic.likes.add(viewer.id)) {
                    notify(topic.authorId, viewer, "赞了你的帖子", topic.title, "haixiu://detail?tid=" + topic.id);
                }
                return ok();
            case "topic/action/v1/unliketopic":
                if (topic == null) {
                    return err(REFUSED, "帖子不存在");
                }
                topic.likes.remove(viewer.id);
                return ok();
            case "topic/action/v1/comment":
                return comment(viewer, topic, req);
            case "topic/action/v1/deletetopic":
                if (topic == null || (!topic.authorId.equals(viewer.id) && viewer.group < 100)) {
                    return err(REFUSED, "没有权限");
                }
                topics.remove(topic);
                return ok();
            case "topic/admin/v1/essence":
                if (topic == null || viewer.group < 100) {
                    return err(REFUSED, "没有权限");
                }
                topic.elited = true;
                return ok();
            case "topic/post/v1/save":
            case "topic/post/v1/edit":
                return saveTopic(viewer, req, path.endsWith("edit"));
            case "user/account/v1/modify":
                return modify(viewer, req);
            case "user/action/v1/follow":
            case "user/action/v1/unfollow":
            case "user/action/v1/black":
            case "user/action/v1/unblack":
                if (target == null || target == viewer) {
                    return err(REFUSED, "用户不存在");
                }
                Set<String> set = path.endsWith("follow") ? viewer.follows : viewer.blacks;
                if (path.endsWith("/follow") || path.endsWith("/black")) {
                    if (set.add(target.id) && path.endsWith("/follow")) {
                        notify(target.id, viewer, "关注了你", "", "haixiu://user?uid=" + viewer.id);
                    }
                } else {
                    set.remove(target.id);
                }
                return ok();
            default:
                return null;
        }
    }

    // ---- accounts

    private Object login(Http.Request req) {
        User user = users(req.param("username"));
        if (user == null || !user.password.equals(req.param("password"))) {
            return err(REFUSED, "手机号或密码错误");
        }
        return loginData(user, newSession(user));
    }

    private Object register(Http.Request req, boolean complete) {
        String mobile = req.param("mobile");
        if (mobile == null || req.param("name") == null || req.param("password") == null) {
            return err(REFUSED, "参数不完整");
        }
        if (!codeMatches(req)) {
            return err(REFUSED, "验证码错误");
        }
        if (users(mobile) != null) {
            return err(REFUSED, "该手机号已注册");
        }
        User user;
        if (complete) {
            user = users.get(sessions.get(req.form.containsKey("_sign") ? req.form.get("_sign").get(0) : ""));
            if (user == null) {
                return err(REFUSED, "第三方登录已失效");
            }
        } else {
            user = new User();
            user.id = String.valueOf(nextId++);
            users.put(user.id, user);
        }
        user.mobile = mobile;
        user.name = req.param("name");
        user.password = req.param("password");
        smsCodes.remove(mobile);
        return loginData(user, newSession(user));
    }

    private Object sendCode(String mobile) {
        if (mobile == null || mobile.isEmpty()) {
            return err(REFUSED, "请输入手机号");
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        try (Writer out = new FileWriter(smsFile, StandardCharsets.UTF_8, true)) {
            out.write(mobile + " " + code + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[stand-in] SMS to " + mobile + ": " + code);
        return ok();
    }

    private boolean codeMatches(Http.Request req) {
        String code = smsCodes.get(req.param("mobile"));
        return code != null && code.equals(req.param("msgCode"));
    }

    private User users(String mobile) {
        for (User user : users.values()) {
            if (mobile != null && mobile.equals(user.mobile)) {
                return user;
            }
        }
        return null;
    }

    User thirdPartyUser(String thirdId, String name) {
        for (User user : users.values()) {
            if (thirdId.equals(user.thirdId)) {
                return user;
            }
        }
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.thirdId = thirdId;
        user.name = name;
        users.put(user.id, user);
        return user;
    }

    /** A new sign for the user; a sign handed out before (a login elsewhere) is overdue from now on. */
    private String newSession(User user) {
        sessions.values().removeIf(user.id::equals);
        String sign = new BigInteger(64, random).toString(16);
        sessions.put(sign, user.id);
        return sign;
    }

    private User viewer(Http.Request req) {
        List<String> uid = req.query.get("_uid");
        List<String> sign = req.query.get("_sign");
        if (uid == null || sign == null) {
            return null;
        }
        String owner = sessions.get(sign.get(0));
        return owner != null && owner.equals(uid.get(0)) ? users.get(owner) : null;
    }

    private Map<String, Object> loginData(User user, String sign) {
        return ok("token", sign, "sign", sign, "cookieKey", "__galmetix", "cookieValue", sign,
                "name", user.name, "intro", user.intro, "id", user.id, "location", user.location, "avatar", user.avatar,
                "mobile", user.mobile, "birthday", user.birthday, "follow", user.follows.size(), "fans", fans(user).size(),
                "black", user.blacks.size(), "group", user.group, "isa", false);
    }

    /** One field a request: location, birthday, signature (the intro), name or avatar. */
    private Object modify(User viewer, Http.Request req) {
        viewer.location = valueOr(req.param("location"), viewer.location);
        viewer.birthday = valueOr(req.param("birthday"), viewer.birthday);
        viewer.intro = valueOr(req.param("signature"), viewer.intro);
        viewer.name = valueOr(req.param("name"), viewer.name);
        viewer.avatar = valueOr(req.param("avatar"), viewer.avatar);
        return loginData(viewer, req.query.get("_sign").get(0));
    }

    private Object profile(Http.Request req) {
        User user = users.get(req.param("userId"));
        if (user == null) {
            return err(REFUSED, "用户不存在");
        }
        User viewer = viewer(req);
        Map<String, Object> data = ok("id", user.id, "uid", user.id, "name", user.name, "intro", user.intro,
                "location", user.location, "avatar", user.avatar, "birthday", user.birthday, "group", user.group,
                "follow", user.follows.size(), "fans", fans(user).size(), "black", user.blacks.size(), "isa", false,
                "isFollowed", viewer != null && viewer.follows.contains(user.id),
                "isBlacked", viewer != null && viewer.blacks.contains(user.id));
        if (viewer == user) {
            data.put("mobile", user.mobile);
        }
        return data;
    }

    private List<User> fans(User user) {
        List<User> fans = new ArrayList<User>();
        for (User other : users.values()) {
            if (other.follows.contains(user.id)) {
                fans.add(other);
            }
        }
        return fans;
    }

    private Object userList(Http.Request req, String kind) {
        User user = users.get(req.param("userId"));
        if (user == null) {
            return err(REFUSED, "用户不存在");
        }
        List<User> list = new ArrayList<User>();
        if (kind.equals("fans")) {
            list.addAll(fans(user));
        } else {
            for (String id : kind.equals("follows") ? user.follows : user.blacks) {
                list.add(users.get(id));
            }
        }
        List<Object> items = new ArrayList<Object>();
        int start = intParam(req, "start", 0);
        for (User item : page(list, start, 20)) {
            items.add(map("id", item.id, "link", "haixiu://user?uid=" + item.id, "avatar", item.avatar, "name", item.name));
        }
        return ok("list", items, "start", start, "count", items.size(), "total", list.size());
    }

    // ---- topics

    private Topic newTopic(String authorId) {
        Topic topic = new Topic();
        topic.id = String.valueOf(nextId++);
        topic.authorId = authorId;
        topic.created = now();
        return topic;
    }

    private Topic topic(String id) {
        for (Topic topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    /** Newest first, essence first; without the authors the viewer blocked; only those of the given authors when set. */
    private List<Topic> visibleTopics(User viewer, Set<String> authors) {
        List<Topic> list = new ArrayList<Topic>();
        for (Topic topic : topics) {
            if ((authors == null || authors.contains(topic.authorId))
                    && (viewer == null || !viewer.blacks.contains(topic.authorId))) {
                list.add(topic);
            }
        }
        list.sort((a, b) -> Boolean.compare(b.elited, a.elited));
        return list;
    }

    private Object userTopics(Http.Request req, String kind) {
        String userId = req.param("userId") != null ? req.param("userId") : req.param("uid");
        List<Topic> list = new ArrayList<Topic>();
        for (Topic topic : topics) {
            boolean commented = false;
            for (Comment comment : topic.comments) {
                commented |= comment.authorId.equals(userId);
            }
            if (kind.equals("posts") ? topic.authorId.equals(userId) && (!topic.anonymity || isSelf(req, userId))
                    : kind.equals("likes") ? topic.likes.contains(userId) : commented) {
                list.add(topic);
            }
        }
        return topicPage(list, req);
    }

    private boolean isSelf(Http.Request req, String userId) {
        User viewer = viewer(req);
        return viewer != null && viewer.id.equals(userId);
    }

    private Object topicPage(List<Topic> list, Http.Request req) {
        int start = intParam(req, "start", 0);
        List<Object> items = new ArrayList<Object>();
        for (Topic topic : page(list, start, intParam(req, "count", 20))) {
            items.add(topicJson(topic, viewer(req)));
        }
        return ok("topics", items, "start", start, "count", items.size(), "total", list.size());
    }

    private Map<String, Object> topicJson(Topic topic, User viewer) {
        List<Object> photos = new ArrayList<Object>();
        for (Photo photo : topic.photos) {
            photos.add(map("id", photo.seqId, "seqId", photo.seqId, "url", photo.url,
                    "size", map("width", photo.width, "height", photo.height), "tag", map("name", "", "x", "", "y", "")));
        }
        User author = users.get(topic.authorId);
        String name = author.name;
        if (topic.anonymity && name.length() > 2) {
            name = name.charAt(0) + "***" + name.charAt(name.length() - 1);
        }
        return map("id", topic.id, "title", topic.title, "content", topic.content, "authorId", topic.authorId,
                "created", topic.created, "updated", topic.created, "dbtid", "", "comments_count", topic.comments.size(),
                "like_count", topic.likes.size(), "isElited", topic.elited, "isAnonymity", topic.anonymity,
                "isTopped", topic.elited, "isLiked", viewer != null && topic.likes.contains(viewer.id), "isDouban", false,
                "isDeleted", false, "isLocked", false, "photos", photos,
                "author", map("id", author.id, "name", name, "avatar", topic.anonymity ? "" : author.avatar));
    }

    private Object saveTopic(User viewer, Http.Request req, boolean edit) {
        Topic topic;
        if (edit) {
            topic = topic(req.param("tid"));
            if (topic == null || !topic.authorId.equals(viewer.id)) {
                return err(REFUSED, "没有权限");
            }
        } else {
            topic = newTopic(viewer.id);
        }
        String title = req.param("rev_title");
        if (title == null || title.trim().isEmpty()) {
            return err(REFUSED, "标题不能为空");
        }
        List<Photo> photos = new ArrayList<Photo>();
        for (String pid : req.query.getOrDefault("pid", new ArrayList<String>())) {
            String url = req.param("p_" + pid + "_url");
            if (url == null || !url.startsWith(IMAGE_DOMAIN) || !images.containsKey(url.substring(IMAGE_DOMAIN.length()))) {
                return err(REFUSED, "图片不存在");
            }
            Photo photo = photo(req.param("p_" + pid + "_sid"), url);
            photos.add(photo);
        }
        topic.title = title;
        topic.content = req.param("rev_text") == null ? "" : req.param("rev_text");
        topic.address = req.param("address") == null ? "" : req.param("address");
        if (!edit) {
            topic.anonymity = "1".equals(req.param("isAnonymity"));
            topics.add(0, topic);
        }
        topic.photos.clear();
        topic.photos.addAll(photos);
        return ok("tid", topic.id);
    }

    private static final Pattern SIZE_IN_KEY = Pattern.compile("_(\\d+)x(\\d+)\\.jpg$");

    /** The size comes from the key's _WxH suffix, else from the stored image itself. */
    private Photo photo(String seqId, String url) {
        Photo photo = new Photo();
        photo.seqId = seqId;
        photo.url = url;
        String key = url.substring(IMAGE_DOMAIN.length());
        Matcher m = SIZE_IN_KEY.matcher(key);
        if (m.find()) {
            photo.width = Integer.parseInt(m.group(1));
            photo.height = Integer.parseInt(m.group(2));
        } else {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(images.get(key)));
                photo.width = image.getWidth();
                photo.height = image.getHeight();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return photo;
    }

    // ---- comments and notices

    private Object comment(User viewer, Topic topic, Http.Request req) {
        String content = req.param("content");
        if (topic == null) {
            return err(REFUSED, "帖子不存在");
        }
        if (content == null || content.trim().isEmpty()) {
            return err(REFUSED, "评论不能为空");
        }
        Comment comment = new Comment();
        comment.id = String.valueOf(nextId++);
        comment.authorId = viewer.id;
        comment.text = content;
        comment.time = now();
        for (Comment other : topic.comments) {
            if (other.id.equals(req.param("parentId"))) {
                comment.parent = other;
            }
        }
        topic.comments.add(comment);
        String link = "haixiu://detail?tid=" + topic.id;
        notify(topic.authorId, viewer, "评论了你的帖子", content, link);
        if (comment.parent != null && !comment.parent.authorId.equals(topic.authorId)) {
            notify(comment.parent.authorId, viewer, "回复了你的评论", content, link);
        }
        return err(OK, "评论成功");
    }

    private Object comments(Http.Request req, boolean onlyAuthor) {
        Topic topic = topic(req.param("topicId"));
        if (topic == null) {
            return err(REFUSED, "帖子不存在");
        }
        List<Comment> list = new ArrayList<Comment>();
        for (Comment comment : topic.comments) {
            if (!onlyAuthor || comment.authorId.equals(topic.authorId)) {
                list.add(comment);
            }
        }
        int start = intParam(req, "start", 0);
        List<Object> items = new ArrayList<Object>();
        for (Comment comment : page(list, start, 20)) {
            Map<String, Object> item = map("id", comment.id, "text", comment.text, "time", comment.time,
                    "vote_count", 0, "author", author(comment.authorId));
            if (comment.parent != null) {
                item.put("quote_comment", map("id", comment.parent.id, "text", comment.parent.text,
                        "time", comment.parent.time, "vote_count", 0, "author", author(comment.parent.authorId)));
            }
            items.add(item);
        }
        return ok("comments", items, "start", start, "count", items.size(), "total", list.size());
    }

    private Map<String, Object> author(String id) {
        User user = users.get(id);
        return map("id", user.id, "name", user.name, "avatar", user.avatar);
    }

    private void notify(String toUid, User from, String title, String message, String link) {
        if (toUid.equals(from.id)) {
            return;
        }
        List<Map<String, Object>> list = notices.computeIfAbsent(toUid, k -> new ArrayList<Map<String, Object>>());
        list.add(0, map("id", String.valueOf(nextId++), "time", now(), "title", from.name + title, "isNew", true,
                "message", message, "link", link, "user", author(from.id)));
    }

    private Object noticePage(User viewer, Http.Request req) {
        List<Map<String, Object>> list = notices.getOrDefault(viewer.id, new ArrayList<Map<String, Object>>());
        int start = intParam(req, "start", 0);
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> notice : page(list, start, intParam(req, "count", 20))) {
            items.add(new LinkedHashMap<String, Object>(notice));
            notice.put("isNew", false);
        }
        return ok("list", items, "start", start, "count", items.size(), "total", list.size());
    }

    // ---- images: the qiniu upload and the image domain

    synchronized Http.Response images(Http.Request req) {
        if ("POST".equals(req.method)) {
            Http.Part file = req.file();
            String key = req.param("key");
            // Any token other than this fixed string gets a 401 here, and so does a missing file
            // or key; Qiniu itself checks the upload token's signature and put policy, and a form
            // upload without a key is stored under its content hash instead of being refused.
            if (file == null || key == null || !UPLOAD_TOKEN.equals(req.param("token"))) {
                Http.Response response = Http.Response.of("application/json", "{\"error\":\"bad upload\"}".getBytes(StandardCharsets.UTF_8));
                response.status = 401;
                return response;
            }
            images.put(key, file.data);
            // The hash in this reply is the MD5 hex of the uploaded bytes, unlike Qiniu, whose
            // hash is its own etag (SHA-1 based, URL-safe Base64).
            return Http.Response.of("application/json; charset=utf-8",
                    gson.toJson(map("hash", md5(new String(file.data, StandardCharsets.ISO_8859_1)), "key", key)).getBytes(StandardCharsets.UTF_8));
        }
        byte[] image = images.get(req.path.substring(1));
        // Every stored file is served as image/jpeg whatever its bytes are, while Qiniu serves a
        // file with the MIME type it recorded at upload.
        return image == null ? Http.Response.notFound() : Http.Response.of("image/jpeg", image);
    }

    private Http.Response doubanCallback(Http.Request req) {
        Douban.Account account = douban.exchange(req.param("code"));
        if (account == null) {
            return Http.Response.html("<html><head><title>授权失败</title></head></html>");
        }
        User user = thirdPartyUser("db:" + account.uid, account.name);
        Map<String, Object> data = loginData(user, newSession(user));
        data.remove("code");
        data.remove("msg");
        String json = gson.toJson(data);
        return Http.Response.html("<html><head><title>豆瓣授权</title></head><body><script>window.handler.doubanAuthSuccess("
                + gson.toJson(json) + ");</script></body></html>");
    }

    // ---- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> map = map("code", OK, "msg", "");
        map.putAll(map(kv));
        return map;
    }

    static Map<String, Object> err(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static <T> List<T> page(List<T> list, int start, int count) {
        return list.subList(Math.min(start, list.size()), Math.min(start + Math.max(count, 0), list.size()));
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static int intParam(Http.Request req, String name, int fallback) {
        try {
            return Integer.parseInt(req.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] solidJpeg(int width, int height, String color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
