// Stand-in for the yayandroid LocationManager library (not served by the registries here): which permissions a location request needs.
package com.yayandroid.locationmanager.configuration;

import android.Manifest;

/**
 * Keeps the requested permissions; rationaleMessage ignores its text, unlike the library, which
 * shows it.
 */
public class PermissionConfiguration {
    private final String[] requiredPermissions;

    private PermissionConfiguration(Builder builder) {
        requiredPermissions = builder.requiredPermissions;
    }

    public String[] requiredPermissions() {
        return requiredPermissions;
    }

    public static class Builder {
        private String[] requiredPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        public Builder rationaleMessage(String message) {
            return this;
        }

        public Builder requiredPermissions(String[] permissions) {
            requiredPermissions = permissions;
            return this;
        }

        public PermissionConfiguration build() {
            return new PermissionConfiguration(this);
        }
    }
}
