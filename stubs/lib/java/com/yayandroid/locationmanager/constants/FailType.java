// Stand-in for the yayandroid LocationManager library (not served by the registries here): why no location came.
package com.yayandroid.locationmanager.constants;

public final class FailType {
    public static final int TIMEOUT = 1;
    public static final int PERMISSION_DENIED = 2;
    public static final int NETWORK_NOT_AVAILABLE = 3;
}
