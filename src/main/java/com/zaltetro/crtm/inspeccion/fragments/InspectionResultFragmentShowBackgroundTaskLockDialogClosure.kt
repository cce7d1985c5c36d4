package com.zaltetro.crtm.inspeccion.fragments

import android.content.DialogInterface

internal object InspectionResultFragmentShowBackgroundTaskLockDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
