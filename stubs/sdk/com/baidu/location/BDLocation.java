/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served from a Maven
 * repository and needs native libraries. Only the members the app calls are here.
 */
package com.baidu.location;

/**
 * One location result. Type 61 is a GPS fix; 62 means no fix could be made, and then the
 * coordinates hold no position.
 */
public class BDLocation {
    /**
     * The SDK exposes these codes as public constants; in this stub they are visible only inside
     * this package.
     */
    static final int TypeGpsLocation = 61;
    static final int TypeCriteriaException = 62;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String city;

    BDLocation(int locType, double latitude, double longitude, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }
}
