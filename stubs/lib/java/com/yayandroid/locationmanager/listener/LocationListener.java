// Stand-in for the yayandroid LocationManager library (not served by the registries here): what a location request reports.
package com.yayandroid.locationmanager.listener;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);

    void onLocationFailed(int type);
}
