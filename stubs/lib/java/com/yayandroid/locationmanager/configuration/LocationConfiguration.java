// Stand-in for the yayandroid LocationManager library (not served by the registries here): the settings of one location request.
package com.yayandroid.locationmanager.configuration;

public class LocationConfiguration {
    private final PermissionConfiguration permissionConfiguration;
    private final DefaultProviderConfiguration defaultProviderConfiguration;

    private LocationConfiguration(Builder builder) {
        permissionConfiguration = builder.permissionConfiguration;
        defaultProviderConfiguration = builder.defaultProviderConfiguration;
    }

    public PermissionConfiguration permissionConfiguration() {
        return permissionConfiguration;
    }

    public DefaultProviderConfiguration defaultProviderConfiguration() {
        return defaultProviderConfiguration;
    }

    public static class Builder {
        private PermissionConfiguration permissionConfiguration = new PermissionConfiguration.Builder().build();
        private DefaultProviderConfiguration defaultProviderConfiguration = new DefaultProviderConfiguration.Builder().build();

        /**
         * keepTracking is ignored in this stub, unlike the library, where true keeps location
         * updates coming after the first fix.
         */
        public Builder keepTracking(boolean keepTracking) {
            return this;
        }

        public Builder askForPermission(PermissionConfiguration permissionConfiguration) {
            this.permissionConfiguration = permissionConfiguration;
            return this;
        }

        public Builder useGooglePlayServices(GooglePlayServicesConfiguration googlePlayServicesConfiguration) {
            return this;
        }

        public Builder useDefaultProviders(DefaultProviderConfiguration defaultProviderConfiguration) {
            this.defaultProviderConfiguration = defaultProviderConfiguration;
            return this;
        }

        public LocationConfiguration build() {
            return new LocationConfiguration(this);
        }
    }
}
