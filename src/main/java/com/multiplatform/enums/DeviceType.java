/*
 * Maps three device kinds to the fixed integer codes 1 to 3, and each constant also keeps that
 * code as decimal text for getValueStr.
 */
package com.multiplatform.enums;

public enum DeviceType {
    Android(1),
    Ios(2),
    Other(3);

    private final int value;
    private final String str_value;

    private DeviceType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private DeviceType(String value) {
        this.value = Integer.valueOf(value);
        this.str_value = "" + value;
    }

    public int getValue() {
        return value;
    }

    public String getValueStr() {
        return str_value;
    }
}
