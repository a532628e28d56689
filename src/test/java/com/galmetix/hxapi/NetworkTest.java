package com.galmetix.hxapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.data.HXUploadImageData;
import com.galmetix.haixiu.index.InitConfig;
import com.galmetix.haixiu.index.IndexApi;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.publish.HXPublishApi;
import com.galmetix.sdk.user.HXLoginApi;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.user.ProfileData;
import com.galmetix.sdk.util.HXUtils;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Http;
import com.galmetix.stub.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Reassigned before every test by setUp; the tests read what it recorded through its requests
     * list.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = Device.server();
    }

    /**
     * Scans the recorded requests from the end, so the newest one whose path ends with the given
     * suffix wins; a suffix of "/" therefore matches any path ending in a slash. With no match it
     * throws AssertionError, which fails the test with the path in its message.
     */
    private Http.Request last(String path) {
        for (int i = server.requests.size() - 1; i >= 0; i--) {
            if (server.requests.get(i).path.endsWith(path)) {
                return server.requests.get(i);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    @Test
    public void getSendsParamsAndSystemParamsInTheQuery() {
        ProfileData profile = Accounts.await(cb -> ProfileApi.getProfileData("1", cb));
        assertEquals("管理员", profile.name);
        Http.Request request = last("/user/profile/v1/info");
        assertEquals("GET", request.method);
        assertEquals("https", request.scheme);
        // On a GET, the business parameter userId and the system parameters _app, _type and _ver
        // all travel in the query string.
        assertEquals("1", request.query.get("userId").get(0));
        assertEquals("hx", request.query.get("_app").get(0));
        assertEquals("android", request.query.get("_type").get(0));
        assertEquals("102", request.query.get("_ver").get(0));
        // The User-Agent carries the same version number that is sent as _ver.
        assertEquals("Haixiu4Android/102", request.headers.get("user-agent"));
    }

    @Test
    public void formPostSendsBusinessParamsInTheBodyAndSystemParamsInTheQuery() {
        HXLoginData data = Accounts.await(cb -> HXLoginApi.normalLogin(Accounts.ADMIN, Accounts.ADMIN_PASSWORD, cb));
        // A non-empty sign shows the server accepted the credentials.
        assertFalse(data.sign.isEmpty());
        Http.Request request = last("/user/account/v1/login");
        assertEquals("POST", request.method);
        assertTrue(request.headers.get("content-type").startsWith("application/x-www-form-urlencoded"));
        assertEquals(Accounts.ADMIN, request.form.get("username").get(0));
        // The form carries the password's MD5 hash from HXUtils.md5, not the password itself.
        assertEquals(HXUtils.md5(Accounts.ADMIN_PASSWORD), request.form.get("password").get(0));
        // On a form POST the split is strict: business fields appear only in the body and system
        // fields only in the query, as these two null checks show.
        assertNull(request.query.get("username"));
        assertEquals("hx", request.query.get("_app").get(0));
        assertNull(request.form.get("_app"));
    }

    @Test
    public void multipartUploadReachesQiniuOverHttpsAndIsServedAtTheDomain() throws Exception {
        // The init config is loaded first because the image domain used later to fetch the upload
        // back comes from it; the anonymous callback forwards both outcomes to await's callback.
        Accounts.await(cb -> InitConfig.getInstance().getInitConfig(new InitConfig.InitConfigCallback() {
            @Override
            public void onSuccess(com.galmetix.haixiu.index.data.InitConfigData response) {
                cb.onSuccess(response);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                cb.onFailed(errorCode, errorMsg);
            }
        }));
        // A 32 by 24 bitmap filled red; the upload key is derived from it by HXUtils.getImageName
        // and is also expected as the file name.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String key = HXUtils.getImageName(bitmap);
        HXUploadImageData uploaded = Accounts.await(cb -> HXPublishApi.postImage(key, bitmap, cb));
        assertEquals(key, uploaded.key);
        // The upload goes to the root path of the upload host, so a suffix of "/" finds it.
        Http.Request request = last("/");
        assertEquals("https", request.scheme);
        assertEquals("upload.qiniu.com", request.host);
        assertEquals(key, request.param("key"));
        assertEquals("stand-in-upload-token", request.param("token"));
        assertEquals(key, request.file().filename);
        HttpURLConnection connection = (HttpURLConnection) new URL(InitConfig.getInstance().getData().getImage().domain + key).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/jpeg", connection.getContentType());
    }

    @Test
    public void bytePostsJsonPostsAndListSizesKeepTheLayersRules() {
        // a byte post carries the app's User-Agent like every other request
        assertNotNull(Accounts.<byte[]>await(cb -> HXApi.getInstance().postForByte(InitConfig.INIT_CONFIG, null, cb)));
        assertEquals("Haixiu4Android/102", last("/config/v1/init").headers.get("user-agent"));
        // a JSON post whose body is no JSON object is not sent
        int before = server.requests.size();
        // The body is null; pumping with 300 gives any asynchronous send time to reach the server,
        // and an unchanged request count shows that none did.
        HXApi.getInstance().postJsonContent("https://www.app-host.example/app/shy/util/json", null);
        Device.pump(300);
        assertEquals(before, server.requests.size());
        // list parameters are sized in the format that encodes them
        assertEquals(5, Utils.calculateMapSize(java.util.Arrays.asList("ab-.-.-cde")));
    }

    @Test
    public void replyCodesAreTreatedApart() throws Exception {
        // another code: its msg is toasted and the call fails
        assertNull(Accounts.<HXLoginData>await(cb -> HXLoginApi.normalLogin(Accounts.ADMIN, "wrong", cb)));
        // Pumping first lets the posted toast appear before it is read.
        Device.pump(100);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());

        // 10000: success; then a login elsewhere makes this sign overdue (10022): logged out
        Robolectric.buildActivity(com.galmetix.haixiu.index.HXWelcomeActivity.class).setup();
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        HXUserManager users = HXUserManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(users.isLogin());
        // A second login for the same account, sent straight to the server, makes the sign this
        // client holds overdue.
        loginElsewhere();
        // The next call made with the old sign gets code 10022, so it fails and await gives null.
        TopicListData mine = Accounts.await(cb -> IndexApi.getIndexData(0, 20, 1, cb));
        assertNull(mine);
        // The logout follows the failed call rather than happening inside it, so the test polls
        // until isLogin turns false instead of checking at once.
        Device.waitUntil("the logout", () -> !users.isLogin());
        assertEquals("登录状态过期", ShadowToast.getTextOfLatestToast());
    }

    private static void loginElsewhere() throws Exception {
        // Uses a raw HttpURLConnection instead of the app's API, so the sign the client has stored
        // is left untouched.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.sample-site.example/app/shy/user/account/v1/login").openConnection();
        // setDoOutput makes HttpURLConnection send a POST; the body is form-encoded with the MD5
        // password, as the app sends it.
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + Accounts.ADMIN + "&password=" + HXUtils.md5(Accounts.ADMIN_PASSWORD)).getBytes());
        assertEquals(200, connection.getResponseCode());
        // Reading the body completes the exchange.
        assertNotNull(connection.getInputStream().readAllBytes());
    }
}
