@file:JvmName("BlackListFragmentKt")

package com.zaltetro.crtm.inspeccion.fragments

internal const val ARG_TYPE_QUERY = "query"
