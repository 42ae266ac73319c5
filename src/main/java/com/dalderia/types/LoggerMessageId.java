/*
 * Fixed log texts, one per event, returned by getText. The bracketed question marks are part of
 * each literal and are not filled in here.
 */
package com.dalderia.types;

public enum LoggerMessageId {
    AUTHENTICATION_SUCCESSFUL("Authentication to server successful ....."),
    ON_CONNECT_TO_SERVER("[?][?] Connected to remote server ....."),
    ON_DISCONNECT_FROM_SERVER("[?][?] Disconnected from remote server ....."),
    CANNOT_CONNECT_TO_REMOTE("[?][?] Can't connect to remote server"),
    AUTHENTICATION_FAILED("Authentication failed to server ....."),
    CANNOT_OPEN_PORT("[?] Cannot open remote port");

    private String text;

    LoggerMessageId(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
