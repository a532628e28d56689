/*
 * Holds one static Otto Bus shared by every caller; objects register to receive its events and
 * unregister when done.
 */
package com.galmetix.sdk.util;

import com.squareup.otto.Bus;

/**
 * Otto 通信类，使用此类之前请先注册与反注册
 *
 */

public class HXEvent {
    static private Bus mBus = new Bus();

    public static Bus getBus() {
        return mBus;
    }

    public static void register(Object object) {
        getBus().register(object);
    }

    public static void unregister(Object object) {
        getBus().unregister(object);
    }
}
