/*
 * Gson-mapped reply of getLicenses: concesion strings plus status and message.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class LicenseResponse(
    val concesion: List<String>,
    val status: String,
    val message: String
)
