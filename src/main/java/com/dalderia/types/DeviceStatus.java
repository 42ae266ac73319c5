/*
 * Connection states, each with a numeric code of 0 or 1 and display text.
 */
package com.dalderia.types;

public enum DeviceStatus {
    CONNECTED(0, "Connected"),
    DISCONNECTED(1, "Disconnected");

    private int _value;
    private String _text;

    DeviceStatus(int value, String text) {
        _value = value;
        _text = text;
    }

    public int getStatus() {
        return _value;
    }

    public String getStatusText() {
        return _text;
    }

    /**
     * Identity check against CONNECTED; the only other state, DISCONNECTED, gives false.
     */
    public boolean isConnected() {
        return this == CONNECTED;
    }
}
