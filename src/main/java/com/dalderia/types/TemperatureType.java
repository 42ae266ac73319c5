/*
 * Lists the two temperature scales, with no attached values.
 */
package com.dalderia.types;

public enum TemperatureType{
    CELSIUS,
    FAHRENHEIT
}
