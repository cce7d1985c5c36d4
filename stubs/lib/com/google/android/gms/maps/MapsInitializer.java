// Stand-in for Google Maps' MapsInitializer (Play services can't run here): the stand-in map needs no
// renderer or service to be loaded, so there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
