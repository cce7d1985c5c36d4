/*
 * JSON body of makeLogin, the only call sent without Authorization.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class LoginRequest(val username: String, val password: String)
