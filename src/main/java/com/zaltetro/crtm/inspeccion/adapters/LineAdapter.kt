/*
 * Shows a list of Line values in spinner-style lists: the closed view and the drop-down rows both
 * go through one builder that inflates or reuses a ConstraintLayout row and fills its item text
 * from the line's id and name. Items come from the constructor list, which is also what getItem
 * reads.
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
import com.zaltetro.crtm.inspeccion.parcelables.Line

class LineAdapter(context: Context, private var resource: Int, private var lines: List<Line>) :
    ArrayAdapter<Line>(context, resource, lines) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position, convertView, parent)
    }

    private fun createViewFromResource(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // A recycled row is reused when one is given; either way the cast requires the resource's
        // root to be a ConstraintLayout.
        val view: View = if (convertView == null) {
            LayoutInflater.from(context).inflate(resource, parent, false) as ConstraintLayout
        } else {
            convertView as ConstraintLayout
        }
        val item = view.findViewById<TextView>(R.id.item)
        item.text = context.getString(R.string.pair, lines[position].idLinea, lines[position].nameLinea)
        return view
    }

    override fun getItem(position: Int): Line {
        return lines[position]
    }
}
