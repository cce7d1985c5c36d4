// Stand-in for Google Maps' OnMapReadyCallback (Play services can't run here). Parameter left without
// nullability annotations so that Kotlin's onMapReady(googleMap: GoogleMap?) overrides it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
