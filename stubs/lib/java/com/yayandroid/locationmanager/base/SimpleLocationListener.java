// Stand-in for the yayandroid LocationManager library (not served by the registries here): a listener that needs only the location.
package com.yayandroid.locationmanager.base;

import com.yayandroid.locationmanager.listener.LocationListener;

public abstract class SimpleLocationListener implements LocationListener {
    @Override
    public void onLocationFailed(int type) {
    }
}
