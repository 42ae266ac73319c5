/*
 * Two activation states, each carrying a byte id of 0 or 1.
 */
package com.dalderia.types;

public enum ActivatedStatus {
    NOT_ACTIVATED((byte) 0),
    ACTIVATED((byte) 1);

    private byte _id;

    ActivatedStatus(byte id) {
        _id = id;
    }

    public byte getId() {
        return _id;
    }
}
