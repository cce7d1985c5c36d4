package com.zaltetro.crtm.inspeccion.fragments

private const val ARG_STATUS_PARAM = "STATUS"
private const val ARG_INFRACTION_PARAM = "infraccion"
private const val ARG_NUM_OFFENDERS_PARAM = "numInfractores"
private const val ARG_PENALTY_PARAM = "sancion"
private const val ARG_COUNTER_PARAM = "operationCounter"
private const val ARG_DESCRIPTION_INFRACTION_PARAM = "descInfraccion"
