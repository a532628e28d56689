/*
 * Stand-in for the LeanCloud push service (not served): a small working replacement inside this
 * process. Each subscribed channel remembers the context and activity it was subscribed with; a
 * push to a channel this device is subscribed to is shown as a notification whose tap opens that
 * activity (with the push's "action" as the intent's data). Pushes to channels nobody here
 * subscribed to are dropped, as a device that is not there would not get them.
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PushService {

    private static final String NOTIFICATION_CHANNEL = "push";

    private static Context sContext;
    private static Class<? extends Activity> sDefaultCallback;
    private static final Map<String, Class<? extends Activity>> sChannels = new HashMap<String, Class<? extends Activity>>();
    private static int sNotificationId;

    public static synchronized void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        sContext = context.getApplicationContext();
        sDefaultCallback = cls;
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        sContext = context.getApplicationContext();
        sChannels.put(channel, cls);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        sChannels.remove(channel);
    }

    static synchronized void deliver(String channel, Map<String, Object> data) {
        if (sContext == null || !sChannels.containsKey(channel)) {
            return;
        }
        Class<? extends Activity> cls = sChannels.get(channel) != null ? sChannels.get(channel) : sDefaultCallback;
        Intent intent = new Intent(sContext, cls);
        Object action = data == null ? null : data.get("action");
        if (action != null) {
            intent.setData(Uri.parse(action.toString()));
        }
        NotificationManager manager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(sContext, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(String.valueOf(data == null ? "" : data.get("alert")))
                .setContentText(String.valueOf(data == null ? "" : data.get("alert")))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(sContext, sNotificationId, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(sNotificationId++, notification);
    }
}
