/*
 * Shows Stop values in spinner-style lists; both the closed view and the drop-down rows come from
 * one helper, and getItem reads the same list the adapter was built with.
 */
package com.zaltetro.crtm.inspeccion.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.parcelables.Stop

class StopAdapter(context: Context, private var resource: Int, private var stops: List<Stop>) :
    ArrayAdapter<Stop>(context, resource, stops) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getItem(position: Int): Stop {
        return stops[position]
    }

    private fun createViewFromResource(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // A recycled row is reused rather than inflated again; either way the root must be a
        // ConstraintLayout or the cast fails.
        val view: View = if (convertView == null) {
            LayoutInflater.from(context).inflate(resource, parent, false) as ConstraintLayout
        } else {
            convertView as ConstraintLayout
        }
        val item = view.findViewById<TextView>(R.id.item)
        // The row text is the pair string filled with the stop's bit id and its name.
        item.text = context.getString(R.string.pair, stops[position].idParadaBit, stops[position].nameParada)
        return view
    }
}
