@file:JvmName("DniUtilsKt")

package com.zaltetro.crtm.inspeccion.util

const val LENGTH_DNI = 9
