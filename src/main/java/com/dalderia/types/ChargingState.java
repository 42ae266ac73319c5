/*
 * Three charging states carrying no data beyond name and ordinal.
 */
package com.dalderia.types;

public enum ChargingState {
    NONE,
    CHARGING,
    CHARGED
}
