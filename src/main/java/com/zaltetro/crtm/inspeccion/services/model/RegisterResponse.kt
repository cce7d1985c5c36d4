/*
 * Holds a register reply: dInsTerminal, inspector, status and message, all non-null strings.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class RegisterResponse(
        val dInsTerminal : String,
        val inspector : String,
        val status : String,
        val message : String
)
