/*
 * Holds a logout result as three read-only, non-null Strings: inspector, status and message.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class LogoutResponse (val inspector: String,
                           val status: String,
                           val message: String
                         )
