// Stand-in for Google Maps' BitmapDescriptor (the map renderer can't run here): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /**
     * Google's BitmapDescriptor exposes no bitmap.
     */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
