/*
 * Stand-in for the Baidu location SDK (not served; a device location service is not rebuilt).
 * A plain stand-in for the device: while started it reports, on the main thread and then every
 * scan span, the location set in the system property baidu.location as "province city"
 * (a network fix, type 161); with no such setting it reports a network failure (type 63).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            String setting = System.getProperty("baidu.location", "").trim();
            String[] parts = setting.split("\\s+", 2);
            BDLocation location = parts.length == 2
                    ? new BDLocation(BDLocation.TypeNetWorkLocation, parts[0], parts[1])
                    : new BDLocation(BDLocation.TypeNetWorkException, null, null);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(report);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
