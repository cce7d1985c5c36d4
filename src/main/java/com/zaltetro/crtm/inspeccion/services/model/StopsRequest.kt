/*
 * Request for stops by concesion and idLinea, where idActor may be omitted and then stays null.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class StopsRequest(val concesion: String, val idLinea: String, val idActor: String? = null)
