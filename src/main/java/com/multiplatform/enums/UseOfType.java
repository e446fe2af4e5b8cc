/*
 * Three constants, no, karkade and zirsefri, coded 1 to 3. Each keeps its code both as an int and
 * as precomputed decimal text for getValueStr.
 */
package com.multiplatform.enums;

public enum UseOfType {
    no(1),
    karkade(2),
    zirsefri(3);

    private final int value;
    private final String str_value;

    private UseOfType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private UseOfType(String value) {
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
