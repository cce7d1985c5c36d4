/*
 * Holds a login result: inspector and company details, a status and message, and an Int
 * maxTripTime.
 */
package com.zaltetro.crtm.inspeccion.services.model

/**
 * Every property is non-null and read-only, and equality and copy cover all sixteen.
 */
data class LoginResponse (
    val inspector: String,
    val idEmpresa: String,
    val nombreEmpresa: String,
    val aliasEmpresa: String,
    val direccion: String,
    val telefono: String,
    val cif: String,
    val email: String,
    val web: String,
    val maxTripTime: Int,
    val status: String,
    val message: String,
    val dne: String,
    val libre: String,
    val leyenda: String,
    val ccc: String
)
