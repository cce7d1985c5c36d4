/*
 * JSON request body for getLicenses, serialized by Gson as field empresa.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class LicenseRequest(val empresa: String)
