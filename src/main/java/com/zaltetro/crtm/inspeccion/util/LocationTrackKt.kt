@file:JvmName("LocationTrackKt")

package com.zaltetro.crtm.inspeccion.util

const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 250f
const val MIN_TIME_BW_UPDATES = 1000L * 60 * 5
