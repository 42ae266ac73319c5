/*
 * Token sources, each with a byte id from 0 to 2 in declaration order.
 */
package com.dalderia.types;

public enum AuthToken {
    APPLICATION((byte) 0),
    GOOGLE((byte) 1),
    FACEBOOK((byte) 2);
    private byte _id;

    AuthToken(byte id) {
        _id = id;
    }

    public byte getId() {
        return _id;
    }
}
