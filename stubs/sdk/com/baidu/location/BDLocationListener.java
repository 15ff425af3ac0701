/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served from a Maven
 * repository and needs native libraries. Only the members the app calls are here.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onConnectHotSpotMessage(String connectWifiMac, int hotSpotState);
}
