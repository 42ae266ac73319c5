/*
 * Four log levels declared from FINE to SEVERE, so the ordinal increases in that order.
 */
package com.dalderia.types;

public enum LogLevel {
    FINE,
    INFO,
    WARNING,
    SEVERE
}
