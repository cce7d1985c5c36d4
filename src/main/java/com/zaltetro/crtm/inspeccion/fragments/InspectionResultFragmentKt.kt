package com.zaltetro.crtm.inspeccion.fragments

private const val ARG_PARAM_INSPECTION = "inspection"
private const val APP_IDENTIFIER = "4"
private const val ACTION_LOCK = "LOCK"
private const val ACTION_UNLOCK = "UNLOCK"
