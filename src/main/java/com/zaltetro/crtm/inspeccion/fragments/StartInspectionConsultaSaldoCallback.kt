/*
 * Handles the result of the card balance read started by InspectionTtpFragment.startInspection. A
 * failed or missing operation, or a successful operation with no card, ends the run with a failure
 * dialog on the fragment. A read card is stored in the fragment's ttpBitSdk. An inspection request
 * is then built from the passenger count, the stop's tarifa and the operator's maxTripTime
 * setting, and passed to the SDK with StartInspectionInspeccionCallback.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Intent
import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.bitsdk.dao.Tarjeta
import com.zaltetro.bitsdk.pojo.InspeccionRequest
import com.zaltetro.bitsdk.task.async.callback.ConsultaSaldoCallback
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.getDatabase

/**
 * Balance query callback that starts the inspection once the card has been read.
 *
 * @property fragment Fragment that started the inspection
 * @property intent Intent passed to the SDK inspection
 */
class StartInspectionConsultaSaldoCallback(
    val fragment: InspectionTtpFragment,
    private val intent: Intent
) : ConsultaSaldoCallback {

    override fun finalizeConsultaSaldo(tarjeta: Tarjeta?, operation: BITInfoOperation?) {
        // A null operation is treated as a server error, and its code and message appear as "null
        // - null".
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
            if (tarjeta != null) {
                // Card is ok
                fragment.ttpBitSdk = tarjeta

                // Generate inspection request object
                val request = InspeccionRequest().apply {
                    numeroViajeros = fragment.mNumberPassengers.toString()
                    zonaTarifa = CrtmApplication.instance.stop!!.tarifa
                    // Requires a logged-in user whose operator is in the database and has a
                    // maxTripTime configuration entry, since every lookup is dereferenced with !!.
                    val operator = fragment.requireActivity()
                        .getDatabase()
                        .getOperator(CrtmApplication.instance.userRow!!.operator)
                    timeMaxTrip = fragment.requireActivity()
                        .getDatabase()
                        .getConfiguration(operator!!, "maxTripTime")!!.value
                }

                // Passing this callback lets the next step reach the fragment through its fragment
                // property.
                ZaltetroBITSDK.getInstance().initInspeccion(
                    CrtmApplication.instance.jwt!!,
                    request,
                    intent,
                    StartInspectionInspeccionCallback(this)
                )

            } else {
                // Card is not ok
                val message = fragment.resources.getString(
                    R.string.inspection_error_card,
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
