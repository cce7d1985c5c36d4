/*
 * Gson-mapped reply of getLines: a list of Line objects plus status and message.
 */
package com.zaltetro.crtm.inspeccion.services.model

import com.zaltetro.crtm.inspeccion.parcelables.Line

import java.util.ArrayList

data class LinesResponse(
    val lineas: ArrayList<Line>,
    val status: String,
    val message: String
)
