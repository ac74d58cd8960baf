package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

/** Stand-in for Play services' fitness APIs. */
public class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
}
