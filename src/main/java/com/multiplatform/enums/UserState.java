/*
 * Account states coded 1 to 4. Each code is fixed per constant, so reordering the constants does
 * not change what getValue or getValueStr return.
 */
package com.multiplatform.enums;

public enum UserState {
    Active(1),
    Deactive(2),
    DeactiveNow(3),
    Deleted(4);

    private final int value;
    private final String str_value;

    private UserState(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private UserState(String value) {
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
