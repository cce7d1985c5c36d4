/*
 * Shows one card per work session in a RecyclerView, with its date range and the counts of
 * inspections, passengers, irregularities and penalty euros taken from a SummaryItem. setItems
 * swaps in a whole new list, and each recycled ViewHolder sets all of its views again in bind. The
 * map button passes the bound session to the listener given to setListener. With no listener set,
 * clicks on the map button do nothing.
 */
package com.zaltetro.crtm.inspeccion.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One row per SummaryItem, in list order, drawn from the item_summary layout.
 */
class SummaryAdapter : RecyclerView.Adapter<SummaryAdapter.ViewHolder>() {

    /**
     * Implemented by the host to open the map for a session; the adapter holds at most one such
     * listener.
     */
    interface OnSummaryAdapterClickListener {
        fun onMapClick(session: SessionRow)
    }

    private var listener: OnSummaryAdapterClickListener? = null
    private var items: List<SummaryItem> = emptyList()

    fun setListener(listener: OnSummaryAdapterClickListener) {
        this.listener = listener
    }

    /**
     * Keeps the given list reference rather than a copy, and redraws every row because
     * RecyclerView is given no detail of what changed.
     */
    fun setItems(items: List<SummaryItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val date: TextView = view.findViewById(R.id.summaryDate)
        private val inspections: TextView = view.findViewById(R.id.summaryInspections)
        private val passengers: TextView = view.findViewById(R.id.summaryPassengers)
        private val irregularities: TextView = view.findViewById(R.id.summaryIrregularities)
        private val penalties: TextView = view.findViewById(R.id.summaryPenalties)
        private val map: Button = view.findViewById(R.id.summaryMapButton)

        fun bind(item: SummaryItem) {
            val context = itemView.context
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            // An open session has a null closed time, so the end of the range shows the opening
            // text instead of a second formatted date.
            date.text = context.getString(R.string.date_range, dateFormat.format(Date(item.session.opened)),
                item.session.closed?.let { dateFormat.format(Date(it)) } ?: context.getString(R.string.opening))
            inspections.text = context.getString(R.string.summary_inspections, item.numberInspections)
            passengers.text = context.getString(R.string.summary_passengers, item.numberPassengers,
                item.numberPassengersTtp, item.numberPassengersTicket, item.numberPassengersWithoutTicket)
            irregularities.text = context.getString(R.string.summary_irregularities, item.numberIrregularities,
                item.numberIrregularitiesTypeA, item.numberIrregularitiesTypeB, item.numberIrregularitiesTypeC,
                item.numberIrregularitiesTypeD)
            penalties.text = context.getString(R.string.penalty_euros, item.penalties)
            // Set again on each bind because holders are recycled, so a click always carries the
            // session that the row shows now.
            map.setOnClickListener { listener?.onMapClick(item.session) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_summary, parent, false))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
