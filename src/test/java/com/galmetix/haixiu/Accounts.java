package com.galmetix.haixiu;

import com.galmetix.hxapi.UICallback;
import com.galmetix.sdk.user.HXLoginApi;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.stub.host.Device;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

/** Test helper: accounts made and logged in through the app's own API calls. */
public final class Accounts {

    public static final String ADMIN = "13800000000";
    public static final String ADMIN_PASSWORD = "admin12345";

    private Accounts() {
    }

    /** Runs an API call and waits for its reply; null when the call failed. */
    public static <T> T await(Consumer<UICallback<T>> call) {
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        call.accept(new UICallback<T>() {
            @Override
            public void onSuccess(T response) {
                result[0] = response;
                done[0] = true;
            }

            @Override
            public void onFailed(int code, String msg) {
                done[0] = true;
            }
        });
        Device.waitUntil("the reply", () -> done[0]);
        @SuppressWarnings("unchecked") T response = (T) result[0];
        return response;
    }

    /** The last SMS code the stand-in sent to this mobile, as written to its sms file. */
    public static String smsCode(String mobile) throws Exception {
        List<String> lines = Files.readAllLines(new File("target/stand-in/sms.txt").toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(mobile + " ")) {
                return lines.get(i).substring(mobile.length() + 1);
            }
        }
        throw new AssertionError("no SMS to " + mobile);
    }

    public static HXLoginData login(String mobile, String password) {
        HXLoginData data = await(cb -> HXLoginApi.normalLogin(mobile, password, cb));
        HXUserManager.getInstance(RuntimeEnvironment.getApplication()).loginComplete(data);
        return data;
    }

    /** A topic without photos, posted by the logged-in user through the publish API; returns its id. */
    public static String postTopic(String title, String text) {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        params.put("rev_title", title);
        params.put("rev_text", text);
        params.put("isAnonymity", "0");
        Accounts.<com.galmetix.hxapi.HXBaseData>await(cb -> com.galmetix.haixiu.publish.HXPublishApi.publish("", params, cb));
        return Device.server().backend.topics.get(0).id;
    }

    public static void logout() {
        HXUserManager.getInstance(RuntimeEnvironment.getApplication()).logoutComplete();
    }

    /** A new account, registered with the SMS code the stand-in sent, and logged in. */
    public static HXLoginData register(String mobile, String name, String password) throws Exception {
        Accounts.<com.galmetix.hxapi.HXBaseData>await(cb -> HXLoginApi.getCaptcha(mobile, cb));
        String code = smsCode(mobile);
        HXLoginData data = await(cb -> HXLoginApi.register(mobile, code, name, password, "", cb));
        HXUserManager.getInstance(RuntimeEnvironment.getApplication()).registerComplete(data);
        return data;
    }

    /** Runs with the network down: the JVM's proxy settings point at a closed port meanwhile. */
    public static void offline(Runnable run) {
        String http = System.getProperty("http.proxyPort");
        String https = System.getProperty("https.proxyPort");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        try {
            run.run();
        } finally {
            System.setProperty("http.proxyPort", http);
            System.setProperty("https.proxyPort", https);
        }
    }
}
