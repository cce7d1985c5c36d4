package com.zaltetro.crtm.inspeccion.fragments

import android.content.DialogInterface

/**
 * Cierra el dialogo al pulsar el boton.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    /**
     * Shared by any dialog button that only has to close its dialog. Which button was pressed is
     * ignored.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
