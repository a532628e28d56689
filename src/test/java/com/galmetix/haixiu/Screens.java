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

    /** The index screen's tab indicator at this position (0 home, 1 discover, 2 publish, 3 messages, 4 mine). */
    public static android.view.View tab(Activity index, int position) {
        return (android.view.View) Device.all(index.getWindow().getDecorView(), com.galmetix.haixiu.R.id.indicator_icon).get(position).getParent();
    }

    /** The page at this position of the pager inside the index tab with this tag. */
    public static android.app.Fragment page(Activity index, String tab, int pager, int position) {
        return index.getFragmentManager().findFragmentByTag(tab).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager + ":" + position);
    }

    /** The system saves the activity's state and builds it anew, as while another app is in front. */
    public static <T extends Activity> T recreate(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        @SuppressWarnings("unchecked") Class<T> type = (Class<T>) activity.getClass();
        return org.robolectric.Robolectric.buildActivity(type, activity.getIntent()).create(state).start().resume().visible().get();
    }

    /** The adapter a list wraps under its header and footer views. */
    public static android.widget.ListAdapter adapter(ListView list) {
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text of the list's last row (its footer), laid out or not. */
    public static String footer(ListView list) {
        return Device.text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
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
