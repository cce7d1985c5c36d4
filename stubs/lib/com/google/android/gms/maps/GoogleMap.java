// Stand-in for Google Maps' GoogleMap (the map renderer can't run here): it keeps the camera, the markers
// and the info window that the map would draw, so they can be read back; the info window view is shown
// inside the map's view. Adapter parameters are left without nullability annotations so that Kotlin's
// getInfoContents(marker: Marker?) overrides them.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final ViewGroup mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    GoogleMap(ViewGroup mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** As the real map: my location needs a location permission, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapView.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    /** The last camera move (null before any). */
    public CameraUpdate getCamera() {
        return camera;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        // Google's GoogleMap offers no such getter.
        return markers;
    }

    /** The info window view on show (null before any). */
    public View getShownInfoWindow() {
        return infoWindow;
    }

    /** Called by Marker.showInfoWindow: the adapter's window, else its contents, replaces the one on show. */
    public void showInfoWindow(Marker marker) {
        // With no adapter, or both methods giving null, this stub shows nothing; Google Maps draws
        // its default window.
        if (infoWindowAdapter == null) return;
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        if (infoWindow != null) mapView.removeView(infoWindow);
        infoWindow = view;
        if (view != null) mapView.addView(view);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
