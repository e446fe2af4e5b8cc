/*
 * Two store levels, retailer coded 1 and wholesaler coded 2. StoryFragment compares a story user's
 * level string with getValueStr to pick which store screen to open.
 */
package com.multiplatform.enums;

public enum UserLevel {
    retailer(1),
    wholesaler(2);

    private final int value;
    private final String str_value;

    private UserLevel(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private UserLevel(String value) {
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
