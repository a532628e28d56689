package com.galmetix.haixiu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galmetix.haixiu.view.HXListView;
import com.galmetix.stub.host.Device;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: opening screens by their haixiu:// routes and acting on lists and dialogs. */
public final class Screens {

    private Screens() {
    }

    public static <T extends Activity> T open(String uri) {
        return Device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static ListView list(HXListView view) {
        return (ListView) view.getRefreshView();
    }

    /** Scrolls the list to its end as a finger would, ending with the list at rest. */
    public static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
        int count = list.getAdapter().getCount();
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Taps the item with this label in the latest list dialog. */
    public static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        int index = Arrays.asList(items).indexOf(label);
        if (index < 0) {
            throw new AssertionError(label + " not in " + Arrays.toString(items));
        }
        shadowOf(dialog).clickOnItem(index);
    }

    public static String[] dialogItems() {
        CharSequence[] items = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }
}
