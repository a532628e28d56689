/*
 * Stand-in for the LeanCloud SDK (not served). See AVIMClient and PushService.
 */
package com.avos.avoscloud;

import java.util.Map;

public class AVPush {

    private AVQuery<AVInstallation> query;
    private Map<String, Object> data;

    public void setQuery(AVQuery<AVInstallation> query) {
        this.query = query;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void sendInBackground() {
        if (query != null && "channels".equals(query.equalKey)) {
            PushService.deliver(query.equalValue, data);
        }
    }
}
