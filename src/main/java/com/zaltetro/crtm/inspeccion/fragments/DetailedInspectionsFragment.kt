/*
 * Shows on a Google map the inspections recorded during one session, each as a marker whose icon
 * depends on its irregularity group. newInstance stores the session in the fragment arguments.
 * onCreate reads it back and loads the session's inspections from the database before any view
 * exists. onCreateView builds the map view and requests the map asynchronously. Later, onMapReady
 * centres the camera, adds the markers and opens the info window of the last inspection, but only
 * if a location permission is granted.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.adapters.PopupAdapter
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import org.jetbrains.anko.AnkoLogger

/**
 * Variables para crear un objeto [DetailedInspectionsFragment].
 */
private const val ARG_SESSION = "session"

/**
 * Ventana para monstrar en un mapa todas las inspecciones realizadas durante una
 * [SessionRow].
 *
 * Cada elemento ([InspectionRow]) sera un pin en el mapa que se podra inspeccionar
 * presionando sobre este (tooltip)
 */
class DetailedInspectionsFragment : SupportMapFragment(), OnMapReadyCallback, AnkoLogger {
    /**
     * Session para la cual se realizan las inspecciones que se seran cargadas al mapa.
     */
    private lateinit var session: SessionRow

    /**
     * Mapa sobre el que se colocan las inspecciones.
     */
    private var mGoogleMap: GoogleMap? = null

    /**
     * Filled once in onCreate and only read in onMapReady, so onCreate must have run before the
     * map callback arrives.
     */
    private var inspections: ArrayList<InspectionRow> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the bundle lacks the session, the !! throws here; if there are no arguments at
            // all, session stays uninitialised and the next line throws.
            session = it.getParcelable(ARG_SESSION)!!
        }
        inspections = requireActivity().getDatabase().getInspections(session)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        try {
            // The map request is made only after the view has been created; onMapReady is
            // delivered later, not within this call.
            return super.onCreateView(inflater, container, savedInstanceState).also {
                getMapAsync(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when the superclass call throws, after its stack trace has been printed.
        return null
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mGoogleMap = googleMap
        mGoogleMap!!.uiSettings.isZoomControlsEnabled = true

        /* Si la app no tiene ningun acceso a la ubicacion del dispositivo no se cargaran
        las inspecciones en el mapa */
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
        ) return

        // Reached when at least one of the coarse or fine location permissions is granted.
        mGoogleMap?.isMyLocationEnabled = true

        /* Si la lista que debe cargar al mapa esta vacia, no se mostrara nada en el mapa. */
        if (inspections.isNotEmpty()) {
            val latLng = LatLng(inspections[0].latitude, inspections[0].longitude)
            // Centres on the first inspection at zoom level 11; with an empty list the camera is
            // left where it was.
            mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f))
        }

        inspections.forEach {
            val markerOptions = MarkerOptions()
                    .position(LatLng(it.latitude, it.longitude))
            // Groups the irregularity types by letter, so B3 gets the B icon, and any value
            // outside the listed A, B, C and D types gets the okay-hand icon.
            when (it.irregularity) {
                IrregularityType.A1, IrregularityType.A2, IrregularityType.A3 ->
                    markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_alpha_a_box))
                IrregularityType.B1, IrregularityType.B2, IrregularityType.B3, IrregularityType.B4 ->
                    markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_alpha_b_box))
                IrregularityType.C1, IrregularityType.C2, IrregularityType.C3, IrregularityType.C4,
                IrregularityType.C5, IrregularityType.C6, IrregularityType.C7 ->
                    markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_alpha_c_box))
                IrregularityType.D ->
                    markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_alpha_d_box))
                else -> markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_hand_okay))
            }

            // A new adapter is created and set for every inspection, and each call replaces the
            // previous one, so the one set last is in effect.
            val adapter = PopupAdapter(layoutInflater)
            mGoogleMap?.setInfoWindowAdapter(adapter)


            val marker = mGoogleMap!!.addMarker(markerOptions)
            // The tag links each marker to its InspectionRow. The last-item check below uses
            // equals, so an earlier row equal to the last one also opens its window, but the map
            // shows only one info window at a time.
            marker.tag = it
            /* Se muestra el tooltip de la ultima inspeccion de la lista. */
            if (it == inspections.last()) marker.showInfoWindow()

        }
    }

    /**
     * Marker icons must be a BitmapDescriptor, so the drawable is drawn at its intrinsic size onto
     * an ARGB_8888 bitmap. The !! throws if the resource cannot be loaded.
     */
    private fun bitmapDescriptorFromVector(vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(requireActivity(), vectorResId)!!
        // Sets the drawable's bounds to its intrinsic size; without them it has zero-size bounds
        // and would draw nothing onto the canvas.
        vectorDrawable.setBounds(
            0, 0, vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    companion object {

        /**
         * Passing the session through the arguments bundle lets the framework restore it when the
         * fragment is recreated.
         */
        @JvmStatic
        fun newInstance(session: SessionRow) = DetailedInspectionsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_SESSION, session)
            }
        }
    }
}
