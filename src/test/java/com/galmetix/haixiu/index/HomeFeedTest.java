/*
 * Covers the home screen's topic feeds under Robolectric against the stub server. One test pages
 * the hot feed, opens a topic, drops a topic when a delete event arrives, and uses the home tab to
 * scroll to the top and refresh; the other shows that the follows feed asks for login and then
 * lists only topics from followed users. page fetches the HomeContentFragment at a pager position,
 * and adapter unwraps the TopicListAdapter from its HeaderViewListAdapter.
 */
package com.galmetix.haixiu.index;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.galmetix.haixiu.Accounts;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.Screens;
import com.galmetix.haixiu.detail.HXDetailActivity;
import com.galmetix.haixiu.index.adapter.TopicListAdapter;
import com.galmetix.haixiu.index.data.TopicListData;
import com.galmetix.haixiu.index.fragment.HomeContentFragment;
import com.galmetix.haixiu.login.HXLoginActivity;
import com.galmetix.haixiu.profile.ProfileApi;
import com.galmetix.haixiu.view.HXListView;
import com.galmetix.hxapi.HXBaseData;
import com.galmetix.sdk.util.HXEvent;
import com.galmetix.stub.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @Before
    public void setUp() {
        Device.server();
    }

    private static HomeContentFragment page(HXIndexActivity index, int position) {
        return (HomeContentFragment) Screens.page(index, "index", R.id.home_viewpager, position);
    }

    private static TopicListAdapter adapter(ListView list) {
        return (TopicListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void hotFeedPagesOnOpensTheDetailAndFollowsDeletesAndRetaps() {
        Accounts.login(Accounts.ADMIN, Accounts.ADMIN_PASSWORD);
        // 23 new topics fill more than the first page of 20, so the feed has to page.
        for (int i = 0; i < 23; i++) {
            Accounts.postTopic("第" + i + "帖", "内容" + i);
        }
        HXIndexActivity index = Screens.open("haixiu://index");
        ListView list = Screens.list((HXListView) page(index, 0).getView());
        TopicListAdapter topics = adapter(list);
        Device.waitUntil("the first page", () -> topics.getCount() == 20);
        // While more pages remain, the footer shows the loading text.
        assertTrue(Screens.footer(list).contains("正在加载…"));

        // a topic posted meanwhile pushes the first page's last topic into the next page
        String newest = Accounts.postTopic("新来的帖", "新内容");
        Screens.scrollToEnd(list);
        // The end of the feed is detected by the footer's "no more" text, not by a count.
        Device.waitUntil("the next page", () -> Screens.footer(list).contains("没有更多了"));
        assertEquals(25, topics.getCount());

        // The first topic is kept so the detail screen, the delete event and the refresh can all
        // be checked against it.
        TopicListData.TopicItem first = (TopicListData.TopicItem) topics.getItem(0);
        topics.getView(0, null, list).performClick();
        HXDetailActivity detail = Device.followNext();
        Device.waitUntil("the detail", () -> Device.text(detail).contains(first.title));

        Intent deleted = new Intent("hx_delete_success").putExtra("tid", first.id);
        HXEvent.getBus().post(deleted);
        // Removing the topic from the list needs no server call: posting the delete event takes
        // the count from 25 to 24 at once.
        assertEquals(24, topics.getCount());

        // findViewById returns the first indicator icon, whose parent is the home tab.
        android.view.View homeTab = (android.view.View) index.findViewById(R.id.indicator_icon).getParent();
        // Tapping the current tab scrolls its list back to the top.
        homeTab.performClick();
        Device.waitUntil("the top", () -> list.getFirstVisiblePosition() == 0);
        // the pull header also works when a layout builds it through the two-argument constructor
        com.galmetix.haixiu.pulltorefresh.DefaultHeadView head = new com.galmetix.haixiu.pulltorefresh.DefaultHeadView(index, null);
        head.refreshing();
        assertTrue(Device.text(head).contains("正在刷新…"));
        // A second tap when already at the top refreshes the feed.
        homeTab.performClick();
        Device.waitUntil("the refresh", () -> topics.getCount() == 20);
        // The refresh reloads only the first 20, newest first, so the topic posted mid-test leads
        // and the former first topic comes second.
        assertEquals(newest, ((TopicListData.TopicItem) topics.getItem(0)).id);
        assertEquals(first.id, ((TopicListData.TopicItem) topics.getItem(1)).id);
    }

    @Test
    public void followsFeedAsksForLoginThenShowsFollowedTopics() throws Exception {
        // When logged out, the follows tab sends the user to the login screen, and its page must
        // not stay stuck in the refreshing state.
        Accounts.logout();
        HXIndexActivity index = Screens.open("haixiu://index");
        index.findViewById(R.id.follows_tab).performClick();
        Device.pump(500);
        assertTrue(Device.followNext() instanceof HXLoginActivity);
        assertFalse(Device.text(page(index, 1).getView()).contains("正在刷新…"));

        // Registering logs in, after which the follows feed reloads and shows its empty text.
        Accounts.register("13900000001", "小林", "password1");
        ListView list = Screens.list((HXListView) page(index, 1).getView());
        Device.waitUntil("the empty follows feed", () -> Device.text(list).contains("暂无内容"));

        // Following user 1 is done through the API, so the feed only changes after the forced
        // refresh below.
        Accounts.<HXBaseData>await(cb -> ProfileApi.follow("1", cb));
        ((HXListView) page(index, 1).getView()).setToRefreshing();
        Device.waitUntil("the followed topics", () -> adapter(list).getCount() > 0);
        for (int i = 0; i < adapter(list).getCount(); i++) {
            // Every item in the feed is by the followed user.
            assertEquals("1", ((TopicListData.TopicItem) adapter(list).getItem(i)).getAuthor().id);
        }

        Accounts.logout();
        // Logging out empties the follows feed.
        Device.waitUntil("the emptied follows feed", () -> adapter(list).getCount() == 0);
    }
}
