/*
 * Three alarm kinds carrying no data beyond name and ordinal.
 */
package com.dalderia.types;

public enum AlarmType {
    TEMPERATURE,
    OFFLINE,
    MAINTENANCE
}
