/*
 * Carries a device's identity for a register request, such as brand, model, serial and two IMEI
 * strings.
 */
package com.zaltetro.crtm.inspeccion.services.model

/**
 * Only bootloader is a var, so it alone can be reassigned after construction.
 */
data class RegisterRequest (
    val board: String,
    var bootloader: String,
    val brand: String,
    val device: String,
    val display: String,
    val fingerprint: String,
    val hardware: String,
    val host: String,
    val id: String,
    val manufacturer: String,
    val model: String,
    val product: String,
    val serial: String,
    val type: String,
    val user: String,
    val imei1: String,
    val imei2: String,
    val supported_abis: String
)
