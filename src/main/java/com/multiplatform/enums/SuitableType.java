package com.multiplatform.enums;

/**
 * Summer, winter, all-season, off-road and semi-slick tyres. Each maps to a code from 1 to 5, and
 * getValueStr returns that code as text.
 */
public enum SuitableType {
    tabestan(1),
    zemestan(2),
    charfasl(3),
    offroad(4),
    nimeeslik(5);

    private final int value;
    private final String str_value;

    private SuitableType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private SuitableType(String value) {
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
