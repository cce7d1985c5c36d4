package com.zaltetro.crtm.inspeccion.fragments

private const val APP_IDENTIFIER = "4"
private const val ACTION_LOCK = "LOCK"
private const val ACTION_UNLOCK = "UNLOCK"
