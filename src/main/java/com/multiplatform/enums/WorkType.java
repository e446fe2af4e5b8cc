/*
 * Six constants coded 1 to 6 in declaration order. This offroad constant is separate from
 * SuitableType.offroad, which carries code 4 rather than 5.
 */
package com.multiplatform.enums;

public enum WorkType {
    savari(1),
    kamioni(2),
    sanati(3),
    keshavarzi(4),
    offroad(5),
    sport(6);


    private final int value;
    private final String str_value;

    private WorkType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private WorkType(String value) {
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
