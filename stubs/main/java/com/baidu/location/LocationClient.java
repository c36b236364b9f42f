// Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient): a location
// service, which is not rebuilt. It lets the app run: it has no positioning, so its listeners never
// get a fix and start/stop have nothing to switch.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

    public LocationClient(Context context) {
    }

    public void registerListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
    }

    public void stop() {
    }
}
