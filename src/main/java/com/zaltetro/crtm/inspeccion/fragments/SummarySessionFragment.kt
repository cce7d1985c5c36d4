package com.zaltetro.crtm.inspeccion.fragments

private val ARG_PARAM_SESSION = "session"
