package com.google.android.gms.common.api;

/** Stand-in for a Play services API that a GoogleApiClient asks for. */
public class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
