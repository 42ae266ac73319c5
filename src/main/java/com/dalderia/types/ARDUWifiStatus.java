/*
 * Maps numeric WiFi status codes to constants, each with a display message.
 */
package com.dalderia.types;

public enum ARDUWifiStatus {
    WL_NO_SHIELD((short) 255, ""),
    WL_IDLE_STATUS((short) 0, "σε αναμονή"),
    WL_NO_SSID_AVAIL((short) 1, "δεν βρέθηκε το δίκτυο"),
    WL_SCAN_COMPLETED((short) 2, "Scan completed"),
    WL_CONNECTED((short) 3, "συνδέθηκε"),
    WL_CONNECT_FAILED((short) 4, "αποτυχία σύνδεσης"),
    WL_CONNECTION_LOST((short) 5, "χάθηκε η σύνδεση"),
    WL_DISCONNECTED((short) 6, "αποσυνδέθηκε");

    private short _id;
    private String _message;

    ARDUWifiStatus(short id, String message) {
        _id = id;
        _message = message;
    }

    public short getId() {
        return _id;
    }

    public String getMessage() {
        return _message;
    }

    /**
     * Scans all constants in turn, comparing the short id with the int argument. For example, 255
     * returns WL_NO_SHIELD and 3 returns WL_CONNECTED. A code with no constant, such as 7 or -1,
     * returns null, so callers must check for it.
     */
    public static ARDUWifiStatus findById(int id) {
        for (ARDUWifiStatus status : values())
            if (status.getId() == id)
                return status;

        return null;
    }
}
