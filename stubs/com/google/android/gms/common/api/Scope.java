// Stand-in for Google Play services' Scope: an OAuth scope name a client asks for (not checked).
package com.google.android.gms.common.api;

public class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
