/*
 * Registration methods, email plus three social sign-ins, coded 1 to 4. getValue gives the int
 * code, and getValueStr gives the same code as text built once in the constructor.
 */
package com.multiplatform.enums;

public enum RegisterType {
    email(1),
    social_facebook(2),
    social_google(3),
    social_apple(4);

    private final int value;
    private final String str_value;

    private RegisterType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private RegisterType(String value) {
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
