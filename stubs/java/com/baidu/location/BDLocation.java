// Stand-in for the Baidu location SDK (not served by any registry): one location result.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String time;
    private final float radius;
    private final float direction;

    BDLocation(int locType, double latitude, double longitude, long timeMillis, float radius, float direction) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
        this.radius = radius;
        this.direction = direction;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation:
                return "GPS location";
            case TypeNetWorkLocation:
                return "network location";
            // Any code other than 61 and 161 gives "no location" in this stub, while the Baidu SDK
            // also has other result codes, such as 66 for an offline fix and 167 for a server
            // failure.
            default:
                return "no location";
        }
    }

    public String getTime() {
        return time;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    // Address fields stay empty: Baidu's address service is not available here.
    public String getAddrStr() {
        return "";
    }

    public String getLocationDescribe() {
        return "";
    }

    public String getCountryCode() {
        return "";
    }

    public String getCountry() {
        return "";
    }

    public String getCityCode() {
        return "";
    }

    public String getCity() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    public String getStreet() {
        return "";
    }

    // 0: indoor/outdoor state unknown.
    public int getUserIndoorState() {
        return 0;
    }
}
