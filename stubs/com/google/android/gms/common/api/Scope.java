package com.google.android.gms.common.api;

/** Stand-in for an OAuth scope of Play services. */
public class Scope {
    final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
