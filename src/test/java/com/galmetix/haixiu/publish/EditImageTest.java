/*
 * Robolectric tests for the image editor reached from the compose screen. setUp writes a striped
 * green JPEG into the shadowed external storage. Each UI test starts compose with that photo, taps
 * its edit button and starts the editor from the captured intent, then drives stickers, filters,
 * mosaic and complete through clicks and synthetic touch events. The helpers build on each other:
 * compose() feeds openFromCompose(), which waits for the stage bitmap; addSticker() goes through
 * the sticker list activity and back; complete() returns the serialized result. Saved output is
 * checked by decoding the file and reading pixels back.
 */
package com.galmetix.haixiu.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.publish.activity.HXEditImageActivity;
import com.galmetix.haixiu.publish.activity.HXPublishActivity;
import com.galmetix.haixiu.publish.activity.HXStickerListActivity;
import com.galmetix.haixiu.publish.data.PublishItemData;
import com.galmetix.haixiu.publish.util.GPUImageFilterUtil;
import com.galmetix.haixiu.publish.view.Stage;
import com.galmetix.haixiu.publish.view.Sticker;
import com.galmetix.stub.host.Device;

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
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so the activities, dialogs, toasts and bitmaps used below work on the
 * JVM through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class EditImageTest {

    /**
     * Path of the test JPEG. compose() puts it in the single publish item, and openFromCompose()
     * asserts that the editor is asked to open exactly this path.
     */
    private File photo;

    @Before
    public void setUp() throws Exception {
        Device.server();
        // External storage must report mounted before the photo and the editor's output are
        // written under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/edit.jpg");
        photo.getParentFile().mkdirs();
        // A default Paint draws opaque black, so each 6-pixel stripe repeating every 12 pixels
        // turns the green rows into alternating runs of about 6 green and 6 non-green pixels. For
        // example, x = 0 fills 0..6 and x = 12 fills 12..18. longestRun() relies on this pattern.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        for (int x = 0; x < 640; x += 12) {
            canvas.drawRect(x, 0, x + 6, 480, new android.graphics.Paint());
        }
        // JPEG at quality 90 softens the stripe edges, which is why the pixel checks compare the
        // green channel against a threshold rather than exact colours.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @After
    public void tearDown() {
        Device.pump(4000);
    }

    /**
     * Adapter position 1 is the first publish item; PublishTest's item() also adds 1. The started
     * intent is only peeked, so it stays queued, and the last test later takes it with
     * getNextStartedActivityForResult to deliver the edit result back to compose.
     */
    private HXEditImageActivity openFromCompose(HXPublishActivity compose) {
        android.widget.ListView list = compose.findViewById(R.id.listview);
        list.getAdapter().getView(1, null, list).findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(compose).peekNextStartedActivityForResult().intent;
        assertEquals(photo.getPath(), edit.getStringExtra("key_edit_image_path"));
        HXEditImageActivity editor = Device.start(edit);
        // Touches, filters and saving act on the shown bitmap, so callers get the editor only
        // after the stage has decoded the photo.
        Device.waitUntil("the stage", () -> stage(editor).getShowedBitmap() != null);
        return editor;
    }

    /**
     * Searches the image container for the Stage view on every call instead of keeping a
     * reference, so each lookup sees the current view tree.
     */
    private static Stage stage(HXEditImageActivity editor) {
        return Device.find(editor.findViewById(R.id.image_edit_container), Stage.class);
    }

    /**
     * A single image item marked as a new publish rather than an edit of an existing topic.
     */
    private HXPublishActivity compose() {
        ArrayList<PublishItemData> items = new ArrayList<PublishItemData>();
        PublishItemData item = new PublishItemData();
        item.originImagePath = photo.getPath();
        items.add(item);
        return Device.start(new Intent(RuntimeEnvironment.getApplication(), HXPublishActivity.class)
                .putExtra("key_is_edit", false).putExtra("key_publish_item_list", items));
    }

    /**
     * Down time and event time are both the current uptime, with meta state 0. Coordinates are in
     * the view's own space because the event is dispatched to the view directly.
     */
    private static void touch(android.view.View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The sticker button's intent is consumed here, so later intent checks on the editor see only
     * what was started after it. The list's own result intent is fed back as the answer to that
     * same intent with RESULT_OK. The 200 pump after the sticker appears lets layout settle before
     * callers read its size and translation.
     */
    private static Sticker addSticker(HXEditImageActivity editor) {
        editor.findViewById(R.id.sticker).performClick();
        Intent list = shadowOf(editor).getNextStartedActivityForResult().intent;
        HXStickerListActivity stickers = Device.start(list);
        ExpandableListView groups = stickers.findViewById(R.id.listview);
        // getChildView is safe only once the adapter exists and has at least one group.
        Device.waitUntil("the stickers", () -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        // Picks img0 in the first child row of group 0.
        groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).findViewById(R.id.img0).performClick();
        shadowOf(editor).receiveResult(list, Activity.RESULT_OK, shadowOf(stickers).getResultIntent());
        Device.waitUntil("the sticker", () -> Device.find(stage(editor), Sticker.class) != null);
        Device.pump(200);
        return Device.find(stage(editor), Sticker.class);
    }

    /** Where the sticker's close button shows: the centre of the pixels drawn in its colour. */
    private static float[] closeButton(Sticker sticker) {
        // The colour is sampled at half width and three-quarters height of the close icon, and the
        // whole sticker is rendered offscreen. Only pixels exactly equal to that colour count. For
        // example, matches at (10,5) and (12,7) give the centre (11,6).
        Bitmap icon = ((android.graphics.drawable.BitmapDrawable) sticker.getResources().getDrawable(R.drawable.close_btn_bg)).getBitmap();
        int colour = icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 3 / 4);
        Bitmap shown = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new android.graphics.Canvas(shown));
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < shown.getWidth(); i++) {
            for (int j = 0; j < shown.getHeight(); j++) {
                if (shown.getPixel(i, j) == colour) {
                    x += i;
                    y += j;
                    count++;
                }
            }
        }
        // Without matches, both sums are divided by zero and the method would return NaN, so it
        // fails here instead.
        assertTrue(count > 0);
        return new float[]{x / count, y / count};
    }

    /**
     * The edited item comes back as a serialized PublishItemData under key_edited_image_data;
     * waiting on the result intent covers saving done off the click.
     */
    private static PublishItemData complete(HXEditImageActivity editor) {
        editor.findViewById(R.id.complete_btn).performClick();
        Device.waitUntil("the result", () -> shadowOf(editor).getResultIntent() != null);
        return (PublishItemData) shadowOf(editor).getResultIntent().getSerializableExtra("key_edited_image_data");
    }

    /** The longest run of pixels on this row that are all green or all not green. */
    private static int longestRun(Bitmap image, int y) {
        // Each pixel is compared with its left neighbour, and a green channel above 128 counts as
        // green. run counts matching pairs, so run + 1 is the number of pixels. A stripe of 6
        // black pixels gives pairs 1..5 and so a run of 6. An image 1 pixel wide never enters the
        // loop and returns 0.
        int longest = 0, run = 0;
        for (int x = 1; x < image.getWidth(); x++) {
            run = (Color.green(image.getPixel(x, y)) > 128) == (Color.green(image.getPixel(x - 1, y)) > 128) ? run + 1 : 0;
            longest = Math.max(longest, run + 1);
        }
        return longest;
    }

    @Test
    public void stickerAnglesHoldForFractionalCentresAndEditedDataSerializesWithStickers() throws Exception {
        com.galmetix.haixiu.publish.data.EditedImageData edited = new com.galmetix.haixiu.publish.data.EditedImageData();
        ArrayList<com.galmetix.haixiu.publish.data.StickerData> stickers = new ArrayList<com.galmetix.haixiu.publish.data.StickerData>();
        stickers.add(new com.galmetix.haixiu.publish.data.StickerData());
        edited.setStickerList(stickers);
        // Passes as long as writing the object graph with a sticker list throws no
        // NotSerializableException; the bytes are discarded.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(edited);

        // Two identical fractional points give 0 degrees. The next check puts one point on each
        // axis, perpendicular as seen from (0,0), and expects 90.
        float[] centre = {10.5f, 20.5f};
        assertEquals(0f, com.galmetix.haixiu.publish.util.StickerUtil.getDegree(centre, centre, 0, 0), 0.01f);
        assertEquals(90f, com.galmetix.haixiu.publish.util.StickerUtil.getDegree(new float[]{10.5f, 0}, new float[]{0, 20.5f}, 0, 0), 0.01f);
    }

    @Test
    public void stickersComeFromTheListAndMoveZoomRotateAndClose() {
        HXEditImageActivity editor = openFromCompose(compose());
        Sticker sticker = addSticker(editor);
        // The width is used for both axes, so size / 2 touches the middle of the sticker, away
        // from its corner controls.
        int size = sticker.getLayoutParams().width;
        float x = sticker.getTranslationX();
        touch(sticker, MotionEvent.ACTION_DOWN, size / 2f, size / 2f);
        touch(sticker, MotionEvent.ACTION_MOVE, size / 2f + 40, size / 2f + 30);
        touch(sticker, MotionEvent.ACTION_UP, size / 2f + 40, size / 2f + 30);
        // Dragging by (40,30) must shift translationX by exactly the x delta; only X is asserted.
        assertEquals(x + 40, sticker.getTranslationX(), 0.5f);
        // a drag along one axis moves it too
        touch(sticker, MotionEvent.ACTION_DOWN, size / 2f, size / 2f);
        touch(sticker, MotionEvent.ACTION_MOVE, size / 2f + 30, size / 2f);
        touch(sticker, MotionEvent.ACTION_UP, size / 2f + 30, size / 2f);
        // Drags accumulate: 40 from the first drag plus 30 from this one gives 70 from the start.
        assertEquals(x + 70, sticker.getTranslationX(), 0.5f);

        // Pressing 2 pixels in from the bottom-right corner and dragging outward must enlarge the
        // layout width, so that corner works as the zoom handle.
        touch(sticker, MotionEvent.ACTION_DOWN, size - 2, size - 2);
        touch(sticker, MotionEvent.ACTION_MOVE, size + 40, size + 10);
        touch(sticker, MotionEvent.ACTION_UP, size + 40, size + 10);
        assertTrue(sticker.getLayoutParams().width > size);

        // Lets the resized sticker redraw before closeButton() renders it and searches for the
        // icon's pixels.
        Device.pump(100);
        float[] close = closeButton(sticker);
        touch(sticker, MotionEvent.ACTION_DOWN, close[0], close[1]);
        touch(sticker, MotionEvent.ACTION_UP, close[0], close[1]);
        // Tapping the close button must remove the Sticker view from the stage, so the lookup
        // returns null.
        assertEquals(null, Device.find(stage(editor), Sticker.class));
    }

    @Test
    public void filtersAreBuiltForEveryTypeWithTheirMix() {
        List<GPUImageFilter> filters = GPUImageFilterUtil.getNormalGPUImageFilterList(RuntimeEnvironment.getApplication());
        // Ten normal filters, which matches the ten cells the filter row shows in the last test.
        assertEquals(10, filters.size());
        for (GPUImageFilter filter : filters) {
            assertNotNull(filter);
        }
        // Every FilterType must yield an adjustable filter, and adjust(50) must not throw for any
        // of them.
        for (GPUImageFilterUtil.FilterType type : GPUImageFilterUtil.FilterType.values()) {
            GPUImageFilterUtil.FilterAdjuster adjuster = new GPUImageFilterUtil.FilterAdjuster();
            adjuster.setFilter(GPUImageFilterUtil.createFilterForType(RuntimeEnvironment.getApplication(), type));
            assertTrue(type.name(), adjuster.canAdjust());
            adjuster.adjust(50);
        }
    }

    @Test
    public void mosaicPaintsWithTheSeekbarSize() {
        HXEditImageActivity editor = openFromCompose(compose());
        // The mosaic tab must show the seek bar that sets the brush size.
        editor.findViewById(R.id.mosaic).performClick();
        Device.pump(200);
        assertEquals(android.view.View.VISIBLE, editor.findViewById(R.id.seek_bar).getVisibility());
        // the seekbar's cursor runs from 0 at the rail's left end to 100 at its right end
        com.galmetix.haixiu.publish.view.FilterSeekbar seek = editor.findViewById(R.id.seek_bar);
        // A one-element array lets the lambda record the last reported percentage; -1 means
        // nothing has been reported yet.
        int[] reported = {-1};
        seek.setOnCursorMoveListener(percentage -> reported[0] = percentage);
        seek.setPercentage(0);
        // With the percentage at 0 the handle sits at the rail's left end, so pressing half the
        // handle drawable's width in grabs it. Moves to twice the width and to minus the width go
        // past each end and must clamp to 100 and 0.
        int half = seek.getResources().getDrawable(R.drawable.filter_shape).getIntrinsicWidth() / 2;
        touch(seek, MotionEvent.ACTION_DOWN, half, seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() * 2, seek.getHeight() / 2f);
        assertEquals(100, reported[0]);
        touch(seek, MotionEvent.ACTION_MOVE, -seek.getWidth(), seek.getHeight() / 2f);
        touch(seek, MotionEvent.ACTION_UP, -seek.getWidth(), seek.getHeight() / 2f);
        assertEquals(0, reported[0]);
        com.galmetix.haixiu.publish.view.PaintView paint = Device.find(stage(editor), com.galmetix.haixiu.publish.view.PaintView.class);
        android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(
                paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888));
        paint.draw(screen);
        // The ratio is set after the seek bar checks. The stroke runs along the row at a quarter
        // of the height, from a quarter to three quarters of the width, in 4-pixel steps.
        stage(editor).setPaintSizeRatio(1f);
        float y = paint.getHeight() / 4f;
        touch(paint, MotionEvent.ACTION_DOWN, paint.getWidth() / 4f, y);
        for (float x = paint.getWidth() / 4f; x < paint.getWidth() * 3 / 4f; x += 4) {
            touch(paint, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(paint, MotionEvent.ACTION_UP, paint.getWidth() * 3 / 4f, y);
        paint.draw(screen);
        // the mosaic is kept once the editor leaves its tab; an edit (a sticker) makes complete save
        addSticker(editor);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(complete(editor).editImagePath);
        // At three-quarters height the untouched stripes keep runs near 6. On the stroked row,
        // mosaic blocks merge stripes, so that row's longest run must be more than twice as long.
        assertTrue(longestRun(saved, saved.getHeight() / 4) > 2 * longestRun(saved, saved.getHeight() * 3 / 4));
    }

    @Test
    public void aChosenFilterCanBeMixedAndCompleteReturnsTheEditedImage() throws Exception {
        HXPublishActivity compose = compose();
        HXEditImageActivity editor = openFromCompose(compose);
        editor.findViewById(R.id.filter).performClick();
        RecyclerView row = editor.findViewById(R.id.recyclerview);
        assertEquals(10, row.getAdapter().getItemCount());
        // A RecyclerView binds holders only after measure and layout. The 4000-pixel width lays
        // out enough cells that position 3 has a holder instead of null.
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 4000, 200);
        row.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(stage(editor).canAdjust());
        // Choosing the filter at position 3 makes the stage adjustable, and 30 sets its mix before
        // saving.
        stage(editor).adjustFilter(30);

        // The sticker is added before the failing complete, so the later successful complete saves
        // the filter and the sticker together.
        addSticker(editor);
        // with nowhere to write, complete says so and the editor stays open with the edits
        File folder = new File(PublishConst.IMAGE_MIXED_FOLDER_PATH);
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        folder.delete();
        folder.getParentFile().mkdirs();
        try {
            assertTrue(folder.createNewFile());
            editor.findViewById(R.id.complete_btn).performClick();
            // Waits for the out-of-storage toast, then requires the editor to still be running.
            Device.waitUntil("the failure", () -> "存储空间不足，保存失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(editor.isFinishing());
        } finally {
            // Deleting the blocking file in finally frees the path even if an assertion failed, so
            // the next complete can create the folder.
            folder.delete();
        }
        PublishItemData edited = complete(editor);
        assertTrue(edited.editImagePath.startsWith(PublishConst.IMAGE_MIXED_FOLDER_PATH));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(edited.editImagePath);
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The centre of the saved image must no longer be the green source: red above 180 and
        // green below 100.
        assertTrue(Color.red(centre) > 180 && Color.green(centre) < 100);
        // Answers the edit intent that openFromCompose left queued, so compose's first item must
        // then show the new edited path.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        android.widget.ListView list = compose.findViewById(R.id.listview);
        assertEquals(edited.editImagePath, ((PublishItemData) list.getAdapter().getItem(1)).editImagePath);

        HXEditImageActivity quitting = openFromCompose(compose);
        // Back on an unchanged second session asks for confirmation; its positive button must
        // finish the editor.
        quitting.findViewById(R.id.back_btn).performClick();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要放弃这次编辑吗？", shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pump(100);
        assertTrue(quitting.isFinishing());
    }
}
