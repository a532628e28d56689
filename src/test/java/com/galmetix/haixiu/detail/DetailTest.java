package com.galmetix.haixiu.detail;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.login.HXLoginActivity;
import com.galmetix.haixiu.publish.activity.HXPublishActivity;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.haixiu.view.HXUserInfoView;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Backend;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Reassigned in setUp for each test; topic() and the report asserts read server state through
     * it.
     */
    private Backend backend;
    /**
     * JUnit builds a new instance for each test method, so this list only ever holds the bus
     * events of the current test.
     */
    private final List<Intent> events = new ArrayList<Intent>();

    /**
     * Otto delivers every Intent posted on the bus to this method for as long as the object stays
     * registered.
     */
    @Subscribe
    public void onEvent(Intent intent) {
        events.add(intent);
    }

    @Before
    public void setUp() {
        backend = Device.server().backend;
        // Registering before any screen opens means like and delete broadcasts sent during the
        // test are all captured.
        HXEvent.getBus().register(this);
    }

    /**
     * Screens.open resolves the deep link; the wait for exactly one row of view type 2 means the
     * topic has loaded, so callers never see the still-empty list.
     */
    private static HXDetailActivity open(String tid) {
        HXDetailActivity detail = Screens.open("haixiu://detail?tid=" + tid);
        // The lambda calls rows again on every poll, so the count is read from the live adapter,
        // not a snapshot.
        Device.waitUntil("the topic", () -> rows(detail, 2) == 1);
        return detail;
    }

    private static ListView list(HXDetailActivity detail) {
        return Screens.list((HXListView) detail.findViewById(R.id.detail_listview));
    }

    private static DetailAdapter adapter(HXDetailActivity detail) {
        // The ListView wraps DetailAdapter in a HeaderViewListAdapter; unwrapping it gives
        // positions without the header offset, so getItemViewType and getItem indexes match the
        // data rows.
        return (DetailAdapter) ((HeaderViewListAdapter) list(detail).getAdapter()).getWrappedAdapter();
    }

    /**
     * Counts positions whose view type equals type; a topic with one photo and two text segments
     * gives rows(d, 0) == 1 and rows(d, 1) == 2.
     */
    private static int rows(HXDetailActivity detail, int type) {
        int n = 0;
        for (int i = 0; i < adapter(detail).getCount(); i++) {
            n += adapter(detail).getItemViewType(i) == type ? 1 : 0;
        }
        return n;
    }

    /** The text of the header and of every row the list would show, scrolled through. */
    private static String allText(HXDetailActivity detail) {
        // The title view sits outside the adapter, so it is read first and the rows are appended
        // after it.
        StringBuilder text = new StringBuilder(Device.text(detail.findViewById(R.id.detail_title)));
        for (int i = 0; i < adapter(detail).getCount(); i++) {
            // Passing a null convertView inflates every row fresh, so rows that would be off
            // screen are included too.
            text.append(Device.text(adapter(detail).getView(i, null, list(detail))));
        }
        return text.toString();
    }

    /**
     * Builds a fresh view for the first position of the given type, for clicking or reading its
     * text.
     */
    private static android.view.View row(HXDetailActivity detail, int type) {
        for (int i = 0; i < adapter(detail).getCount(); i++) {
            if (adapter(detail).getItemViewType(i) == type) {
                return adapter(detail).getView(i, null, list(detail));
            }
        }
        // Failing with the type in the message makes a missing row show up as a test failure, not
        // as a null further on.
        throw new AssertionError("no row of type " + type);
    }

    /**
     * A linear search of the backend's topics by id.
     */
    private Backend.Topic topic(String id) {
        for (Backend.Topic topic : backend.topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        // Null means the server no longer holds the topic; the delete test asserts on exactly
        // this.
        return null;
    }

    @Test
    public void topicOpensByTidWithItsTextPhotoAndCounts() {
        // Topic 2 is one of the server's seeded topics, with one photo and two text segments.
        HXDetailActivity detail = open("2");
        String text = allText(detail);
        assertTrue(text.contains("【晒】街角的午后"));
        assertTrue(Device.text(detail).contains("管理员"));
        assertTrue(text.contains("阳光正好"));
        assertTrue(text.contains("路过的小店"));
        assertEquals(1, rows(detail, 0));
        assertEquals(2, rows(detail, 1));

        // A detail link with no tid has nothing to load, so the screen shows the data error toast
        // instead.
        Screens.open("haixiu://detail");
        assertEquals("数据异常！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsPageOnAndOnlyAuthorFilters() throws Exception {
        // Registering also logs the new user in, so the topic posted next belongs to that user.
        Accounts.register("13900000011", "作者", "password1");
        String tid = Accounts.postTopic("【晒】评论很多", "正文");
        HXDetailActivity empty = open(tid);
        Device.waitUntil("the empty comments", () -> Device.text(empty).contains("暂无评论"));

        // The author's own comment comes before any other, so the only-author filter later has
        // exactly one match; its result is not needed.
        com.galmetix.hxapi.HXBaseData ignored = Accounts.await(cb -> DetailApi.postComment(tid, null, "楼主自己", cb));
        // Switching to the admin account makes the 21 comments below come from someone other than
        // the author.
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        // 21 admin comments plus the author's one make 22, more than the first page of 20, so a
        // second page must be fetched.
        for (int i = 0; i < 21; i++) {
            String text = "评论" + i;
            Accounts.<com.galmetix.hxapi.HXBaseData>await(cb -> DetailApi.postComment(tid, null, text, cb));
        }
        HXDetailActivity detail = open(tid);
        // The first page holds 20 comment rows of view type 3.
        Device.waitUntil("the first comments", () -> rows(detail, 3) == 20);
        Screens.scrollToEnd(list(detail));
        // Scrolling to the end loads the other 2: 20 + 2 = 22.
        Device.waitUntil("the last comments", () -> rows(detail, 3) == 22);
        ListView comments = list(detail);
        // The last position of the outer adapter is the footer view, which reads "no more" once
        // every page has loaded.
        assertEquals("没有更多了\n", Device.text(comments.getAdapter().getView(comments.getAdapter().getCount() - 1, null, comments)));

        detail.findViewById(R.id.more_btn).performClick();
        Screens.choose("只看楼主");
        Device.waitUntil("only the author's comments", () -> rows(detail, 3) == 1);
        assertTrue(allText(detail).contains("楼主自己"));
    }

    @Test
    public void likeNeedsLoginAndRollsBackWhenRefused() throws Exception {
        // When logged out, the like icon sends the user to the login screen instead of calling the
        // server.
        Accounts.logout();
        HXDetailActivity detail = open("3");
        detail.findViewById(R.id.bottom_like_icon).performClick();
        assertTrue(Device.followNext() instanceof HXLoginActivity);

        Accounts.register("13900000012", "点赞的人", "password1");
        // The new account's id is looked up in the backend by its mobile number, so the test can
        // find it in the topic's likes.
        String uid = Device.server().backend.users.values().stream().filter(u -> u.mobile.equals("13900000012")).findFirst().get().id;
        HXDetailActivity liked = open("3");
        liked.findViewById(R.id.bottom_like_icon).performClick();
        // The server records the like first, and then the like event appears on the bus.
        Device.waitUntil("the like", () -> topic("3").likes.contains(uid));
        Device.waitUntil("the like event", () -> events.stream().anyMatch(e -> "hx_like_topic".equals(e.getAction())));
        // the only-author view rebuilds the topic rows, with the like counted
        liked.findViewById(R.id.more_btn).performClick();
        Screens.choose("只看楼主");
        // A fixed pump with no wait condition gives the rebuild of the rows time to run.
        Device.pump(200);
        for (int i = 0; i < adapter(liked).getCount(); i++) {
            if (adapter(liked).getItemViewType(i) == 2) {
                // Every row of type 2 must carry a like_count equal to the number of likes the
                // server holds.
                assertEquals(topic("3").likes.size(), ((com.galmetix.haixiu.detail.data.DetailCommonData) adapter(liked).getItem(i)).like_count);
            }
        }
        // A second click on the same icon takes the like back.
        liked.findViewById(R.id.bottom_like_icon).performClick();
        Device.waitUntil("the unlike", () -> !topic("3").likes.contains(uid));

        // The topic is removed from the backend behind the screen's back, so the like request is
        // refused.
        String tid = Accounts.postTopic("【晒】马上删除", "正文");
        HXDetailActivity gone = open(tid);
        backend.topics.remove(topic(tid));
        gone.findViewById(R.id.bottom_like_icon).performClick();
        Device.waitUntil("the refusal", () -> "帖子不存在".equals(ShadowToast.getTextOfLatestToast()));
        Device.pump(100);
        // After the refusal the like shown on screen is rolled back, so the type-2 row reads 0 and
        // 0 again.
        assertTrue(Device.text(row(gone, 2)).equals("0\n0\n"));
    }

    @Test
    public void commentAndReplyPostToTheTopic() throws Exception {
        Accounts.register("13900000013", "评论的人", "password1");
        // Registering logs in, which posting a comment requires.
        HXDetailActivity detail = open("2");
        // Tapping the bottom bar brings up the comment input.
        detail.findViewById(R.id.bottom_ly).performClick();
        ((EditText) detail.findViewById(R.id.edit_text)).setText("拍得真好");
        detail.findViewById(R.id.post_btn).performClick();
        // Topic 2 has no comments yet, so the first one posted yields exactly one comment row.
        Device.waitUntil("the comment", () -> rows(detail, 3) == 1);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

        // Clicking a comment row turns the next post into a reply to its author, which shows up as
        // the input's hint.
        row(detail, 3).performClick();
        assertEquals("回复评论的人", ((EditText) detail.findViewById(R.id.edit_text)).getHint().toString());
        ((EditText) detail.findViewById(R.id.edit_text)).setText("谢谢");
        detail.findViewById(R.id.post_btn).performClick();
        Device.waitUntil("the reply", () -> rows(detail, 3) == 2);
        assertTrue(allText(detail).contains("评论的人: 拍得真好"));
        // The server links the reply to the comment it answers through its parent field.
        assertEquals(topic("2").comments.get(0), topic("2").comments.get(1).parent);
    }

    @Test
    public void moreMenuFollowsTheRole() throws Exception {
        // The newly registered ordinary user owns the next topic, so the menu offers edit and
        // delete but no report or pin.
        Accounts.register("13900000014", "普通用户", "password1");
        String own = Accounts.postTopic("【晒】自己的帖子", "正文");
        HXDetailActivity mine = open(own);
        mine.findViewById(R.id.more_btn).performClick();
        // Item order matters, because Screens.choose picks items by their text from this same
        // dialog.
        assertArrayEquals(new String[]{"只看楼主", "评论", "赞", "编辑", "删除"}, Screens.dialogItems());
        Screens.choose("编辑");
        // Editing starts the publish screen in edit mode instead of changing the topic in place.
        Intent edit = Device.nextStarted();
        assertEquals(HXPublishActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("key_is_edit", false));
        // The title "【晒】自己的帖子" was posted, but the extra carries it without the leading tag.
        assertEquals("自己的帖子", edit.getStringExtra("key_publish_title"));

        HXDetailActivity other = open("2");
        other.findViewById(R.id.more_btn).performClick();
        // On someone else's topic, report takes the place of edit and delete.
        assertArrayEquals(new String[]{"只看楼主", "评论", "赞", "举报"}, Screens.dialogItems());
        Screens.choose("举报");
        Screens.choose("色情低俗");
        Device.waitUntil("the report", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        // The newest report records object type "0" for this topic report and reason "1" for the
        // reason that was chosen.
        assertEquals("0", backend.reports.get(backend.reports.size() - 1).get("objectType"));
        assertEquals("1", backend.reports.get(backend.reports.size() - 1).get("reason"));

        // The admin sees delete and pin on a topic by another user, but not edit.
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        HXDetailActivity admin = open(own);
        admin.findViewById(R.id.more_btn).performClick();
        assertArrayEquals(new String[]{"只看楼主", "评论", "赞", "删除", "置顶"}, Screens.dialogItems());
        Screens.choose("置顶");
        Device.waitUntil("the essence", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // Pinning sets the elited flag on the server's copy of the topic.
        assertTrue(topic(own).elited);
        admin.findViewById(R.id.more_btn).performClick();
        Screens.choose("删除");
        // Delete asks for a reason before it sends the request.
        Screens.choose("其他");
        Device.waitUntil("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, topic(own));
        // After a delete the screen closes itself and broadcasts the deleted tid on the bus.
        assertTrue(admin.isFinishing());
        assertTrue(events.stream().anyMatch(e -> "hx_delete_success".equals(e.getAction()) && own.equals(e.getStringExtra("tid"))));
    }

    @Test
    public void imageOpensFullScreenAndSavesOnLongPress() {
        // Saving requires mounted external storage, which Robolectric does not report unless told
        // to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HXDetailActivity detail = open("2");
        // The type-0 row is the photo; clicking it opens the zoom viewer.
        row(detail, 0).performClick();
        HXZoomWatchActivity zoom = Device.followNext();
        ImageView photo = Device.find(zoom.findViewById(R.id.view_pager), ImageView.class);
        Device.waitUntil("the photo", () -> photo.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the press is held and counts as a long
        // press.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Pumping 1000 ms lets the long-press timeout fire and the save menu appear.
        Device.pump(1000);
        Screens.choose("保存到本地");
        Device.waitUntil("the save", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file is looked for in the adapter's fixed save folder.
        File[] saved = new File(ZoomWatchAdapter.IMAGE_SAVE_FOLDER_PATH).listFiles();
        assertNotNull(saved);
        assertTrue(saved.length > 0 && saved[0].length() > 0);

        // A photo list that is present but empty shows the data error toast.
        Device.start(new Intent(detail, HXZoomWatchActivity.class).putExtra("zoom_watch_list", new ArrayList<String>()));
        assertEquals("数据出错！", ShadowToast.getTextOfLatestToast());
        // With no photo list at all, the viewer finishes at once.
        HXZoomWatchActivity none = Device.start(new Intent(detail, HXZoomWatchActivity.class));
        assertTrue(none.isFinishing());
    }

    @Test
    public void anonymousNamesAreMaskedAndPlaceholdersMatchPhotos() {
        HXUserInfoView info = new HXUserInfoView(org.robolectric.RuntimeEnvironment.getApplication());
        // With the last flag true the name is masked: for "alice" the first and last letters stay
        // and the middle becomes "***", giving "a***e".
        info.setData("", "alice", "9", 0, "", "", true);
        assertTrue(Device.text(info).startsWith("a***e\n"));
        // A two-letter name has no middle to hide, so "ab" is shown as it is.
        info.setData("", "ab", "9", 0, "", "", true);
        assertTrue(Device.text(info).startsWith("ab\n"));
        info.setData("", "alice", "9", 0, "", "", false);
        assertTrue(Device.text(info).startsWith("alice\n"));

        TopicListData.TopicItem item = new TopicListData.TopicItem();
        item.id = "2";
        item.title = "占位";
        // The content holds two photo placeholders, numbered 1 and 9, and ends with the client's
        // signature, which must not be shown.
        item.content = "前<图片1>中<图片9>后 ----- 来自请不要害羞Android客户端";
        item.getAuthor().id = "1";
        // Both photos get seqId 1, so both compete for the first placeholder and no photo matches
        // placeholder 9.
        for (String url : new String[]{"http://img.photo-club.example/a.jpg", "http://img.photo-club.example/b.jpg"}) {
            TopicListData.Photo photo = new TopicListData.Photo();
            photo.seqId = "1";
            photo.url = url;
            item.getPhotos().add(photo);
        }
        // A topic passed as an extra is laid out straight from the item, without a tid or a server
        // fetch.
        HXDetailActivity detail = Device.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HXDetailActivity.class)
                .putExtra("detail_topic_data_key", item));
        DetailAdapter adapter = adapter(detail);
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        // Of the two photos with seqId 1, the later one, b.jpg, fills placeholder 1 as row 1,
        // after the text "前".
        assertEquals("http://img.photo-club.example/b.jpg", ((com.galmetix.haixiu.detail.data.DetailCommonData) adapter.getItem(1)).getPhoto().url);
        assertEquals(1, adapter.getItemViewType(2));
        // Placeholder 9 has no photo, so no photo row is made for it: row 2 ("中") and row 3 ("后")
        // are both text, and row 4 is the type-2 row.
        assertEquals(1, adapter.getItemViewType(3));
        assertEquals("后", ((com.galmetix.haixiu.detail.data.DetailCommonData) adapter.getItem(3)).text.trim());
        assertEquals(2, adapter.getItemViewType(4));
        // The signature after the "-----" separator is cut from the last text segment.
        assertFalse(allText(detail).contains("客户端"));
    }
}
