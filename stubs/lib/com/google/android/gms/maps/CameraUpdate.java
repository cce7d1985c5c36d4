// Stand-in for Google Maps' CameraUpdate (the map renderer can't run here): where the camera is moved to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /**
     * Google's CameraUpdate exposes neither field.
     */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
