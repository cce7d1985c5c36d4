package com.zaltetro.crtm.inspeccion.fragments

import android.content.DialogInterface

/**
 * Dismiss dialog listener.
 */
object InspectionTtpFragmentShowBackgroundTaskDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
