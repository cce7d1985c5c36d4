package com.zaltetro.crtm.inspeccion.fragments

import android.content.DialogInterface

internal object InspectionResultFragmentShowBackgroundTaskDialogClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
