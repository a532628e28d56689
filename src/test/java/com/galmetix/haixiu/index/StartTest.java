/*
 * Launches the app from its launcher entry and checks that the welcome screen hands over to the
 * index with five tabs and the seeded hot feed, and that the init config is fetched over https. It
 * also checks that backing out of the welcome screen before its delay stops the index from ever
 * opening.
 */
package com.galmetix.haixiu.index;

import android.app.Activity;

import com.galmetix.haixiu.R;
import com.galmetix.stub.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensIndexWithFiveTabsAndTheHotFeed() {
        Device.server();
        Activity welcome = Device.launch();
        assertTrue(welcome instanceof HXWelcomeActivity);
        // 2100 ms is a little more than the welcome delay, so the index should be queued by then.
        Device.pump(2100);
        Activity index = Device.followNext();
        assertTrue(index instanceof HXIndexActivity);
        // Each of the five tabs has one indicator icon.
        assertEquals(5, Device.all(index.getWindow().getDecorView(), R.id.indicator_icon).size());
        Device.waitUntil("the hot feed", () -> Device.text(index).contains("【晒】街角的午后"));
        assertTrue(Device.text(index).contains("【晒】我家的猫"));
        // the init config comes over https
        assertTrue(Device.server().requests.stream().anyMatch(r -> r.path.endsWith("/config/v1/init") && "https".equals(r.scheme)));

        // back on the welcome screen before its 2 seconds: the index does not open
        Activity again = Device.launch();
        // Pressing back before the delay must cancel the handover.
        again.onBackPressed();
        Device.pump(2100);
        // Nothing is queued to start, so the cancelled handover never fired.
        assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
