/*
 * Robolectric tests for the publish flow, from choosing photos to a topic the stub backend stores
 * and serves. setUp writes three camera JPEGs and one in another album into shadowed external
 * storage, starts the stub system, registers a new account, opens the index and waits for an image
 * token in the init config. Tests drive the picker, compose, publishing, sticker list and topic
 * editing through clicks. They check toasts, started intents, requests recorded by the stub server
 * and objects in its backend. Intents posted on the event bus during a test are gathered in events
 * for success checks.
 */
package com.galmetix.haixiu.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.index.HXIndexActivity;
import com.galmetix.haixiu.publish.activity.HXImagePickerActivity;
import com.galmetix.haixiu.publish.activity.HXPublishActivity;
import com.galmetix.haixiu.publish.activity.HXPublishingActivity;
import com.galmetix.haixiu.publish.activity.HXStickerListActivity;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.publish.data.StickerData;
import com.galmetix.haixiu.view.SwitchButton;
import com.galmetix.hximage.HXFileImageView;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Backend;
import com.galmetix.stub.server.Http;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    /**
     * Static, so it keeps counting across tests in this class and each setUp registers a different
     * account number.
     */
    private static int sNext;
    /**
     * Intents received from the bus, in arrival order; filled by onEvent once setUp has registered
     * this instance.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private Backend backend;
    private File camera;

    /**
     * Otto calls this for every Intent posted on the bus while the test is registered.
     */
    @Subscribe
    public void onEvent(Intent intent) {
        events.add(intent);
    }

    @Before
    public void setUp() throws Exception {
        backend = Device.server().backend;
        // Registers before any screen opens, so no publish or edit event is missed.
        HXEvent.getBus().register(this);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Creates images 401, 402 and 403 pixels wide in the camera album plus one in
        // Pictures/Other. The picker tests rely on this: two albums, and a camera grid of 4 cells,
        // the camera cell at position 0 plus three photos.
        for (int i = 1; i <= 3; i++) {
            photo(new File(camera, "IMG_" + i + ".jpg"), 400 + i, 300);
        }
        photo(new File(Environment.getExternalStorageDirectory(), "Pictures/Other/other.jpg"), 200, 200);
        Device.startSystem();
        // The suffix is 60 plus the counter, so the first test uses 60, the next 61, and so on.
        Accounts.register("139000000" + (60 + sNext++), "发帖的人", "password1");
        Screens.open("haixiu://index");
        // Tests begin only after the init config has loaded a non-empty image token.
        Device.waitUntil("the init config", () -> com.galmetix.haixiu.index.InitConfig.getInstance().getData().getImage().token.length() > 0);
    }

    @After
    public void tearDown() {
        Device.pump(4000);
    }

    /**
     * Writes a solid rgb(200,100,50) JPEG, creating any missing parent directories first.
     */
    private static void photo(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 100, 50));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * A File becomes an image item (type 0, originImagePath). Any other argument is cast to String
     * and becomes a text item (type 1, content), so only Files and Strings may be passed.
     */
    private static HXPublishActivity compose(Object... items) {
        ArrayList<PublishItemData> list = new ArrayList<PublishItemData>();
        for (Object item : items) {
            PublishItemData data = new PublishItemData();
            if (item instanceof File) {
                data.type = 0;
                data.originImagePath = ((File) item).getPath();
            } else {
                data.type = 1;
                data.content = (String) item;
            }
            list.add(data);
        }
        return Device.start(new Intent(RuntimeEnvironment.getApplication(), HXPublishActivity.class)
                .putExtra("key_is_edit", false).putExtra("key_publish_item_list", list));
    }

    private static ListView items(HXPublishActivity publish) {
        return publish.findViewById(R.id.listview);
    }

    /**
     * Adapter row 0 is not a publish item, so item position n is adapter row n + 1. The view is
     * built fresh from the adapter on each call.
     */
    private static android.view.View item(HXPublishActivity publish, int position) {
        ListView list = items(publish);
        return list.getAdapter().getView(position + 1, null, list);
    }

    /** Types into the text item at this position and keeps it with its ✓. */
    private static void type(HXPublishActivity compose, int position, String text) {
        android.view.View row = item(compose, position);
        ((EditText) row.findViewById(R.id.content)).setText(text);
        row.findViewById(R.id.ok_btn).performClick();
    }

    /**
     * Device.followNext() returns the screen started by the publish click, the publishing
     * activity.
     */
    private static HXPublishingActivity publish(HXPublishActivity compose, String title) {
        ((EditText) compose.findViewById(R.id.publish_title)).setText(title);
        compose.findViewById(R.id.publish_btn).performClick();
        return Device.followNext();
    }

    /**
     * Scans the recorded requests from newest to oldest and returns the first whose path ends with
     * the suffix. last("/") therefore matches the latest request to any path ending in a slash,
     * such as the upload root.
     */
    private Http.Request last(String path) {
        List<Http.Request> requests = Device.server().requests;
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.endsWith(path)) {
                return requests.get(i);
            }
        }
        // Throws rather than returning null, so a missing request fails with its path in the
        // message.
        throw new AssertionError("no request to " + path);
    }

    @Test
    public void pickerShowsTheAlbumsAndHandsTheSelectionToCompose() {
        HXIndexActivity index = Screens.open("haixiu://index");
        // Tab 2 of the index opens the image picker.
        Screens.tab(index, 2).performClick();
        HXImagePickerActivity picker = Device.followNext();
        GridView grid = picker.findViewById(R.id.gridview);
        TextView title = picker.findViewById(R.id.title);
        // The camera album opens first: the camera cell plus three photos makes 4 cells.
        Device.waitUntil("the camera album", () -> grid.getAdapter().getCount() == 4);
        assertEquals("Camera", title.getText().toString());

        picker.findViewById(R.id.next_btn).performClick();
        // With nothing selected, next is refused with a toast.
        assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());

        title.performClick();
        ListView albums = picker.findViewById(R.id.album_listview);
        assertEquals(android.view.View.VISIBLE, albums.getVisibility());
        assertEquals(2, albums.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            android.view.View row = albums.getAdapter().getView(i, null, albums);
            // Device.text of an album row ends with a newline, so this matches the Other album's
            // row.
            if (Device.text(row).equals("Other\n")) {
                row.performClick();
            }
        }
        assertEquals("Other", title.getText().toString());
        // Other holds one photo, so the grid has the camera cell plus that photo, and position 1
        // is the photo.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(android.view.View.GONE, albums.getVisibility());

        ListAdapter cells = grid.getAdapter();
        cells.getView(1, null, grid).performClick();
        // The next button shows how many images are selected.
        assertEquals("下一步(1)", ((TextView) picker.findViewById(R.id.next_btn)).getText().toString());
        picker.findViewById(R.id.next_btn).performClick();
        // The selection reaches compose as a serialized list under key_publish_item_list.
        Intent compose = Device.nextStarted();
        @SuppressWarnings("unchecked") ArrayList<PublishItemData> picked = (ArrayList<PublishItemData>) compose.getSerializableExtra("key_publish_item_list");
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).originImagePath.endsWith("Pictures/Other/other.jpg"));
    }

    @Test
    public void imageViewsSwitchFromResizeToFit() {
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        HXFileImageView view = new HXFileImageView(host);
        host.setContentView(view);
        Device.pump(50);
        String path = new File(camera, "IMG_1.jpg").getPath();
        // Passes if the same view can switch from a resized 40x30 load to a fit load without
        // throwing.
        view.setImageUriNeedResize(path, 40, 30);
        view.setImageUriNeedFit(path);
    }

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager. Until this
     * runs, the picker's camera cell only shows the no-camera toast.
     */
    private static void installCamera() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    @Test
    public void cameraCellNeedsACameraAndSendsThePhotoToCompose() throws Exception {
        HXImagePickerActivity picker = Screens.open("haixiu://imagepicker");
        GridView grid = picker.findViewById(R.id.gridview);
        Device.waitUntil("the grid", () -> grid.getAdapter().getCount() == 4);
        grid.getAdapter().getView(0, null, grid).performClick();
        // Without a camera app nothing is started and a toast is shown.
        assertEquals("没有找到相机", ShadowToast.getTextOfLatestToast());

        installCamera();
        grid.getAdapter().getView(0, null, grid).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        Intent capture = request.intent;
        // EXTRA_OUTPUT is a content Uri; its _data column gives the file path where the shot is
        // expected.
        android.database.Cursor cursor = picker.getContentResolver().query((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new String[]{"_data"}, null, null, null);
        cursor.moveToFirst();
        File shot = new File(cursor.getString(0));
        photo(shot, 640, 480);
        // the system recreated the picker while the camera was in front
        HXImagePickerActivity again = Screens.recreate(picker);
        // The result arrives on the recreated picker with no data intent. The picker must still
        // know the output path across recreation to send the shot to compose.
        shadowOf(again).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        Intent compose = Device.nextStarted();
        @SuppressWarnings("unchecked") ArrayList<PublishItemData> items = (ArrayList<PublishItemData>) compose.getSerializableExtra("key_publish_item_list");
        assertEquals(shot.getPath(), items.get(0).originImagePath);
    }

    @Test
    public void composeChecksTheTitleAddsTextAndKeepsAnImage() throws Exception {
        HXPublishActivity compose = compose(new File(camera, "IMG_1.jpg"));
        compose.findViewById(R.id.publish_btn).performClick();
        // A missing title stops publishing with a toast.
        assertEquals("还没有标题", ShadowToast.getTextOfLatestToast());

        item(compose, 0).findViewById(R.id.delete_btn).performClick();
        // The only image item cannot be deleted.
        assertEquals("至少保留一张图片", ShadowToast.getTextOfLatestToast());

        item(compose, 0).findViewById(R.id.add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text).performClick();
        // The popup's text entry inserts a text row, so the count goes from 3 (first row, image,
        // footer) to 4. Deleting it after confirming brings the count back to 3.
        assertEquals(4, items(compose).getAdapter().getCount());
        item(compose, 1).findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pump(100);
        assertEquals(3, items(compose).getAdapter().getCount());

        compose.findViewById(R.id.back_btn).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要退出发布吗？", shadowOf(quit).getTitle().toString());
        // Back asks for confirmation; the positive button must finish compose.
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pump(100);
        assertTrue(compose.isFinishing());

        // a photo from the camera arrives after the system recreated the screen
        installCamera();
        HXPublishActivity shooting = compose(new File(camera, "IMG_1.jpg"));
        item(shooting, 0).findViewById(R.id.add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.camera).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(shooting).getNextStartedActivityForResult();
        HXPublishActivity again = Screens.recreate(shooting);
        // The count is read from the recreated instance, so the result, delivered with null data,
        // must add exactly one row there.
        int count = items(again).getAdapter().getCount();
        // The output Uri's path is used directly as a file path for the photo written before the
        // result.
        photo(new File(((android.net.Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480);
        shadowOf(again).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        assertEquals(count + 1, items(again).getAdapter().getCount());
    }

    @Test
    public void locationAndAnonymitySwitchesWorkAndAreKept() {
        HXPublishActivity compose = compose(new File(camera, "IMG_1.jpg"));
        SwitchButton location = footer(compose).findViewById(R.id.location_switch_btn);
        TextView place = footer(compose).findViewById(R.id.location_text);
        // With this property set, locating reports its value, as the next assertions show. It is
        // cleared in finally, so the end of this test and later tests locate without it and fail.
        System.setProperty("baidu.location", "上海 黄浦");
        try {
            location.performClick();
            // The placeholder text shows until the pump lets the location result arrive.
            assertEquals("定位中...", place.getText().toString());
            Device.pump(200);
            assertEquals("上海 黄浦", place.getText().toString());
        } finally {
            System.clearProperty("baidu.location");
        }
        SwitchButton anonymity = footer(compose).findViewById(R.id.anonymity_switch_btn);
        SwitchButton sync = footer(compose).findViewById(R.id.sync_switch_btn);
        // Anonymity and sync exclude each other: turning one on turns the other off.
        anonymity.performClick();
        assertEquals(SwitchButton.STATUS.ON, anonymity.getStatus());
        sync.performClick();
        assertEquals(SwitchButton.STATUS.OFF, anonymity.getStatus());
        anonymity.performClick();
        assertEquals(SwitchButton.STATUS.OFF, sync.getStatus());

        // A new compose must restore the last switch states: location and anonymity on, sync off.
        HXPublishActivity again = compose(new File(camera, "IMG_1.jpg"));
        assertEquals(SwitchButton.STATUS.ON, ((SwitchButton) footer(again).findViewById(R.id.location_switch_btn)).getStatus());
        assertEquals(SwitchButton.STATUS.ON, ((SwitchButton) footer(again).findViewById(R.id.anonymity_switch_btn)).getStatus());
        assertEquals(SwitchButton.STATUS.OFF, ((SwitchButton) footer(again).findViewById(R.id.sync_switch_btn)).getStatus());
        SwitchButton failing = footer(again).findViewById(R.id.location_switch_btn);
        // Location is switched off and on again without the property, so locating fails and a
        // toast says so.
        failing.performClick();
        failing.performClick();
        Device.pump(200);
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The last adapter row is the footer holding the location, anonymity and sync switches.
     */
    private static android.view.View footer(HXPublishActivity compose) {
        ListView list = items(compose);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    @Test
    public void uploadAndPostPutsTheTopicInTheHotFeed() throws Exception {
        HXPublishActivity compose = compose(new File(camera, "IMG_1.jpg"), new File(camera, "IMG_2.jpg"));
        // Inserts a text row after the first image; position 1 in type() is that new row.
        item(compose, 0).findViewById(R.id.add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text).performClick();
        type(compose, 1, "中间的话");
        HXPublishingActivity publishing = publish(compose, "两张图");
        Device.waitUntil("the post", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(publishing.isFinishing());
        // Publishing must post a hx_publish_success intent on the bus.
        assertTrue(events.stream().anyMatch(e -> "hx_publish_success".equals(e.getAction())));

        // The latest request whose path ends in a slash is the image upload, expected over https
        // to the upload host.
        Http.Request upload = last("/");
        assertEquals("https", upload.scheme);
        assertEquals("upload.qiniu.com", upload.host);
        Http.Request save = last("/topic/post/v1/save");
        // pid lists the photo ids in order. The text joins the image placeholders with the typed
        // words plus the client suffix, and the title gains the 【晒】 prefix.
        assertEquals(java.util.Arrays.asList("1", "2"), save.query.get("pid"));
        assertEquals("2", save.param("p_2_sid"));
        assertEquals("C", save.param("p_1_layout"));
        assertEquals("<图片1>中间的话<图片2> ----- 来自请不要害羞Android客户端", save.param("rev_text"));
        assertEquals("【晒】两张图", save.param("rev_title"));

        Backend.Topic topic = backend.topics.get(0);
        assertEquals("【晒】两张图", topic.title);
        assertEquals(2, topic.photos.size());
        // Expects 402 either way, which is IMG_2's width from setUp (400 + 2).
        assertEquals(402, topic.photos.get(1).width == 0 ? 0 : topic.photos.get(1).width);
        HttpURLConnection served = (HttpURLConnection) new URL(topic.photos.get(0).url).openConnection();
        // The stored photo URL must be served with status 200.
        assertEquals(200, served.getResponseCode());

        HXIndexActivity index = Screens.open("haixiu://index");
        // The hot feed is page 0 of the home view pager; its first item must become the new topic.
        ListView hot = Screens.list((com.galmetix.haixiu.view.HXListView) Screens.page(index, "index", R.id.home_viewpager, 0).getView());
        Device.waitUntil("the new topic in the hot feed", () -> Screens.adapter(hot).getCount() > 0
                && "【晒】两张图".equals(((com.galmetix.haixiu.index.data.TopicListData.TopicItem) Screens.adapter(hot).getItem(0)).title));

        // After logout, publishing still opens the publishing screen, which ends with the failure
        // toast and finishes.
        Accounts.logout();
        HXPublishingActivity refused = publish(compose(new File(camera, "IMG_3.jpg")), "没登录");
        Device.waitUntil("the refusal", () -> "发布失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void editingAnOwnTopicChangesItsText() {
        String tid = Accounts.postTopic("【晒】要改的", "旧的话");
        com.galmetix.haixiu.detail.HXDetailActivity detail = Screens.open("haixiu://detail?tid=" + tid);
        Device.waitUntil("the topic", () -> detail.findViewById(R.id.more_btn) != null && Device.text(detail).contains("要改的"));
        detail.findViewById(R.id.more_btn).performClick();
        // The more menu's edit entry opens compose in edit mode, with the title shown without its
        // 【晒】 prefix.
        Screens.choose("编辑");
        HXPublishActivity edit = Device.followNext();
        assertEquals("要改的", ((EditText) edit.findViewById(R.id.publish_title)).getText().toString());
        // In edit mode, position 0 is the topic's existing text item.
        type(edit, 0, "新的话");
        HXPublishingActivity publishing = publish(edit, "改好了");
        Device.waitUntil("the edit", () -> "编辑成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events.stream().anyMatch(e -> "hx_edit_success".equals(e.getAction()) && tid.equals(e.getStringExtra("tid"))));
        // The edit success event must carry the topic id, and the old detail screen must finish.
        assertTrue(detail.isFinishing());
        com.galmetix.haixiu.detail.HXDetailActivity reopened = Screens.open("haixiu://detail?tid=" + tid);
        Device.waitUntil("the new text", () -> Device.text(reopened).contains("【晒】改好了") && Device.text(reopened).contains("新的话"));
        // The stored topic's content must now start with the new text.
        assertTrue(backend.topics.stream().anyMatch(t -> t.id.equals(tid) && t.content.startsWith("新的话")));
    }

    @Test
    public void doubanSyncLogsInPostsAndAnswersTheCaptcha() throws Exception {
        HXPublishActivity compose = compose(new File(camera, "IMG_1.jpg"), "同步的话");
        SwitchButton sync = footer(compose).findViewById(R.id.sync_switch_btn);
        sync.performClick();
        Device.waitUntil("the douban login page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Turning sync on without a session starts a web page whose url query parameter is the
        // login URL.
        assertEquals("http://www.douban.com/accounts/login", Device.nextStarted().getData().getQueryParameter("url"));

        // what the person does in the web view: logs in to douban
        HttpURLConnection login = (HttpURLConnection) new URL("http://www.douban.com/accounts/login").openConnection();
        // A form POST logs in on the stub server, as the web page would.
        login.setDoOutput(true);
        login.getOutputStream().write("form_email=poster@example.com&form_password=secret".getBytes());
        assertEquals(200, login.getResponseCode());
        // Compose is paused and resumed as when it returns from the web page; the pump gives it
        // time to pick up the login.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(compose);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(compose);
        Device.pump(1000);

        HXPublishingActivity first = publish(compose, "同步");
        // The first synced post is held for review, and its group post request carries the
        // prefixed title and the submit label.
        Device.waitUntil("the review", () -> "内容待审核".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(first.isFinishing());
        Http.Request post = last("/group/galmetix/new_topic");
        assertEquals("【晒】同步", post.param("rev_title"));
        assertEquals("好了，发言", post.param("rev_submit"));

        HXPublishingActivity second = publish(compose, "再来一次");
        // The second post must be answered with a captcha dialog before it succeeds.
        Device.waitUntil("the captcha", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
        Dialog captcha = ShadowDialog.getLatestDialog();
        // reduce((a, b) -> b) keeps the last captcha request, whose id the stub server can solve.
        String id = Device.server().requests.stream().filter(r -> r.path.equals("/misc/captcha")).reduce((a, b) -> b).get().param("id");
        ((EditText) captcha.findViewById(R.id.edit_text)).setText(Device.server().douban.captchaSolution(id));
        captcha.findViewById(R.id.ok_btn).performClick();
        // OK must dismiss the dialog, and the post then completes.
        assertTrue(shadowOf(captcha).hasBeenDismissed());
        Device.waitUntil("the second post", () -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(second.isFinishing());
    }

    @Test
    public void stickerListExpandsTheFirstCategoryAndReturnsThePick() {
        HXStickerListActivity stickers = Device.start(new Intent(RuntimeEnvironment.getApplication(), HXStickerListActivity.class));
        ExpandableListView list = stickers.findViewById(R.id.listview);
        // Two categories load, and only the first starts expanded.
        Device.waitUntil("the categories", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        android.view.View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // Tapping img1 of the first row must set RESULT_OK and return the sticker as a Parcelable
        // under sticker_data_picked.
        row.findViewById(R.id.img1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(stickers).getResultCode());
        StickerData picked = shadowOf(stickers).getResultIntent().getParcelableExtra("sticker_data_picked");
        assertEquals("星星", picked.name);

        // without a network the list says so
        Accounts.offline(() -> {
            Device.start(new Intent(RuntimeEnvironment.getApplication(), HXStickerListActivity.class));
            Device.waitUntil("the network message", () -> "网络不给力，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
        });
    }
}
