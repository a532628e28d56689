/*
 * Covers the account screens against the stub server. These are the login field checks and the
 * return to the tab that asked for login, registration with an SMS code and countdown, password
 * reset, logout from settings, douban and WeChat third-party logins, and the help web page. setUp
 * registers the test on the event bus, takes the shared HXUserManager and logs out, so every test
 * starts signed out. tearDown pumps four seconds so that work the test left queued runs before the
 * next test starts. The small helpers type into HXInputView fields, click and pump, read the
 * latest toast, look up backend users by mobile, and read the index's current tab tag.
 */
package com.galmetix.haixiu.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.index.HXIndexActivity;
import com.galmetix.haixiu.profile.activity.HXSettingActivity;
import com.galmetix.haixiu.view.HXInputView;
import com.galmetix.haixiu.webview.HXBaseWebViewActivity;
import com.galmetix.haixiu.webview.HXWebViewActivity;
import com.galmetix.haixiu.wxapi.WXEntryActivity;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Backend;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new list per test instance collects every Intent posted on the bus, such as the login,
     * logout and WeChat auth events.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private HXUserManager users;

    @Subscribe
    public void onEvent(Intent intent) {
        events.add(intent);
    }

    @Before
    public void setUp() {
        Device.server();
        HXEvent.getBus().register(this);
        // The same manager the app uses, so isLogin and getUid show the app's real login state.
        users = HXUserManager.getInstance(RuntimeEnvironment.getApplication());
        Accounts.logout();
    }

    @org.junit.After
    public void tearDown() {
        Device.pump(4000);
    }

    private static void type(Activity activity, int id, String text) {
        ((HXInputView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The 100 ms pump lets the click's handlers and any toast run before the caller asserts.
        Device.pump(100);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Backend.User user(String mobile) {
        // Returns null when no backend user has that mobile number.
        return Device.server().backend.users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    private static String currentTab(HXIndexActivity index) {
        return ((TabHost) index.findViewById(R.id.index_ly)).getCurrentTabTag();
    }

    @Test
    public void loginChecksItsFieldsAndOpensTheTabThatAskedForIt() {
        HXIndexActivity index = Screens.open("haixiu://index");
        // Private tabs ask for login through a link whose request code names the tab: tab 4 sends
        // 2, tab 3 sends 1.
        Screens.tab(index, 4).performClick();
        assertEquals("haixiu://login?key_login_request_code=2", Device.nextStarted().getData().toString());
        Screens.tab(index, 3).performClick();
        Intent asked = Device.nextStarted();
        assertEquals("haixiu://login?key_login_request_code=1", asked.getData().toString());
        HXLoginActivity login = Device.start(asked);

        // The fields are checked in order, phone first, and only then the password.
        click(login, R.id.login_btn);
        assertEquals("请输入手机号", toast());
        type(login, R.id.input_phone, Accounts.ADMIN);
        click(login, R.id.login_btn);
        assertEquals("请输入密码", toast());
        type(login, R.id.input_password, "wrong-password");
        click(login, R.id.login_btn);
        Device.waitUntil("the refusal", () -> "手机号或密码错误".equals(toast()));
        // A wrong password is refused by the server and leaves the user logged out.
        assertFalse(users.isLogin());

        type(login, R.id.input_password, Accounts.ADMIN_PASSWORD);
        click(login, R.id.login_btn);
        Device.waitUntil("the login", () -> users.isLogin());
        assertTrue(login.isFinishing());
        assertEquals("1", users.getUid());
        Intent done = events.stream().filter(e -> "hx_login_success".equals(e.getAction())).findFirst().get();
        // The login event carries back request code 1, and the index switches to the "im" tab that
        // asked for it.
        assertEquals(1, done.getIntExtra("key_login_request_code", -1));
        assertEquals("im", currentTab(index));
    }

    @Test
    public void registerSendsACodeChecksItsFieldsAndLogsIn() throws Exception {
        HXRegisterActivity register = Screens.open("haixiu://register");
        TextView getCode = register.findViewById(R.id.get_captcha);
        // An empty phone number is caught before any request is sent.
        click(register, R.id.get_captcha);
        assertEquals("请输入手机号", toast());

        type(register, R.id.input_phone, Accounts.ADMIN);
        click(register, R.id.get_captcha);
        Device.waitUntil("the refusal", () -> "该手机号已注册".equals(toast()));
        // When the server refuses the number, the code button is enabled again with retry text
        // instead of counting down.
        Device.waitUntil("the countdown reset", () -> getCode.isEnabled() && "重新获取".contentEquals(getCode.getText()));

        String mobile = "13900000021";
        type(register, R.id.input_phone, mobile);
        click(register, R.id.get_captcha);
        // For a new number the button is disabled while the countdown text runs.
        assertFalse(getCode.isEnabled());
        Device.waitUntil("the countdown", () -> getCode.getText().toString().startsWith("重新获取("));
        Device.waitUntil("the SMS", () -> Device.server().backend.smsCode(mobile) != null);

        // Each pass clicks register with the next field still empty, expects that field's toast,
        // then fills it in, which shows the checks run in the order code, nickname, password.
        String[] checks = {"请输入验证码", "请输入昵称", "请输入密码"};
        int[] fields = {R.id.input_captcha, R.id.input_nickname, R.id.input_password};
        String[] values = {Accounts.smsCode(mobile), "新人", "password1"};
        for (int i = 0; i < fields.length; i++) {
            click(register, R.id.register_btn);
            assertEquals(checks[i], toast());
            type(register, fields[i], values[i]);
        }
        // With every field filled, registering creates the user under the given nickname and logs
        // in as them.
        click(register, R.id.register_btn);
        Device.waitUntil("the registration", () -> users.isLogin());
        assertEquals("新人", user(mobile).name);
        assertEquals(user(mobile).id, users.getUid());
        assertTrue(register.isFinishing());
    }

    @Test
    public void passwordResetChecksTheCodeAndTheNewPassword() throws Exception {
        String mobile = "13900000022";
        Accounts.register(mobile, "忘记密码的人", "password1");
        Accounts.logout();
        HXForgetActivity forget = Screens.open("haixiu://forget");
        type(forget, R.id.input_phone, mobile);
        click(forget, R.id.get_captcha);
        Device.waitUntil("the SMS", () -> Device.server().backend.smsCode(mobile) != null);
        // Pressing next with no code entered fails the local check.
        click(forget, R.id.next_btn);
        assertEquals("请输入验证码", toast());
        type(forget, R.id.input_captcha, Accounts.smsCode(mobile));
        click(forget, R.id.next_btn);
        // A correct code closes the forget screen and opens the screen for the new password.
        Device.waitUntil("the check", () -> forget.isFinishing());

        HXForgetFillPasswordActivity fill = Device.followNext();
        // "short" fails the password rule before the two entries are compared.
        type(fill, R.id.input_password, "short");
        type(fill, R.id.input_check_password, "short");
        click(fill, R.id.next_btn);
        assertEquals("密码不合法", toast());
        type(fill, R.id.input_password, "newpassword1");
        type(fill, R.id.input_check_password, "newpassword2");
        // Two valid passwords that differ fail the comparison check.
        click(fill, R.id.next_btn);
        assertEquals("两次输入不一致", toast());
        type(fill, R.id.input_check_password, "newpassword1");
        click(fill, R.id.next_btn);
        Device.waitUntil("the new password", () -> "修改成功".equals(toast()));
        // the new password's hash travels in an https body, not in the address
        com.galmetix.stub.server.Http.Request update = Device.server().requests.stream()
                .filter(r -> r.path.endsWith("/account/v1/updatepassword")).findFirst().get();
        // The update request is found among the requests the stub server recorded.
        assertEquals("https", update.scheme);
        assertFalse(update.query.containsKey("password"));
        // The new password now works for login.
        assertNotNull(Accounts.login(mobile, "newpassword1"));
    }

    @Test
    public void logoutFromSettingsAsksFirstAndLeavesThePrivateTabs() {
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        // The profile link opens the index on its profile tab, a private tab.
        HXIndexActivity index = Screens.open("haixiu://profile");
        assertEquals("profile", currentTab(index));
        HXSettingActivity setting = Screens.open("haixiu://setting");
        click(setting, R.id.logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确认退出吗？", shadowOf(confirm).getMessage().toString());
        // The positive button of the confirm dialog carries out the logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the logout", () -> !users.isLogin());
        assertTrue(events.stream().anyMatch(e -> "hx_logout_success".equals(e.getAction())));
        assertTrue(setting.isFinishing());
        // After logout the index leaves the private profile tab for the home tab.
        assertEquals("index", currentTab(index));

        // a logout the server never hears of still ends the login here
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        // Accounts.offline runs the block while the server cannot be reached.
        Accounts.offline(() -> {
            users.logout();
            Device.waitUntil("the offline logout", () -> !users.isLogin());
        });
    }

    @Test
    public void doubanLoginCompletesAThirdPartyAccount() throws Exception {
        HXLoginActivity login = Screens.open("haixiu://login");
        click(login, R.id.douban);
        // The douban button opens the auth page in a web view, which is started asynchronously.
        Device.waitUntil("the auth page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        HXWebViewActivity web = Device.followNext();
        String authUrl = web.getIntent().getData().getQueryParameter("url");
        assertTrue(authUrl.startsWith("http://www.douban.com/service/auth2/auth"));

        // what the person does in the web view: log in to douban, then the auth page runs its script
        post("https://www.douban.com/accounts/login", "form_email=reader@example.com&form_password=secret");
        HttpURLConnection auth = (HttpURLConnection) new URL(authUrl).openConnection();
        String page = new String(auth.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the argument of doubanAuthSuccess( from the page's script; 18 is the length of
        // "doubanAuthSuccess(", and Gson decodes the quoted JSON string inside.
        String json = new com.google.gson.Gson().fromJson(page.substring(page.indexOf("doubanAuthSuccess(") + 18, page.lastIndexOf(");")), String.class);
        WebView view = web.findViewById(R.id.webview);
        // The handler is the JavaScript interface the web view registered under the name
        // "handler".
        HXBaseWebViewActivity.WebViewHandler handler = (HXBaseWebViewActivity.WebViewHandler) shadowOf(view).getJavascriptInterface("handler");
        // a page of another site cannot hand over login data
        handler.doubanAuthSuccess(json);
        Device.pump(200);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // the web view follows the redirect to the login server's callback page, whose script runs
        view.loadUrl(auth.getURL().toString());
        handler.doubanAuthSuccess(json);
        Device.pump(200);

        HXRegisterActivity register = Device.followNext();
        // The register screen opens with the nickname taken from the douban account.
        assertEquals("reader", ((HXInputView) register.findViewById(R.id.input_nickname)).getInputText().toString());
        String mobile = "13900000023";
        type(register, R.id.input_phone, mobile);
        click(register, R.id.get_captcha);
        Device.waitUntil("the SMS", () -> Device.server().backend.smsCode(mobile) != null);
        type(register, R.id.input_captcha, Accounts.smsCode(mobile));
        type(register, R.id.input_password, "password1");
        click(register, R.id.register_btn);
        Device.waitUntil("the completed account", () -> users.isLogin());
        // The completed account keeps its douban link as a third-party id prefixed "db:".
        assertTrue(user(mobile).thirdId.startsWith("db:"));
    }

    @Test
    public void wechatLoginRunsThroughTheAppsCallback() {
        HXLoginActivity login = Screens.open("haixiu://login");
        click(login, R.id.weixin);
        // Without WeChat installed, the app shows a toast and opens a market link instead.
        assertEquals("未安装微信", toast());
        assertEquals("market", Device.nextStarted().getData().getScheme());

        // This property makes the WeChat check report the app as installed; finally clears it so
        // later tests see it absent.
        System.setProperty("wechat.installed", "true");
        try {
            click(login, R.id.weixin);
            Activity callback = Device.followNext();
            assertTrue(callback instanceof WXEntryActivity);
            assertTrue(callback.isFinishing());
            Intent auth = events.stream().filter(e -> "hx_weixin_auth_complete".equals(e.getAction())).findFirst().get();
            // An errCode of 0 in the auth event marks a successful authorisation.
            assertEquals(0, auth.getIntExtra("errCode", -1));
            Device.waitUntil("the register screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent register = Device.nextStarted();
            assertEquals("register", register.getData().getHost());
            // A WeChat account with no local account goes on to registration, flagged as a
            // third-party login and carrying the login data.
            assertEquals("1", register.getData().getQueryParameter("fromThirdLogin"));
            assertEquals("微信用户", ((com.galmetix.sdk.user.HXLoginData) register.getSerializableExtra("login_data")).name);
        } finally {
            System.clearProperty("wechat.installed");
        }
    }

    @Test
    public void webPageTakesItsTitleFromThePage() throws Exception {
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        HXSettingActivity setting = Screens.open("haixiu://setting");
        click(setting, R.id.problem);
        HXWebViewActivity web = Device.followNext();
        String url = web.getIntent().getData().getQueryParameter("url");
        assertEquals("http://www.sample-site.example/user/help", url);
        // The handler is the JavaScript interface of the help page's web view.
        HXBaseWebViewActivity.WebViewHandler handler = (HXBaseWebViewActivity.WebViewHandler)
                shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("handler");
        // Passing in the fetched page's HTML as the finished page sets the screen title from it.
        handler.loadFinish(get(url));
        Device.pump(100);
        assertEquals("帮助", ((TextView) web.findViewById(R.id.title)).getText().toString());
        // file pages get no access beyond their own file
        assertFalse(((WebView) web.findViewById(R.id.webview)).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends the form as the request body and only checks for status 200; the response body is not
     * read.
     */
    private static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }
}
