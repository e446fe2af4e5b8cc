// Stand-in for the yayandroid LocationManager library (not served by the registries here): settings of Android's own location providers.
package com.yayandroid.locationmanager.configuration;

import com.yayandroid.locationmanager.constants.ProviderType;

public class DefaultProviderConfiguration {
    private final long acceptableTimePeriod;
    private final long gpsWaitPeriod;
    private final long networkWaitPeriod;

    private DefaultProviderConfiguration(Builder builder) {
        acceptableTimePeriod = builder.acceptableTimePeriod;
        gpsWaitPeriod = builder.gpsWaitPeriod;
        networkWaitPeriod = builder.networkWaitPeriod;
    }

    public long acceptableTimePeriod() {
        return acceptableTimePeriod;
    }

    public long gpsWaitPeriod() {
        return gpsWaitPeriod;
    }

    public long networkWaitPeriod() {
        return networkWaitPeriod;
    }

    public static class Builder {
        private long acceptableTimePeriod = 5 * 60 * 1000;
        private long gpsWaitPeriod = 20 * 1000;
        private long networkWaitPeriod = 20 * 1000;

        /**
         * requiredTimeInterval, requiredDistanceInterval, acceptableAccuracy and gpsMessage are
         * ignored in this stub. In the library they shape the update requests, filter fixes by
         * accuracy and word the dialog asking to switch GPS on.
         */
        public Builder requiredTimeInterval(long milliseconds) {
            return this;
        }

        public Builder requiredDistanceInterval(long meters) {
            return this;
        }

        public Builder acceptableAccuracy(float meters) {
            return this;
        }

        public Builder acceptableTimePeriod(long milliseconds) {
            acceptableTimePeriod = milliseconds;
            return this;
        }

        public Builder gpsMessage(String message) {
            return this;
        }

        public Builder setWaitPeriod(int providerType, long milliseconds) {
            if (providerType == ProviderType.GPS) gpsWaitPeriod = milliseconds;
            else if (providerType == ProviderType.NETWORK) networkWaitPeriod = milliseconds;
            return this;
        }

        public DefaultProviderConfiguration build() {
            return new DefaultProviderConfiguration(this);
        }
    }
}
