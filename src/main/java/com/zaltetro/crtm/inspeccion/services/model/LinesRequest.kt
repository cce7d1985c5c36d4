/*
 * JSON body for getLines, sent by Gson as one concesion field.
 */
package com.zaltetro.crtm.inspeccion.services.model

data class LinesRequest(val concesion: String)
