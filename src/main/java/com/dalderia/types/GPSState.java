/*
 * GPS signal states whose ids 0, 1 and 2 follow declaration order.
 */
package com.dalderia.types;

public enum GPSState {
    NO(0),
    WEAK(1),
    FULL(2);

    private int value;

    GPSState(int value) {
        this.value = value;
    }

    public int getId() {
        return value;
    }
}
