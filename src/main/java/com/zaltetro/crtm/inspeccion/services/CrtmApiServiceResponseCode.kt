/*
 * Gives the status strings "00" and "01" named enum constants.
 */
package com.zaltetro.crtm.inspeccion.services

enum class CrtmApiServiceResponseCode(val status: String) {
    OK("00"),
    OK_WITH_WARNINGS("01")
}
