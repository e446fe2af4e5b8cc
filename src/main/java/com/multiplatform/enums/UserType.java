/*
 * Two user kinds, partner coded 1 and user coded 2. getValueStr returns that code as text,
 * computed once when the constant is built.
 */
package com.multiplatform.enums;

public enum UserType {
    partner(1),
    user(2);

    private final int value;
    private final String str_value;

    private UserType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private UserType(String value) {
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
