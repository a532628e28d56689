/*
 * Checks the in-app chat, built on the AVOS IM client, against the stub server. It covers the chat
 * client opening on login and closing on logout, sending a message from a user page, the
 * recent-conversations list with unread counts, and push notifications for an offline member.
 * register creates and logs in each user with a different mobile number. other opens a second
 * client for the peer and collects what it receives into received, and send has that peer create a
 * conversation and send a text. unread adds up the unread counts across ChatManager's rooms table,
 * which the tests compare against the unread dot and the list rows.
 */
package com.galmetix.haixiu.imclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.imclient.activity.ChatRoomActivity;
import com.galmetix.haixiu.imclient.imlib.controller.ChatManager;
import com.galmetix.haixiu.imclient.imlib.model.Room;
import com.galmetix.haixiu.index.HXIndexActivity;
import com.galmetix.haixiu.index.HXWelcomeActivity;
import com.galmetix.haixiu.profile.activity.HXUserActivity;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.stub.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Counter behind the mobile numbers: the first call gives "139000000" + 50 = 13900000050, the
     * next 13900000051, so each registration uses a new number.
     */
    private static int sNext;
    private final List<AVIMMessage> received = new ArrayList<AVIMMessage>();

    @Before
    public void setUp() {
        Device.server();
        // Building the welcome screen runs the app's start-up path before each test.
        Robolectric.buildActivity(HXWelcomeActivity.class).setup();
    }

    private static String register(String name) throws Exception {
        // Registering also logs the user in, so the chat client switches to the new account;
        // callers keep the returned id.
        return Accounts.register("139000000" + (50 + sNext++), name, "password1").id;
    }

    /** The other member, on another device: an open client that keeps what it receives. */
    private AVIMClient other(String id) {
        // The peer's client runs beside the app's own; its open callback ignores errors, and the
        // pump below gives the open time to finish.
        AVIMClient client = AVIMClient.getInstance(id);
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient c, AVIMException e) {
            }
        });
        // Message handlers are registered globally and see messages for every client, so only
        // those addressed to this peer's client are kept.
        AVIMMessageManager.registerMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient to) {
                if (to == client) {
                    received.add(message);
                }
            }
        });
        Device.pump(100);
        return client;
    }

    private static void send(AVIMClient from, String to, String text) {
        // A one-element array lets the anonymous callback hand the conversation back to this
        // method.
        AVIMConversation[] conversation = new AVIMConversation[1];
        from.createConversation(Collections.singletonList(to), new AVIMConversationCreatedCallback() {
            @Override
            public void done(AVIMConversation c, AVIMException e) {
                conversation[0] = c;
            }
        });
        // The conversation has to exist before a message can be sent in it.
        Device.waitUntil("the conversation", () -> conversation[0] != null);
        AVIMMessage message = new AVIMMessage();
        message.setContent(text);
        conversation[0].sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
            }
        });
        // The send callback ignores its result, so a fixed pump gives delivery time to finish
        // before the caller checks anything.
        Device.pump(200);
    }

    private static int unread() {
        int count = 0;
        // Adds up the unread counts of every stored room.
        for (Room room : ChatManager.getInstance().getRoomsTable().selectRooms()) {
            count += room.getUnreadCount();
        }
        return count;
    }

    @Test
    public void loginOpensTheChatClientAndLogoutClosesIt() throws Exception {
        String me = register("我");
        // After registering, the chat client's own id is the user's id and a rooms table exists.
        assertEquals(me, ChatManager.getInstance().getSelfId());
        assertNotNull(ChatManager.getInstance().getRoomsTable());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        com.galmetix.haixiu.imclient.service.PushManager.getInstance().pushMessage(me, "有人找你", "haixiu://im");
        // A push addressed to the logged-in user shows up as exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        Accounts.logout();
        // Logging out clears both the self id and the rooms table.
        assertNull(ChatManager.getInstance().getSelfId());
        assertNull(ChatManager.getInstance().getRoomsTable());
        com.galmetix.haixiu.imclient.service.PushManager.getInstance().pushMessage(me, "有人找你", "haixiu://im");
        // After logout, the same push adds no notification, so the count stays at 1.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void privateMessageFromTheUserPageReachesTheOtherMember() throws Exception {
        String friend = register("朋友");
        // The friend's client opens before registering the second user, because registering
        // switches the app's logged-in account.
        AVIMClient friendClient = other(friend);
        register("我");
        HXUserActivity page = Screens.open("haixiu://user?uid=" + friend);
        ListView list = Screens.list((HXListView) page.findViewById(R.id.listview));
        // Position 0 of the profile list is the header, which shows the name and the message
        // button.
        android.view.View header = list.getAdapter().getView(0, null, list);
        Device.waitUntil("the profile", () -> Device.text(header).contains("朋友"));
        header.findViewById(R.id.message_btn).performClick();
        ChatRoomActivity chat = Device.followNext();
        assertEquals("朋友", ((android.widget.TextView) chat.findViewById(R.id.title)).getText().toString());
        // The pump lets the chat room finish connecting before the first message is sent.
        Device.pump(200);

        ((EditText) chat.findViewById(R.id.edit_text)).setText("你好");
        chat.findViewById(R.id.post_btn).performClick();
        Device.waitUntil("the delivery", () -> received.size() == 1);
        assertEquals("你好", received.get(0).getContent());

        // The friend replies to this device's own id, so the reply lands in the open chat room.
        send(friendClient, ChatManager.getInstance().getSelfId(), "你也好");
        Device.waitUntil("the reply", () -> Device.text(chat).contains("你也好"));
        assertTrue(Device.text(chat).contains("你好"));
        // Messages that arrive while their chat room is open are not counted as unread.
        assertEquals(0, unread());
    }

    @Test
    public void recentConversationsShowTheSenderAndUnreadUntilRead() throws Exception {
        String friend = register("发消息的人");
        AVIMClient friendClient = other(friend);
        register("收消息的人");
        HXIndexActivity index = Screens.open("haixiu://im");
        // Tab 3 carries the unread dot, which stays hidden while nothing is unread.
        android.view.View dot = Screens.tab(index, 3).findViewById(R.id.indicator_unread);
        assertEquals(android.view.View.GONE, dot.getVisibility());

        send(friendClient, ChatManager.getInstance().getSelfId(), "在吗");
        send(friendClient, ChatManager.getInstance().getSelfId(), "看到回我");
        // Two messages from the friend give an unread count of 2, and the dot appears.
        assertEquals(2, unread());
        assertEquals(android.view.View.VISIBLE, dot.getVisibility());

        ListView list = index.findViewById(R.id.contact_viewpager).findViewById(R.id.listview);
        Device.waitUntil("the row", () -> list.getAdapter().getCount() == 1
                && Device.text(list.getAdapter().getView(0, null, list)).equals("发消息的人\n看到回我\n2\n"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ChatRoomActivity chat = Device.followNext();
        Device.waitUntil("the history", () -> Device.text(chat).contains("在吗"));
        // Opening the conversation marks its history as read, and a message that arrives while it
        // is open stays read.
        assertEquals(0, unread());
        send(friendClient, ChatManager.getInstance().getSelfId(), "好的");
        assertEquals(0, unread());
    }

    @Test
    public void messageToAnOfflineMemberIsPushedToTheirChannel() throws Exception {
        // Logging out right after registering leaves the recipient with no open chat client.
        String away = register("不在线的人");
        Accounts.logout();
        Context app = RuntimeEnvironment.getApplication();
        // The app subscribes to the push channel named by the absent user's id, so a push to that
        // channel lands as a notification here.
        PushService.subscribe(app, away, HXIndexActivity.class);
        register("发送的人");
        // The sender's chat client is opened directly, and its result is not checked.
        ChatManager.getInstance().openClient(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVIMException e) {
            }
        });
        // The chat room starts straight from the member id and display name extras, without going
        // through a profile page.
        ChatRoomActivity chat = Device.start(new android.content.Intent(app, ChatRoomActivity.class)
                .putExtra(com.galmetix.haixiu.imclient.imlib.utils.Constants.MEMBER_ID, away).putExtra("name", "不在线的人"));
        Device.pump(200);
        ((EditText) chat.findViewById(R.id.edit_text)).setText("醒了回我");
        chat.findViewById(R.id.post_btn).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitUntil("the push", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification push = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text joins the sender's name and the message with ": ".
        assertEquals("发送的人: 醒了回我", shadowOf(push).getContentText().toString());
    }
}
