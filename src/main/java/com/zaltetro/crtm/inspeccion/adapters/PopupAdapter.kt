/*
 * Builds the info-window contents for map markers that carry an inspection record in their tag. A
 * single popup view is inflated once and refilled on each call, so every marker shares it.
 * Returning null from getInfoWindow keeps the map's default window frame around these contents.
 */
package com.zaltetro.crtm.inspeccion.adapters

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow

import java.text.SimpleDateFormat
import java.util.Locale

import org.jetbrains.anko.AnkoLogger

class PopupAdapter(inflater: LayoutInflater) : GoogleMap.InfoWindowAdapter, AnkoLogger {
    private var popupView: View = inflater.inflate(R.layout.view_popup_inspection, null)

    override fun getInfoWindow(marker: Marker?): View? {
        return null
    }

    override fun getInfoContents(marker: Marker?): View {
        val textMapDate = popupView.findViewById<TextView>(R.id.mapDate)
        val textMapLine = popupView.findViewById<TextView>(R.id.mapLine)
        val textMapStop = popupView.findViewById<TextView>(R.id.mapStop)
        val textMapRate = popupView.findViewById<TextView>(R.id.mapRate)
        val textMapPenalty = popupView.findViewById<TextView>(R.id.mapPenalty)

        // The marker's tag must hold an InspectionRow; it supplies the date, line, stop, rate and
        // penalty shown below.
        val inspection = marker?.tag as InspectionRow
        val formatterDate = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        textMapDate.text = formatterDate.format(inspection.created)
        textMapLine.text = inspection.line
        textMapStop.text = inspection.stop
        textMapRate.text = inspection.rate
        // A paid inspection shows half its penalty, so a penalty of 90 shows as 45.
        textMapPenalty.text = popupView.resources.getString(R.string.penalty_euros,
            if (inspection.paid) { inspection.penalty / 2 } else { inspection.penalty })

        return popupView
    }
}
