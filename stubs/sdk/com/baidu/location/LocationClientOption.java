/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served from a Maven
 * repository and needs native libraries. Only the members the app calls are here.
 */
package com.baidu.location;

public class LocationClientOption {

    /**
     * Only Hight_Accuracy exists here; Baidu's enum also has Battery_Saving and Device_Sensors.
     */
    public enum LocationMode {
        Hight_Accuracy
    }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    boolean needAddress;
    String coorType = "gcj02";
    int scanSpan;

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /**
     * Below 1000 ms one result is delivered per start; from 1000 ms on, one every span.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
