/*
 * Stand-in for Google Mobile Vision (com.google.android.gms.vision), which no registry serves:
 * one decoded barcode.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;

    /** The decoded text. */
    public String rawValue;
    /** The text to show; the same as rawValue here. */
    public String displayValue;
}
