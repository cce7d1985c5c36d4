package com.zaltetro.crtm.inspeccion.fragments

import android.content.DialogInterface

/**
 * Cierra el dialogo al pulsar el boton.
 */
internal object ConfirmInspectionFragmentShowConfirmDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
