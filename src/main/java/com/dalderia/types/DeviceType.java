/*
 * Four device kinds carrying no data beyond name and ordinal.
 */
package com.dalderia.types;

public enum DeviceType {
    DEVICE,
    JEWELONE,
    TRANSITIONER,
    FRIGONIT
}
