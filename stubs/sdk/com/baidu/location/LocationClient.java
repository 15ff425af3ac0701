/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served from a Maven
 * repository and needs native libraries. Only the members the app calls are here.
 *
 * The device it stands for has no positioning hardware: its fix is read from the system
 * properties tutorly.location.lat and tutorly.location.lng (and the city name from
 * tutorly.location.city) each time a result is due. Without both coordinates it reports type 62
 * (no fix), as the SDK does when no position can be made.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readFix();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    /**
     * The context is ignored in this stub, whereas the SDK's client uses it to reach its location
     * service.
     */
    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Results go to the listeners on the main thread, the first one right after start.
     */
    public void start() {
        if (!started) {
            started = true;
            handler.post(deliver);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    private static BDLocation readFix() {
        String lat = System.getProperty("tutorly.location.lat");
        String lng = System.getProperty("tutorly.location.lng");
        if (lat != null && lng != null) {
            try {
                return new BDLocation(BDLocation.TypeGpsLocation, Double.parseDouble(lat.trim()),
                        Double.parseDouble(lng.trim()), System.getProperty("tutorly.location.city"));
            } catch (NumberFormatException e) {
                // an unreadable setting is no fix
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE, null);
    }
}
