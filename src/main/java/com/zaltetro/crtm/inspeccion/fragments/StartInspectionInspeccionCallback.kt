/*
 * Handles the SDK inspection result, the last step of the chain started by
 * InspectionTtpFragment.startInspection. It reaches the fragment through the balance callback that
 * created it. A failed or missing operation, an empty or null result map, or a status other than
 * OK or OK_WITH_WARNINGS shows a failure dialog. On success it shows the success dialog, builds
 * the inspection row with createInspection and hands that row to the fragment's host.
 */
package com.zaltetro.crtm.inspeccion.fragments

import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.task.async.callback.InspeccionCallback
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.services.CrtmApiServiceResponseCode

class StartInspectionInspeccionCallback(
    private val saldoCallback: StartInspectionConsultaSaldoCallback
) : InspeccionCallback {

    override fun finalizeInspeccion(
        map: HashMap<String, String>?,
        operation: BITInfoOperation?
    ) {
        val fragment = saldoCallback.fragment
        if (operation == null || !operation.isSuccess) {
            // Error from server
            val message = fragment.resources.getString(
                R.string.inspection_error_server,
                "${operation?.code} - ${operation?.message}"
            )
            fragment.showBackgroundTaskDialog(
                message,
                finished = true,
                result = false
            )
        } else {
            // A successful operation with an empty map is still reported as a server error, using
            // the operation's code and message.
            if (map != null && map.isNotEmpty()) {
                val status = map[ARG_STATUS_PARAM]
                val irregularity = map[ARG_INFRACTION_PARAM]
                val numOffenders = map[ARG_NUM_OFFENDERS_PARAM] ?: "0"
                val penalty = map[ARG_PENALTY_PARAM] ?: "0.0"
                val counter = map[ARG_COUNTER_PARAM]
                val descInfraccion = map[ARG_DESCRIPTION_INFRACTION_PARAM]
                // A status other than OK or OK_WITH_WARNINGS, including a missing one, is shown as
                // a server error containing the raw status value.
                if (status == CrtmApiServiceResponseCode.OK.status ||
                    status == CrtmApiServiceResponseCode.OK_WITH_WARNINGS.status
                ) {
                    // Inspection successful
                    fragment.showBackgroundTaskDialog(
                        fragment.resources.getString(R.string.inspection_successful),
                        finished = true,
                        result = true
                    )
                    // For example, sancion "60.0" with numInfractores "2" gives a row whose
                    // penalty is 30.0 per offender. The card rows are written to the database
                    // inside this call.
                    fragment.inspectionRow = fragment.createInspection(
                        irregularity,
                        descInfraccion,
                        numOffenders.toInt(),
                        penalty.toDouble(),
                        counter
                    )
                    // The listener must still be set, because the !! throws if the fragment was
                    // detached while the SDK was working.
                    fragment.listener!!.resultInspection(fragment.inspectionRow!!)
                } else {
                    // Inspection failed
                    val message = fragment.resources.getString(
                        R.string.inspection_error_server,
                        status
                    )
                    fragment.showBackgroundTaskDialog(
                        message,
                        finished = true,
                        result = false
                    )
                }

            } else {
                // Empty response
                val message = fragment.resources.getString(
                    R.string.inspection_error_server,
                    "${operation.code} - ${operation.message}"
                )
                fragment.showBackgroundTaskDialog(
                    message,
                    finished = true,
                    result = false
                )
            }
        }
    }
}
