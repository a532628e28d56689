/*
 * Stand-in for the Baidu location SDK (not served; a device location service is not rebuilt).
 * See LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
