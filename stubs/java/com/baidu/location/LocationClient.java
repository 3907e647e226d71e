// Stand-in for the Baidu location SDK (not served by any registry): reads the last fix from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Reports one result synchronously, inside start; Baidu's client locates in the background and
     * repeats at the option's scan span.
     */
    public void start() {
        started = true;
        BDLocation result = lastFix();
        // Copy: a listener may call stop() or register listeners from within the callback.
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(result);
        }
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    private BDLocation lastFix() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location fix = lastKnown(lm, LocationManager.GPS_PROVIDER);
        int type = BDLocation.TypeGpsLocation;
        if (fix == null) {
            fix = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
            type = BDLocation.TypeNetWorkLocation;
        }
        if (fix == null) {
            // No fix gives listeners null here; Baidu's SDK passes a BDLocation whose location
            // type is an error code.
            return null;
        }
        // No coordinate conversion: the Android fix's WGS84 values are passed on as they are (the app treats them as bd09ll).
        return new BDLocation(type, fix.getLatitude(), fix.getLongitude(), fix.getTime(),
                fix.getAccuracy(), fix.getBearing());
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
