/*
 * Robolectric tests for the social screens: the discover tab, notices, the mine tab, another
 * user's page, the follow, fan and blacklist lists, and settings. All of them run against the
 * backend from Device.server(). Each test seeds data through Accounts and the app's API calls,
 * opens a screen by deep link and clicks its views. It then checks the next started intent, the
 * adapter and footer text, toasts, or backend state such as users, reports and feedback.
 */
package com.galmetix.haixiu.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.detail.DetailApi;
import com.galmetix.haixiu.imclient.activity.ChatRoomActivity;
import com.galmetix.haixiu.imclient.imlib.utils.Constants;
import com.galmetix.haixiu.index.HXIndexActivity;
import com.galmetix.haixiu.index.fragment.HXDiscoverFragment;
import com.galmetix.haixiu.index.fragment.HXMineFragment;
import com.galmetix.haixiu.index.fragment.InternalNoticeFragment;
import com.galmetix.haixiu.profile.activity.HXAboutActivity;
import com.galmetix.haixiu.profile.activity.HXCallbackActivity;
import com.galmetix.haixiu.profile.activity.HXSettingActivity;
import com.galmetix.haixiu.profile.activity.HXUserActivity;
import com.galmetix.haixiu.profile.activity.HXUserListActivity;
import com.galmetix.haixiu.view.AutoScrollBanner;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Shared by the tests to read server state directly: users, reports and feedback.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = Device.server().backend;
    }

    @After
    public void tearDown() {
        // Lets queued work and pending requests finish before the next test begins.
        Device.pump(4000);
    }

    private Backend.User user(String mobile) {
        // Returns the first backend user with that mobile; get() throws NoSuchElementException
        // when there is none.
        return backend.users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().get();
    }

    @Test
    public void discoverShowsTheBannerAndGridAndOpensTheirLinks() {
        HXIndexActivity index = Screens.open("haixiu://index");
        Screens.tab(index, 1).performClick();
        Device.pump(100);
        HXDiscoverFragment discover = (HXDiscoverFragment) index.getFragmentManager().findFragmentByTag("discover");
        ListView list = Screens.list((HXListView) discover.getView().findViewById(R.id.listview));
        // The discover grid is expected to hold two rows.
        Device.waitUntil("the grid", () -> Screens.adapter(list).getCount() == 2);
        AutoScrollBanner banner = Device.find(list, AutoScrollBanner.class);
        assertEquals(2, banner.getAdapter().getCount());
        // Advancing 3.1 seconds lets the banner auto-scroll once, from page 0 to page 1.
        Device.pump(3100);
        assertEquals(1, banner.getCurrentItem());
        banner.getChildAt(0).performClick();
        // Banner links open as haixiu URIs whose host is "web".
        assertEquals("web", Device.nextStarted().getData().getHost());

        android.view.View row = Screens.adapter(list).getView(0, null, list);
        assertTrue(Device.text(row).contains("管理员的主页"));
        // The left part of the first row links to user 1's page.
        row.findViewById(R.id.left_part).performClick();
        assertEquals("haixiu://user?uid=1", Device.nextStarted().getData().toString());
        Screens.adapter(list).getView(1, null, list).findViewById(R.id.left_part).performClick();
        assertEquals("web", Device.nextStarted().getData().getHost());
    }

    @Test
    public void noticesShowWhatOthersDidAndClearOnLogout() throws Exception {
        Accounts.register("13900000031", "收通知的人", "password1");
        // Posted by the newly registered user, so the admin's comment below notifies that user.
        String tid = Accounts.postTopic("【晒】求评论", "正文");
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        Accounts.<HXBaseData>await(cb -> DetailApi.postComment(tid, null, "好看", cb));
        // Logs back in as the author, whose notices are then shown.
        Accounts.login("13900000031", "password1");

        HXIndexActivity index = Screens.open("haixiu://im");
        index.findViewById(R.id.notice).performClick();
        Device.pump(100);
        // The notice list is page 1 of the im screen's view pager, shown after tapping the notice
        // tab.
        InternalNoticeFragment notices = (InternalNoticeFragment) Screens.page(index, "im", R.id.contact_viewpager, 1);
        ListView list = Screens.list((HXListView) notices.getView());
        Device.waitUntil("the notice", () -> Screens.adapter(list).getCount() == 1);
        android.view.View row = Screens.adapter(list).getView(0, null, list);
        // A notice row shows who did what, then the comment text on its own line.
        assertTrue(Device.text(row).contains("管理员评论了你的帖子\n好看"));
        row.performClick();
        // Tapping a notice opens the commented topic.
        assertEquals("haixiu://detail?tid=" + tid, Device.nextStarted().getData().toString());

        Accounts.logout();
        // Logout empties the list at once, with no pump in between.
        assertEquals(0, Screens.adapter(list).getCount());
        Accounts.login("13900000031", "password1");
        // Logging back in doesn't refill the list on its own; select() reloads it.
        notices.select();
        Device.waitUntil("the notices again", () -> Screens.adapter(list).getCount() == 1);
    }

    @Test
    public void mineTabShowsTheProfileAndOpensItsLists() throws Exception {
        Accounts.register("13900000032", "我自己", "password1");
        // Following user 1 makes the header read "1 关注", while fans and blacklist stay at 0.
        Accounts.<HXBaseData>await(cb -> ProfileApi.follow("1", cb));
        Accounts.<HXBaseData>await(cb -> com.galmetix.haixiu.detail.DetailApi.likeTopic("2", cb));
        HXIndexActivity index = Screens.open("haixiu://profile");
        HXMineFragment mine = (HXMineFragment) index.getFragmentManager().findFragmentByTag("profile");
        ListView list = Screens.list((HXListView) mine.getView().findViewById(R.id.listview));
        android.view.View header = list.getAdapter().getView(0, null, list);
        // The header view is built once from the adapter and is expected to update in place as the
        // profile loads.
        Device.waitUntil("the profile", () -> Device.text(header).contains("1 关注"));
        assertTrue(Device.text(header).contains("我自己\n"));
        assertTrue(Device.text(header).contains("0 粉丝"));
        assertTrue(Device.text(header).contains("0 黑名单"));
        // The new account has no posts, so the footer shows the empty text.
        Device.waitUntil("the empty posts", () -> Screens.footer(list).contains("暂无内容"));
        // a tab picked while another tab's first page loads gets its own page
        header.findViewById(R.id.like_ly).performClick();
        header.findViewById(R.id.post_ly).performClick();
        Device.pump(500);
        Device.waitUntil("the posts again", () -> Screens.adapter(list).getCount() == 0 && Screens.footer(list).contains("暂无内容"));

        header.findViewById(R.id.follows).performClick();
        assertEquals("userlist", Device.nextStarted().getData().getHost());
        header.findViewById(R.id.name).performClick();
        assertEquals("haixiu://profilesetting", Device.nextStarted().getData().toString());
        mine.getView().findViewById(R.id.setting_btn).performClick();
        assertEquals("haixiu://setting", Device.nextStarted().getData().toString());
    }

    @Test
    public void anotherUsersPageFollowsBlocksReportsAndMessages() throws Exception {
        Accounts.register("13900000033", "访客", "password1");
        HXUserActivity page = Screens.open("haixiu://user?uid=1");
        ListView list = Screens.list((HXListView) page.findViewById(R.id.listview));
        android.view.View header = list.getAdapter().getView(0, null, list);
        Device.waitUntil("the profile", () -> Device.text(header).contains("管理员"));
        // a tab picked while another tab's first page loads gets its own page
        Device.waitUntil("the posts", () -> Screens.adapter(list).getCount() > 0);
        header.findViewById(R.id.like_ly).performClick();
        header.findViewById(R.id.post_ly).performClick();
        Device.pump(500);
        Device.waitUntil("the posts again", () -> Screens.adapter(list).getCount() > 0);
        String before = ((TextView) header.findViewById(R.id.fans)).getText().toString();
        // Parses the leading number of a label like "5 粉丝", giving 5.
        int count = Integer.parseInt(before.split(" ")[0]);

        header.findViewById(R.id.follow_btn).performClick();
        // The count and button text change on the tap itself, before the server answers.
        assertEquals((count + 1) + " 粉丝", ((TextView) header.findViewById(R.id.fans)).getText().toString());
        assertEquals("取消关注", ((TextView) header.findViewById(R.id.follow_text)).getText().toString());
        Device.waitUntil("the follow", () -> user("13900000033").follows.contains("1"));
        // taps are dropped while the follow is pending
        Device.waitUntil("the unfollow tap", () -> {
            header.findViewById(R.id.follow_btn).performClick();
            return (count + " 粉丝").equals(((TextView) header.findViewById(R.id.fans)).getText().toString());
        });
        Device.waitUntil("the unfollow", () -> !user("13900000033").follows.contains("1"));

        page.findViewById(R.id.more_btn).performClick();
        Screens.choose("加入黑名单");
        Device.waitUntil("the block", () -> user("13900000033").blacks.contains("1"));
        // Leaves a short gap after the block before the menu is opened again.
        Device.pump(300);
        page.findViewById(R.id.more_btn).performClick();
        Screens.choose("移出黑名单");
        Device.waitUntil("the unblock", () -> !user("13900000033").blacks.contains("1"));
        page.findViewById(R.id.more_btn).performClick();
        Screens.choose("举报");
        // Reporting goes through a second menu to choose a reason.
        Screens.choose("冒充他人");
        Device.waitUntil("the report", () -> !backend.reports.isEmpty());
        assertEquals("1", backend.reports.get(0).get("objectType"));
        // Reporting a user page records object type "1" with the user's id as the object id.
        assertEquals("1", backend.reports.get(0).get("objectId"));

        header.findViewById(R.id.message_btn).performClick();
        Intent chat = Device.nextStarted();
        assertEquals(ChatRoomActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with the viewed user's id and display name as extras.
        assertEquals("1", chat.getStringExtra(Constants.MEMBER_ID));
        assertEquals("管理员", chat.getStringExtra("name"));
    }

    @Test
    public void userListsShowTheirPeopleOrTheirEmptyText() throws Exception {
        Accounts.register("13900000034", "没人关注", "password1");
        String uid = user("13900000034").id;
        Accounts.<HXBaseData>await(cb -> ProfileApi.follow("1", cb));
        // The title parameter is the percent-encoded UTF-8 form of "我关注的", and type 0 asks for the
        // people this user follows.
        HXUserListActivity follows = Screens.open("haixiu://userlist?uid=" + uid + "&title=%E6%88%91%E5%85%B3%E6%B3%A8%E7%9A%84&type=0");
        assertEquals("我关注的", ((TextView) follows.findViewById(R.id.title)).getText().toString());
        ListView list = Screens.list((HXListView) follows.findViewById(R.id.listview));
        Device.waitUntil("the follows", () -> Screens.adapter(list).getCount() == 1);
        // With every row loaded, the footer reads "没有更多了".
        assertEquals("没有更多了\n", Screens.footer(list));
        android.view.View row = Screens.adapter(list).getView(0, null, list);
        assertEquals("管理员\n", Device.text(row));
        row.performClick();
        assertEquals("haixiu://user?uid=1", Device.nextStarted().getData().toString());

        // Indexed by list type: 1 is fans, 2 is the blacklist; the new account has neither.
        String[] empty = {"", "暂无粉丝", "暂无黑名单"};
        for (int type = 1; type <= 2; type++) {
            HXUserListActivity screen = Screens.open("haixiu://userlist?uid=" + uid + "&title=t&type=" + type);
            ListView other = Screens.list((HXListView) screen.findViewById(R.id.listview));
            // The type is read back from the screen's intent because the loop variable changes and
            // can't be captured by the lambda.
            Device.waitUntil("the empty list", () -> Screens.footer(other).contains(empty[Integer.parseInt(screen.getIntent().getData().getQueryParameter("type"))]));
        }
    }

    @Test
    public void settingsClearTheCacheAndOpenAboutAndFeedback() throws Exception {
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picasso-cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "image"))) {
            // Writes 1024 × 1024 zero bytes, which the settings screen shows as "1.0M".
            out.write(new byte[1024 * 1024]);
        }
        HXSettingActivity setting = Screens.open("haixiu://setting");
        TextView size = setting.findViewById(R.id.clear_cache).findViewById(R.id.desc);
        Device.waitUntil("the cache size", () -> "已使用1.0M".contentEquals(size.getText()));
        setting.findViewById(R.id.clear_cache).performClick();
        // Clearing empties the picasso-cache directory and the size falls to "0.0M".
        Device.waitUntil("the cleared cache", () -> "0.0M".contentEquals(size.getText()));
        assertEquals(0, cache.listFiles().length);
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());

        setting.findViewById(R.id.about).performClick();
        // Device.followNext starts the activity just launched and returns it.
        Activity about = Device.followNext();
        assertTrue(about instanceof HXAboutActivity);
        assertEquals("V1.0.2", ((TextView) about.findViewById(R.id.version_text)).getText().toString());

        setting.findViewById(R.id.callback).performClick();
        HXCallbackActivity feedback = Device.followNext();
        ((EditText) feedback.findViewById(R.id.edit_text)).setText("太短了");
        feedback.findViewById(R.id.post_btn).performClick();
        // Three characters are too few, so the feedback is refused with a toast and not sent.
        assertEquals("多说几句呗！", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.edit_text)).setText("希望能加上夜间模式，晚上看图不刺眼");
        feedback.findViewById(R.id.post_btn).performClick();
        Device.waitUntil("the feedback", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The accepted feedback reaches the backend word for word, and the screen then closes.
        assertEquals("希望能加上夜间模式，晚上看图不刺眼", backend.feedback.get(0));
        assertTrue(feedback.isFinishing());
    }
}
