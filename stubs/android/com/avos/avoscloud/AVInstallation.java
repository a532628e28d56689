/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud;

public class AVInstallation {

    public static AVQuery<AVInstallation> getQuery() {
        return new AVQuery<AVInstallation>();
    }
}
