/*
 * Mixes small values 0 to 2 with single-bit flags at bits 25, 26 and 27 (33554432, 67108864 and
 * 134217728). A flag can therefore be OR-ed with a small value without the bits overlapping.
 */
package com.dalderia.types;

public enum DeviceOptions {
    FREEZER(0),
    REFRIG(1),
    BOTH(2),
    NOTIFICATIONS(0b00000010000000000000000000000000),
    NOTIFICATIONS_TEMPERATURE(0b00000100000000000000000000000000),
    NOTIFICATIONS_MAINTENANCE(0b00001000000000000000000000000000);
    private int _id;

    DeviceOptions(int id) {
        _id = id;
    }

    public int getId() {
        return _id;
    }
}
