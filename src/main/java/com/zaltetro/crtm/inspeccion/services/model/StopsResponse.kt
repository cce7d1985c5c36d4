/*
 * Reply that carries a mutable list of Stop entries together with status and message strings.
 */
package com.zaltetro.crtm.inspeccion.services.model

import com.zaltetro.crtm.inspeccion.parcelables.Stop

data class StopsResponse(val paradas: ArrayList<Stop>, val status: String, val message: String)
