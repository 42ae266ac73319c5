/*
 * Enumerates three network controller kinds, each storing a name string identical to its
 * constant's identifier.
 */
package com.dalderia.network.http;

public enum NetworkControllerType {
    NATIVE("NATIVE"),
    APACHE("APACHE"),
    APACHE_ASYNC("APACHE_ASYNC");

    private String _name;

    public String getName() {
        return _name;
    }

    private NetworkControllerType(String n) {
        _name = n;
    }
}
