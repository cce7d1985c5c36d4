package com.zaltetro.crtm.inspeccion.fragments

/**
 * Variables para crear un objeto [ConfirmInspectionFragment].
 */
private const val ARG_PARAM_INSPECTION_TIMESTAMP = "timestamp"

private const val ARG_PARAM_INSPECTION_TYPE = "inspection_type"

private const val ARG_PARAM_PERSONAL_DATA_TYPE = "personalData"

private const val ARG_PARAM_IRREGULARITY_TYPE = "irregularity"

private const val ARG_PARAM_OBSERVATIONS = "observations"

private const val ARG_PARAM_PENALTY = "penalty"

private const val ARG_PARAM_PAID = "paid"
