// Stand-in for the yayandroid LocationManager library (not served by the registries here): one location fix from Android's own LocationManager.
package com.yayandroid.locationmanager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.constants.FailType;
import com.yayandroid.locationmanager.listener.LocationListener;

import java.util.ArrayList;
import java.util.List;

public class LocationManager {
    private static final int PERMISSION_REQUEST_CODE = 23;

    private final Context context;
    private final Activity activity;
    private final LocationConfiguration configuration;
    private final LocationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.location.LocationManager system;

    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix stops all updates, whatever the configuration asks, so at most one
            // location is reported per get() call.
            stop();
            if (listener != null) listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
            fail(FailType.TIMEOUT);
        }
    };

    private LocationManager(Builder builder) {
        context = builder.context;
        activity = builder.activity;
        configuration = builder.configuration != null ? builder.configuration : new LocationConfiguration.Builder().build();
        listener = builder.listener;
    }

    public void get() {
        String[] permissions = configuration.permissionConfiguration().requiredPermissions();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Unlike the library, which waits for the permission answer forwarded through its
                // onRequestPermissionsResult and then carries on, this stub fails at once; a grant
                // only helps a later get() call.
                if (activity != null) ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
                fail(FailType.PERMISSION_DENIED);
                return;
            }
        }
        DefaultProviderConfiguration providerConfig = configuration.defaultProviderConfiguration();
        system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = new ArrayList<>();
            for (String provider : system.getProviders(true)) {
                if (provider.equals(android.location.LocationManager.GPS_PROVIDER) || provider.equals(android.location.LocationManager.NETWORK_PROVIDER)) {
                    providers.add(provider);
                }
            }
            Location last = null;
            for (String provider : providers) {
                Location location = system.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
            }
            if (last != null && System.currentTimeMillis() - last.getTime() <= providerConfig.acceptableTimePeriod()) {
                if (listener != null) listener.onLocationChanged(last);
                return;
            }
            if (providers.isEmpty()) {
                fail(FailType.NETWORK_NOT_AVAILABLE);
                return;
            }
            long wait = 0;
            for (String provider : providers) {
                system.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
                wait = Math.max(wait, provider.equals(android.location.LocationManager.GPS_PROVIDER)
                        ? providerConfig.gpsWaitPeriod() : providerConfig.networkWaitPeriod());
            }
            handler.postDelayed(timeout, wait);
        } catch (SecurityException e) {
            stop();
            fail(FailType.PERMISSION_DENIED);
        }
    }

    private void stop() {
        handler.removeCallbacks(timeout);
        if (system != null) system.removeUpdates(updates);
    }

    private void fail(int type) {
        if (listener != null) listener.onLocationFailed(type);
    }

    public static class Builder {
        private final Context context;
        private Activity activity;
        private LocationConfiguration configuration;
        private LocationListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder configuration(LocationConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public Builder notify(LocationListener listener) {
            this.listener = listener;
            return this;
        }

        public LocationManager build() {
            return new LocationManager(this);
        }
    }
}
