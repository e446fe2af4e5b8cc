/*
 * Eight publishing and payment states, coded 1 to 8 in declaration order. Each constant stores its
 * code as an int for getValue and as decimal text for getValueStr.
 */
package com.multiplatform.enums;

public enum PublishState {
    publish(1),
    draft(2),
    schedule_publish(3),
    system_product(4),
    pending_payment(5),
    success_payment(6),
    cancel_payment(7),
    local_payment(8);

    private final int value;
    private final String str_value;

    private PublishState(int value) {
        this.value = value;
        this.str_value = "" + value;
    }

    private PublishState(String value) {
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
