@file:JvmName("BlockFragmentKt")

package com.zaltetro.crtm.inspeccion.fragments

internal const val ARG_PARAM_INSPECTION = "inspection"
