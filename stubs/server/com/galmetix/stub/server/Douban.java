/*
 * Part of the stand-in server (see StandInServer): the douban pages the app uses (shared/API.md
 * section 5). Accounts log in at /accounts/login and get the quoted cookies bid, ue, dbcl2 and ck;
 * the group's new_topic page shows "小组发言" to a logged-in account; images posted to it are kept
 * and served back; a post with no title comes back with an item-error, a post within 30 seconds
 * of the account's last one asks for a captcha (an image of its solution), an account's first
 * post is held for review ("内容待审核"), and later ones get their topic page. The OAuth page
 * hands a logged-in account's code to the backend's callback.
 */
package com.galmetix.stub.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class Douban {

    static final long CAPTCHA_WINDOW_MS = 30000;

    public static class Account {
        public String uid;
        public String name;
        String ck;
        long lastPost;
        public final List<String> posts = new ArrayList<String>();
    }

    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, Account> codes = new HashMap<String, Account>();
    private final Map<String, String> captchas = new HashMap<String, String>();
    private final List<byte[]> pictures = new ArrayList<byte[]>();

    synchronized Http.Response handle(Http.Request req) {
        String path = req.path;
        if (path.equals("/accounts/login")) {
            return "POST".equals(req.method) ? login(req) : page("登录豆瓣",
                    "<form method=\"post\" action=\"/accounts/login\"><input name=\"form_email\"/>"
                            + "<input name=\"form_password\" type=\"password\"/><input type=\"submit\" value=\"登录\"/></form>");
        }
        if (path.equals("/service/auth2/auth")) {
            Account account = sessions.get(req.cookie("dbcl2"));
            if (account == null) {
                return Http.Response.redirect("https://www.douban.com/accounts/login");
            }
            String code = Long.toHexString(random.nextLong());
            codes.put(code, account);
            return Http.Response.redirect(req.param("redirect_uri") + "?code=" + code);
        }
        if (path.startsWith("/pics/")) {
            int index = Integer.parseInt(path.substring(6, path.indexOf('.')));
            return index < pictures.size() ? Http.Response.of("image/jpeg", pictures.get(index)) : Http.Response.notFound();
        }
        if (path.equals("/misc/captcha")) {
            String solution = captchas.get(req.param("id"));
            return solution == null ? Http.Response.notFound() : Http.Response.of("image/png", captchaImage(solution));
        }
        if (path.equals("/group/galmetix/new_topic")) {
            if (!"POST".equals(req.method)) {
                return sessions.containsKey(req.cookie("dbcl2")) ? newTopicPage("") : page("登录豆瓣", "");
            }
            Account account = sessions.get(req.param("dbcl2"));
            if (account == null || !account.ck.equals(req.param("ck"))) {
                return page("登录豆瓣", "");
            }
            return req.file() != null ? picture(req) : post(account, req);
        }
        return Http.Response.notFound();
    }

    /** The account an OAuth code was handed out for, once. */
    synchronized Account exchange(String code) {
        return code == null ? null : codes.remove(code);
    }

    private Http.Response login(Http.Request req) {
        String email = req.param("form_email");
        String password = req.param("form_password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return page("登录豆瓣", "<div class=\"item item-error\">请输入帐号和密码</div>");
        }
        // Any non-empty email and password log in here: an email not seen before becomes a new
        // account with the next uid counting from 1000, and the password is never compared,
        // whereas douban's real login refuses a wrong password.
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account();
            account.uid = String.valueOf(1000 + accounts.size());
            account.name = email.split("@")[0];
            accounts.put(email, account);
        }
        account.ck = Integer.toHexString(0x1000 + random.nextInt(0xefff));
        String dbcl2 = account.uid + ":" + Long.toHexString(random.nextLong());
        sessions.put(dbcl2, account);
        Http.Response response = page("豆瓣", "<p>" + account.name + "</p>");
        response.cookies.add("bid=\"" + Long.toHexString(random.nextLong()) + "\"; Path=/");
        response.cookies.add("ue=\"" + email + "\"; Path=/");
        response.cookies.add("dbcl2=\"" + dbcl2 + "\"; Path=/");
        response.cookies.add("ck=\"" + account.ck + "\"; Path=/");
        return response;
    }

    private Http.Response picture(Http.Request req) {
        pictures.add(req.file().data);
        int index = pictures.size() - 1;
        String json = "{\"err_ok\":true,\"seq_id\":\"" + (index + 1) + "\",\"small_photo_url\":\"http://www.douban.com/pics/" + index + ".jpg\"}";
        return Http.Response.of("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private Http.Response post(Account account, Http.Request req) {
        String title = req.param("rev_title");
        if (title == null || title.trim().isEmpty()) {
            return newTopicPage("<div class=\"item item-error\">请填写标题</div>");
        }
        long now = System.currentTimeMillis();
        if (now - account.lastPost < CAPTCHA_WINDOW_MS) {
            String solution = captchas.remove(req.param("captcha-id"));
            if (solution == null || !solution.equalsIgnoreCase(req.param("captcha-solution"))) {
                String id = Long.toHexString(random.nextLong());
                captchas.put(id, Integer.toString(1000 + random.nextInt(9000)));
                return newTopicPage("<img id=\"captcha_image\" src=\"https://www.douban.com/misc/captcha?id=" + id + "&amp;size=s\"/>");
            }
        }
        account.lastPost = now;
        account.posts.add(title);
        if (account.posts.size() == 1) {
            return page("内容待审核", "<p>" + title + "</p>");
        }
        return page(title + " - 豆瓣小组", "<p>" + req.param("rev_text") + "</p>");
    }

    private static Http.Response newTopicPage(String extra) {
        return page("小组发言", extra + "<form method=\"post\"><input name=\"rev_title\"/><textarea name=\"rev_text\"></textarea></form>");
    }

    private static Http.Response page(String title, String body) {
        return Http.Response.html("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }

    private static byte[] captchaImage(String solution) {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(solution, 20, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The last captcha solution handed out, as a person reads it off the image. */
    public synchronized String captchaSolution(String id) {
        return captchas.get(id);
    }
}
