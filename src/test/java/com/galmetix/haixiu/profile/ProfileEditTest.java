package com.galmetix.haixiu.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.profile.activity.HXModifyActivity;
import com.galmetix.haixiu.profile.activity.HXProfileSettingActivity;
import com.galmetix.haixiu.view.HXInputView;
import com.galmetix.haixiu.wheel.widget.WheelView;
import com.galmetix.sdk.user.HXLoginData;
import com.galmetix.sdk.user.HXUserManager;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.stub.host.Device;
import com.galmetix.stub.server.Backend;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Incremented once per setUp, so accounts registered one after another get different mobiles:
     * the first call builds "139000000" + 40, the next + 41.
     */
    private static int sNext;
    /**
     * Filled by onEvent in posting order, so the tests treat the last element as the newest
     * profile event.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private HXUserManager users;
    /**
     * The backend's own record for the registered user; the tests poll its fields while the app's
     * requests update it.
     */
    private Backend.User me;

    /**
     * Otto calls this for each Intent posted on the bus once setUp has registered the test,
     * including the profile events checked by the nickname and avatar tests.
     */
    @Subscribe
    public void onEvent(Intent intent) {
        events.add(intent);
    }

    @Before
    public void setUp() throws Exception {
        // Brings the backend up before the account is registered against it.
        Device.server();
        HXEvent.getBus().register(this);
        users = HXUserManager.getInstance(RuntimeEnvironment.getApplication());
        String mobile = "139000000" + (40 + sNext++);
        // The nickname screen is expected to show this original name later, so it must match the
        // assertion in the nickname test.
        HXLoginData data = Accounts.register(mobile, "原来的名字", "password1");
        me = Device.server().backend.users.get(data.id);
    }

    @After
    public void tearDown() {
        // Lets up to four seconds of queued work and requests finish, so nothing from this test
        // runs after it ends.
        Device.pump(4000);
    }

    private HXModifyActivity modify(String what) {
        return Screens.open("haixiu://modify/" + what);
    }

    private void save(HXModifyActivity modify) {
        modify.findViewById(R.id.save_btn).performClick();
        // Runs the work queued by the click, such as the validation toast or finish(), before the
        // caller asserts.
        Device.pump(100);
    }

    @Test
    public void avatarFromTheCameraIsUploadedAndSaved() throws Exception {
        Screens.open("haixiu://index");
        // The avatar steps below start only after the index screen has loaded an init config whose
        // image token is non-empty.
        Device.waitUntil("the init config", () -> com.galmetix.haixiu.index.InitConfig.getInstance().getData().getImage().token.length() > 0);
        HXProfileSettingActivity setting = Screens.open("haixiu://profilesetting");
        setting.findViewById(R.id.avatar_ly).performClick();
        Screens.choose("拍照");
        // Kept so that its requestCode can be replayed on the recreated activity below.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(setting).getNextStartedActivityForResult();
        Intent camera = capture.intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app: writes the photo where it was asked to, and answers OK
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Writes the JPEG to the file named by EXTRA_OUTPUT, as a camera app would, because the
        // result intent is null and carries no data.
        File out = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // the system recreated the screen while the camera was in front
        HXProfileSettingActivity again = Screens.recreate(setting);
        // The result reaches the new instance, so the screen must keep the capture's output path
        // across recreation for the upload to find the photo.
        shadowOf(again).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        // Waits for the server to store the resized avatar URL, which ends in "_160x160.jpg".
        Device.waitUntil("the new avatar", () -> me.avatar.endsWith("_160x160.jpg"));
        Device.waitUntil("the stored login", () -> me.avatar.equals(users.getUserData().avatar));
        assertTrue(me.avatar.startsWith("http://img.photo-club.example/img_"));
        assertTrue(events.stream().anyMatch(e -> "hx_modify_profile".equals(e.getAction())));
        // The saved URL must actually serve the uploaded image, not just be stored.
        HttpURLConnection served = (HttpURLConnection) new URL(me.avatar).openConnection();
        assertEquals(200, served.getResponseCode());

        // from the album: the gallery answers with the media store's uri of a photo on the device
        String first = me.avatar;
        File album = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_9.jpg");
        album.getParentFile().mkdirs();
        Bitmap sunset = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        sunset.eraseColor(Color.BLUE);
        android.graphics.Paint sun = new android.graphics.Paint();
        sun.setColor(Color.rgb(255, 140, 0));
        // An orange circle of radius 60 at the centre (240,180) of a blue 480x360 image makes the
        // album photo tell apart from the plain blue camera photo by its centre pixel.
        new android.graphics.Canvas(sunset).drawCircle(240, 180, 60, sun);
        try (FileOutputStream stream = new FileOutputStream(album)) {
            sunset.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        Device.startSystem();
        setting.findViewById(R.id.avatar_ly).performClick();
        Screens.choose("从相册选择");
        Intent gallery = shadowOf(setting).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        long id = -1;
        // Looks up the media store id of the album file by matching its _data path; id stays -1 if
        // no row matches.
        try (android.database.Cursor rows = setting.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"}, null, null, null)) {
            while (rows.moveToNext()) {
                id = rows.getString(1).equals(album.getPath()) ? rows.getLong(0) : id;
            }
        }
        shadowOf(setting).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
        // Both the server and the cached login must move off the first avatar before the picture
        // is checked.
        Device.waitUntil("the album avatar", () -> !me.avatar.equals(first) && me.avatar.equals(users.getUserData().avatar));
        // the upload on the stand-in qiniu is the picked picture: the sun at its centre
        Bitmap uploaded = android.graphics.BitmapFactory.decodeStream(new URL(me.avatar).openStream());
        int centre = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        // The orange centre (255,140,0) passes red > 200, green > 100 and blue < 80 with room for
        // JPEG error; a blue centre would fail, and the hex value is shown if it does.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) > 100 && Color.blue(centre) < 80);

        // a gallery whose provider has no file path column: nothing is uploaded, nothing breaks
        org.robolectric.Robolectric.setupContentProvider(CloudGallery.class, "cloud.gallery");
        String second = me.avatar;
        setting.findViewById(R.id.avatar_ly).performClick();
        Screens.choose("从相册选择");
        shadowOf(setting).receiveResult(shadowOf(setting).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://cloud.gallery/photos/1")));
        // Gives the failed pick time to act before checking that the avatar is unchanged.
        Device.pump(500);
        assertEquals(second, me.avatar);

        // With checking on, Robolectric fails startActivity for intents no activity resolves, so
        // both pickers take their error toasts below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        setting.findViewById(R.id.avatar_ly).performClick();
        Screens.choose("拍照");
        assertEquals("打开相机失败", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.avatar_ly).performClick();
        Screens.choose("从相册选择");
        assertEquals("没有找到相册", ShadowToast.getTextOfLatestToast());
    }

    /** A gallery app's provider that names its photos but gives no file path. */
    public static class CloudGallery extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same single row for any URI or projection, with only a display name and
         * never a file path.
         */
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{"cloud.jpg"});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        /**
         * Insert, delete and update change nothing: null and 0 are returned.
         */
        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void nicknameAndIntroAreCheckedSavedAndReplaceTheStoredLogin() {
        // Saved so that the test can prove a nickname save leaves the sign unchanged.
        String sign = users.getSign();
        HXModifyActivity nickname = modify("nickname");
        HXInputView input = nickname.findViewById(R.id.input1);
        assertEquals("原来的名字", input.getInputText().toString());
        input.setText("");
        // An empty name is rejected with a toast and the screen stays open.
        save(nickname);
        assertEquals("数据出错", ShadowToast.getTextOfLatestToast());
        input.setText("新名字");
        save(nickname);
        assertTrue(nickname.isFinishing());
        // The event is posted when the screen closes, before the server has answered.
        assertEquals("新名字", events.get(events.size() - 1).getStringExtra("nickname"));
        Device.waitUntil("the saved name", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新名字", me.name);
        assertEquals("新名字", users.getUname());
        assertEquals(sign, users.getSign());

        HXModifyActivity intro = modify("intro");
        ((EditText) intro.findViewById(R.id.input2)).setText("喜欢拍街景");
        save(intro);
        Device.waitUntil("the saved intro", () -> "喜欢拍街景".equals(users.getUserData().intro));
        assertEquals("喜欢拍街景", me.intro);

        // a save the server never got puts the stored name back on the settings screen
        HXModifyActivity offline = modify("nickname");
        ((HXInputView) offline.findViewById(R.id.input1)).setText("没存上的名字");
        // Runs the save with the server unreachable; the last event then carries the previously
        // stored name, "新名字", in place of the name typed.
        Accounts.offline(() -> {
            save(offline);
            Device.waitUntil("the stored name again", () -> "新名字".equals(events.get(events.size() - 1).getStringExtra("nickname")));
        });
    }

    @Test
    public void locationWheelsChangeTheCityWithTheProvinceAndSave() {
        HXModifyActivity location = modify("location");
        TextView value = location.findViewById(R.id.input3);
        // A new account's location shows as "北京东城".
        assertEquals("北京东城", value.getText().toString());
        value.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WheelView province = popup.getContentView().findViewById(R.id.w_province);
        WheelView city = popup.getContentView().findViewById(R.id.w_city);
        // The test reads the wheel's third child view as its selected province.
        assertEquals("北京", Device.text(province.getChildAt(2)).trim());
        // Moves the city off its first item, so the reset to 0 checked below is a real change.
        city.setCurrentItem(2);
        int shanghai = -1;
        // Steps through at most 10 provinces and stops at the first one whose selected child reads
        // "上海".
        for (int i = 0; i < 10 && shanghai < 0; i++) {
            province.setCurrentItem(i);
            shanghai = Device.text(province.getChildAt(2)).trim().equals("上海") ? i : -1;
        }
        // Changing the province resets the city wheel to item 0, so the text becomes Shanghai's
        // first city, "上海黄浦".
        assertEquals(0, city.getCurrentItem());
        assertEquals("上海黄浦", value.getText().toString());
        save(location);
        Device.waitUntil("the saved location", () -> "上海黄浦".equals(me.location));
    }

    @Test
    public void birthdayFromThePickerIsSavedAsADate() {
        HXModifyActivity birthday = modify("birthday");
        TextView value = birthday.findViewById(R.id.input3);
        // The birthday is always shown as yyyy-MM-dd, even before one is picked.
        assertTrue(value.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        value.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((DatePicker) popup.getContentView()).updateDate(1990, 2, 5);
        assertEquals("1990-03-05", value.getText().toString());
        save(birthday);
        Device.waitUntil("the saved birthday", () -> "1990-03-05".equals(me.birthday));

        HXModifyActivity mobile = modify("mobile");
        // The mobile screen shows the server's number in the input field.
        assertEquals(me.mobile, ((TextView) mobile.findViewById(R.id.input3)).getText().toString());
        // Saving on the mobile screen does not close it.
        save(mobile);
        assertTrue(!mobile.isFinishing());
    }
}
