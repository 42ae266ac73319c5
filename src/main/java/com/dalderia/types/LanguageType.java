/*
 * Languages, each with a numeric id of 0 or 1 and an ISO 639-1 code, "en" or "el", which getValue
 * returns.
 */
package com.dalderia.types;

public enum LanguageType {
    ENGLISH(0, "en"),
    GREEK(0b00000001, "el");

    private int _id;
    private String _value;

    LanguageType(int id, String value) {
        _id = id;
        _value = value;
    }

    public int getId() {
        return _id;
    }

    public String getValue() {
        return _value;
    }
}
