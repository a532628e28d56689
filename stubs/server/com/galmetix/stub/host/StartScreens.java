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
        System.out.println(count(index.getWindow().getDecorView()) + " tabs, showing " + tabs.getCurrentTabTag());
    }

    private static int count(android.view.View view) {
        int n = view.getId() == com.galmetix.haixiu.R.id.indicator_icon ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                n += count(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    private static void print(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName());
        System.out.print(Device.text(activity));
    }
}
