/*
 * Subscribes this device to a push channel named after the current user id, and sends push
 * messages to other users' channels through the cloud push service. It is a lazily created
 * singleton: init must run first, because every later call uses the context it stores. The uid
 * recorded by subscribeCurrentUserChannel is the one unsubscribeCurrentUserChannel later drops.
 * Notifications opened from a push are routed to the index activity, which getMainClass loads by
 * name.
 */
package com.galmetix.haixiu.imclient.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.PushService;

import java.util.HashMap;
import java.util.Map;

public class PushManager {

  public static final String AVOS_ALERT = "alert";

  private static final String AVOS_PUSH_ACTION = "action";

  public static final String INSTALLATION_CHANNELS = "channels";

  private static PushManager pushManager;

  private Context context;

  public static synchronized PushManager getInstance() {
    // Creation happens inside a synchronized method, so concurrent first calls still share one
    // instance.
    if (pushManager == null) {
      pushManager = new PushManager();
    }
    return pushManager;
  }

  public void init(Context context) {
    this.context = context;
    PushService.setDefaultPushCallback(context, getMainClass());
  }

  public void subscribeCurrentUserChannel(String uid) {
    // An empty or null uid leaves both the subscription and the stored uid unchanged.
    if (!TextUtils.isEmpty(uid)) {
      mUid = uid;
      PushService.subscribe(context, uid, getMainClass());
    }
  }

  private String mUid;

  private Class<? extends Activity> getMainClass() {
    Class forName = null;
    try {
      // The class is loaded by reflection; if loading throws, null is returned.
      forName = Class.forName("com.galmetix.haixiu.index.HXIndexActivity");
    } catch (Exception e) {
    }
    return forName;
  }

  public void unsubscribeCurrentUserChannel() {
    if (!TextUtils.isEmpty(mUid)) {
      PushService.unsubscribe(context, mUid);
    }
  }

  public void pushMessage(final String member, String message, String action) {

    AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
    // The installation query matches the member string, which is the same value
    // subscribeCurrentUserChannel uses as the channel name.
    pushQuery.whereEqualTo(INSTALLATION_CHANNELS, member);

    AVPush push = new AVPush();
    push.setQuery(pushQuery);

    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put(AVOS_ALERT, message);
    dataMap.put(AVOS_PUSH_ACTION, action);
    push.setData(dataMap);
    push.sendInBackground();
  }

}
