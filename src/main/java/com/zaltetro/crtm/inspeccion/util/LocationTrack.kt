/*
 * Keeps the device's latest location in companion fields that other code can read while this
 * Android service runs. onCreate looks up the LocationManager, registers this listener with one
 * enabled provider and seeds location with that provider's last known fix. onLocationChanged then
 * overwrites it, and onDestroy unregisters. locationManager must be assigned in onCreate before
 * getLocation or stopListener runs.
 */
package com.zaltetro.crtm.inspeccion.util

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 250f
/**
 * 1000 * 60 * 5 = 300000 ms, so updates come at most every five minutes and at least 250 metres
 * apart.
 */
const val MIN_TIME_BW_UPDATES = 1000L * 60 * 5

class LocationTrack : Service(), LocationListener, AnkoLogger {

    companion object {
        /**
         * Only ever set to true, once either provider is found enabled.
         */
        var canGetLocation = false
        /**
         * Stays null when no provider is enabled or no fix is known yet.
         */
        var location : Location? = null
    }

    private var isGPSEnabled : Boolean = false
    private var isNetworkEnabled = false
    private lateinit var locationManager: LocationManager

    override fun onCreate() {
        super.onCreate()
        info { "Created the service" }
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        location = getLocation()
        info { "The first location is $location" }
    }


    /**
     * Returning null means clients cannot bind, so the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        stopListener()
    }

    /**
     * This function is for getting the location of the device
     * If the GPS and NETWORK are disabled then return null
     * otherwise it'll be return the location.
     */
    private fun getLocation(): Location? {
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (isGPSEnabled || isNetworkEnabled) {
            canGetLocation = true
            // Network wins when both providers are on, so only one of them is registered.
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                info { "Network" }
                return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                info { "GPS Enabled" }
                return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
        }
        return null
    }

    private fun stopListener() {
        locationManager.removeUpdates(this)
    }


    override fun onLocationChanged(location: Location?) {
        info { "We have updated the location" }
        // Qualified because the parameter shadows the companion field.
        LocationTrack.location = location
    }

    override fun onProviderDisabled(provider: String?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

}
