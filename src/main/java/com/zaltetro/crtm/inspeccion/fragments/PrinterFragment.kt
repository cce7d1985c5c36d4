/*
 * Builds the printer-selection screen: a status line from the BTItem passed in the arguments, the
 * names of the saved printers, and a list of the devices bonded to the default Bluetooth adapter.
 * Tapping a device rewrites the three saved printer slots in CrtmApplication so that it comes
 * first, refreshes the saved line, and hands the device to the hosting activity through
 * OnPrinterInteractionListener. The host must implement that interface, because onAttach stores it
 * and onDetach clears it. showInfo can be called from any thread because it posts to the UI
 * thread, and it does nothing once the activity or view is gone.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.parcelables.BTItem
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * Impresoras Bluetooth emparejadas: la elegida pasa a ser la primera guardada (hasta tres) y se conecta.
 */
class PrinterFragment : Fragment(), AnkoLogger {

    /**
     * Printer given through newInstance and read back in onCreate; when null, the status line
     * shows the not-connected text.
     */
    private var btItem: BTItem? = null

    private var listener: OnPrinterInteractionListener? = null

    interface OnPrinterInteractionListener {
        fun btConnected(btItem: BTItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            btItem = it.getParcelable("btItem")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_printer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.printerConnected).text =
            btItem?.let { getString(R.string.printer_connected, it.name) } ?: getString(R.string.printer_not_connected)
        showSaved()
        // With no Bluetooth adapter the list is empty; a device with no name shows its address
        // instead, and every item starts as not attached.
        val devices = (BluetoothAdapter.getDefaultAdapter()?.bondedDevices ?: emptySet())
            .map { BTItem(it.name ?: it.address, it.address, false) }
        requireView().findViewById<ListView>(R.id.printerList).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, devices.map { "${it.name} (${it.address})" })
            setOnItemClickListener { _, _, position, _ ->
                val chosen = devices[position]
                info("Printer chosen ${chosen.name}")
                // The chosen printer goes to slot 1 and the other saved printers keep their order
                // behind it. For example, with slots A, B, C, choosing B gives B, A, C, and
                // choosing a new D gives D, A, B, so C is dropped.
                val saved = (1..3).mapNotNull { CrtmApplication.instance.getBtPrinter(it) }.filter { it.address != chosen.address }
                (listOf(chosen) + saved).take(3).forEachIndexed { index, item ->
                    CrtmApplication.instance.setBtPrinter(item, index + 1)
                }
                showSaved()
                // Called only after the slots are written, so the host sees the new order if it
                // reads them back.
                listener!!.btConnected(chosen)
            }
        }
    }

    private fun showSaved() {
        requireView().findViewById<TextView>(R.id.printerSaved).text = getString(R.string.printer_saved,
            (1..3).mapNotNull { CrtmApplication.instance.getBtPrinter(it)?.name }.joinToString(", "))
    }

    fun showInfo(message: String, ok: Boolean) {
        // The text turns green for ok and red otherwise.
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.printerInfo)?.apply {
                text = message
                setTextColor(if (ok) Color.rgb(0, 128, 0) else Color.RED)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPrinterInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnPrinterInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(btItem: BTItem?) =
            PrinterFragment().apply {
                // A null printer is stored as well, and onCreate then leaves btItem null.
                arguments = Bundle().apply {
                    putParcelable("btItem", btItem)
                }
            }
    }
}
