/*
 * Two authentication methods, each tagged with a byte id of 0 or 1.
 */
package com.dalderia.types;

public enum AuthMethod {
    CREDENTIALS((byte) 0),
    TOKEN((byte) 1);

    private byte _id;

    AuthMethod(byte id) {
        _id = id;
    }

    public byte getId() {
        return _id;
    }
}
