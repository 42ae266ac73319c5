/*
 * Two notification kinds carrying no data beyond name and ordinal.
 */
package com.dalderia.types;

public enum DeviceNotifications {
    TEMPERATURE,
    MAINTENANCE
}
