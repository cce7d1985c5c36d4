/*
 * Screen that starts a ZXing barcode scan when its button is tapped and copies the scanned value
 * into the infraction id field. scan() launches the scanner through IntentIntegrator, and the
 * outcome returns through onActivityResult.
 */
package com.zaltetro.crtm.inspeccion.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.integration.android.IntentIntegrator
import com.zaltetro.crtm.inspeccion.R

class ReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)

        val scanButton = findViewById<Button>(R.id.scanButton)

        scanButton.setOnClickListener { scan() }

    }

    private fun scan() {
        val integrator = IntentIntegrator(this)
        // Only one-dimensional barcode formats are requested, so the scanner does not decode QR or
        // other 2D codes.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
        integrator.setPrompt("Escanear el código")
        integrator.setCameraId(0)
        integrator.setBeepEnabled(true)
        integrator.setBarcodeImageEnabled(true)
        integrator.initiateScan()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        // This returns null for results that did not come from the scanner, and those are passed
        // to the superclass. A non-null result with null contents means the scan was cancelled.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                val toast = Toast.makeText(this, "Escaneo cancelado", Toast.LENGTH_SHORT)
                toast.show()
            } else {
                val toast = Toast.makeText(this, "Códiog leido " + result.contents, Toast.LENGTH_SHORT)

                toast.show()
                findViewById<EditText>(R.id.infractionId).setText(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }
}
