/*
 * Three authentication outcomes with byte ids 0 to 2, where FAILED is 0 and SUCCEED is 2.
 */
package com.dalderia.types;

public enum AuthResult {
    FAILED((byte) 0),
    WRONG_CREDENTIALS((byte) 1),
    SUCCEED((byte) 2);
    private byte _id;

    AuthResult(byte id) {
        _id = id;
    }

    public byte getId() {
        return _id;
    }
}
