/*
 * Fixed integer codes for error kinds. The codes skip values (2, 3, then 6 to 10), so a code
 * cannot be derived from ordinal(); getValueStr returns the same code as text.
 */
package com.multiplatform.enums;

public enum ErrorType {
    no_item(2),
    program_error(3),
    error_valid_email(6),
    user_not_exist(7),
    user_deactived(8),
    user_deleted(9),
    user_exist(10);

    private final int value;
    private final String str_value;

    private ErrorType(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private ErrorType(String value) {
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
