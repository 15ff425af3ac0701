/*
 * Wraps one location client set for high-accuracy mode, address lookup, bd09ll coordinates and a
 * scan span of 5000. start and stop check isStarted under a lock, so the repeated calls from the
 * fragment's lifecycle act only when the state changes.
 */
package com.learn.touch.city;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.learn.touch.app.LTApp;

public class LocationHelper {
    private LocationClient client = null;
    private final Object lock = new Object();

    public LocationHelper() {
        synchronized (lock) {
            if (client == null) {
                client = new LocationClient(LTApp.initInstance());
                client.setLocOption(createClientOption());
            }
        }
    }

    private LocationClientOption createClientOption() {
        LocationClientOption clientOption = new LocationClientOption();
        clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        clientOption.setIsNeedAddress(true);
        clientOption.setCoorType("bd09ll");
        clientOption.setScanSpan(5000);
        return clientOption;
    }

    public void start() {
        synchronized (lock) {
            if (client != null && !client.isStarted()) {
                client.start();
            }
        }
    }

    public void addListener(BDLocationListener listener) {
        // client is set in the constructor and never cleared, so registering listeners needs no
        // null check.
        if (listener != null) {
            client.registerLocationListener(listener);
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client != null && client.isStarted()) {
                client.stop();
            }
        }
    }

    public void removeListener(BDLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }
}
