/*
 * Shows a fixed list of TitleRow records in a RecyclerView, one card per row inflated from
 * view_ttp_title_info. onBindViewHolder hands each row to ViewHolder.bind, which fills the card's
 * dates, trip count, lock checkbox and last-validation block, showing "No disponible" for missing
 * values. When the user toggles the lock checkbox, the card passes the row and the new state to
 * the optional listener through blockTitle; the adapter itself never writes to the TitleRow.
 */
package com.zaltetro.crtm.inspeccion.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.TitleRow
import com.zaltetro.crtm.inspeccion.util.TdPayPoint
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The list is read by position only, so changes to it show up only after the caller notifies the
 * adapter.
 */
class TitleAdapter(private val titles: List<TitleRow>) : RecyclerView.Adapter<TitleAdapter.ViewHolder>() {

    /**
     * May stay null, in which case lock toggles update only the checkbox and nothing else is told.
     */
    var listener: OnTitleItemViewAdapterListener? = null

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val name: TextView = view.findViewById(R.id.nameTitle)
        private val profile: TextView = view.findViewById(R.id.profileTitle)
        private val beginningLoadDate: TextView = view.findViewById(R.id.beginningLoadDateTitle)
        private val endLoadDate: TextView = view.findViewById(R.id.endLoadDateTitle)
        private val beginningReloadDate: TextView = view.findViewById(R.id.beginningReloadDateTitle)
        private val endReloadDate: TextView = view.findViewById(R.id.endReloadDateTitle)
        private val numberTripsLabel: TextView = view.findViewById(R.id.numberAvailableTripsLabel)
        private val numberTrips: TextView = view.findViewById(R.id.numberAvailableTrips)
        /**
         * Left public, unlike the other views, so code holding the holder can reach the checkbox.
         */
        val lock: CheckBox = view.findViewById(R.id.checkBoxLock)
        private val lastValidationLayout: ConstraintLayout = view.findViewById(R.id.validationTitle)
        private val lastValidationTime: TextView = view.findViewById(R.id.lastValidationTime)
        private val operator: TextView = view.findViewById(R.id.operatorTitle)
        private val vehicle: TextView = view.findViewById(R.id.vehicleTitle)
        private val line: TextView = view.findViewById(R.id.lineTitle)
        private val stop: TextView = view.findViewById(R.id.stopTitle)
        private val passengers: TextView = view.findViewById(R.id.passengersTitle)

        /**
         * Every branch sets visibility in both directions, because a recycled holder still shows
         * whatever the previous row left on it.
         */
        fun bind(title: TitleRow) {
            name.text = title.name
            // Selecting a text view lets it scroll when its layout uses marquee ellipsizing, and
            // each field below is selected for the same reason.
            name.isSelected = true

            profile.text = title.profile
            profile.isSelected = true

            // A new formatter is built per field and bind, printing two-digit day and month and a
            // four-digit year in the device locale.
            beginningLoadDate.text = if (title.startLoad != null) SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(title.startLoad) else "No disponible"
            beginningLoadDate.isSelected = true

            endLoadDate.text = if (title.endLoad != null) SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(title.endLoad) else "No disponible"
            endLoadDate.isSelected = true

            beginningReloadDate.text = if (title.startReload != null) SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(title.startReload) else "No disponible"
            beginningReloadDate.isSelected = true

            endReloadDate.text = if (title.endReload != null) SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(title.endReload) else "No disponible"
            endReloadDate.isSelected = true

            // Only a count of exactly zero hides the label and value, so any other number,
            // negative included, is shown.
            if (title.availableTrips == 0) {
                numberTripsLabel.visibility = View.GONE
                numberTrips.visibility = View.GONE
            } else {
                // Recycled holders may have these hidden from a previous title
                numberTripsLabel.visibility = View.VISIBLE
                numberTrips.visibility = View.VISIBLE
                numberTrips.text = title.availableTrips.toString()
                numberTrips.isSelected = true
            }

            if (title.enableLockUnlock) {
                lock.visibility = View.VISIBLE
                // Drop the previous title's listener so setting the state doesn't report it
                lock.setOnCheckedChangeListener(null)
                lock.isChecked = title.lock
                // The lambda captures the row from this bind call, so a toggle reports the row
                // currently shown rather than an earlier one.
                lock.setOnCheckedChangeListener { _, isChecked ->
                    lock.isChecked = isChecked
                    if (listener != null) {
                        listener!!.blockTitle(title, isChecked)
                    }
                }
            } else {
                // INVISIBLE keeps the checkbox's space in the layout, so the card's layout does
                // not shift between rows that allow locking and rows that don't.
                lock.visibility = View.INVISIBLE
            }

            // The match ignores case and may hit anywhere in the operators string; a null string
            // hides the whole validation block.
            if (title.operators != null && title.operators!!.contains("B2", true)) {
                lastValidationLayout.visibility = View.VISIBLE

                // The validation value is taken as epoch milliseconds and shown with medium-length
                // date and time in the device locale.
                lastValidationTime.text = if (title.validation != null) DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.MEDIUM,
                    Locale.getDefault()
                ).format(Date(title.validation!!)) else "No disponible"
                lastValidationTime.isSelected = true

                operator.text = if (title.paypoint != null) TdPayPoint.getOperator(title.paypoint!!) else "No disponible"
                operator.isSelected = true

                vehicle.text = if (title.paypoint != null) TdPayPoint.getVehicle(title.paypoint!!) else "No disponible"
                vehicle.isSelected = true

                line.text = if (title.paypoint != null) TdPayPoint.getLine(title.paypoint!!) else "No disponible"
                line.isSelected = true

                stop.text = if (title.paypoint != null) TdPayPoint.getStop(title.paypoint!!) else "No disponible"
                stop.isSelected = true

                // The passenger count is shown only when a paypoint is present, even though the
                // count itself comes from a separate field.
                passengers.text = if (title.paypoint != null) title.validationPassengers.toString() else "No disponible"
                passengers.isSelected = true
            } else {
                lastValidationLayout.visibility = View.GONE
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets the RecyclerView attach the card itself while the
        // parent's layout params still apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_ttp_title_info, parent, false)

        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return  titles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(titles[position])
    }

    /**
     * The receiver gets the bound row and the checkbox's new state.
     */
    interface OnTitleItemViewAdapterListener {
        fun blockTitle(title: TitleRow, lock: Boolean)
    }
}
