// Stand-in for the yayandroid LocationManager library (not served by the registries here): location provider kinds.
package com.yayandroid.locationmanager.constants;

public final class ProviderType {
    public static final int GPS = 2;
    public static final int NETWORK = 3;
}
