/*
 * Part of the host stand-in: the start. Runs the app from its manifest's launcher on Robolectric
 * against the stand-in server, and prints what each screen shows (see Start).
 */
package com.galmetix.stub.host;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreens {

    @Test
    public void start() {
        Activity welcome = Device.launch();
        print(welcome);
        Device.pump(2100);
        Activity index = Device.followNext();
        Device.waitUntil("the home list", () -> {
            ListView list = Device.find(index.getWindow().getDecorView(), ListView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
        });
        Device.pump(500);
        print(index);
        android.widget.TabHost tabs = index.findViewById(com.galmetix.haixiu.R.id.index_ly);
        System.out.println(Device.all(index.getWindow().getDecorView(), com.galmetix.haixiu.R.id.indicator_icon).size()
                + " tabs, showing " + tabs.getCurrentTabTag());
    }

    private static void print(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName());
        System.out.print(Device.text(activity));
    }
}
