/*
 * Part of the host stand-in: the README's start command runs this. It starts the stand-in
 * server, then the app on Robolectric from its launcher (StartScreens), printing each screen.
 */
package com.galmetix.stub.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server on 127.0.0.1:" + Device.server().port());
        // The JDK's TLS classes initialise here, with the JDK's own providers, before the
        // Robolectric sandbox adds its own.
        ((java.net.HttpURLConnection) new java.net.URL("https://upload.qiniu.com/").openConnection()).getResponseCode();
        Result result = JUnitCore.runClasses(StartScreens.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
