/*
 * Feeds a RecyclerView with profile records, one row per entry of the constructor list. Each row
 * is inflated from the profile info layout. Its holder looks up the three text views once, so bind
 * only sets the name and the start and end dates formatted as day/month/year.
 */
package com.zaltetro.crtm.inspeccion.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.registers.ProfileRow

import java.text.SimpleDateFormat
import java.util.Locale

class ProfileAdapter(private val profiles: List<ProfileRow>) : RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.nameProfile)
        private val validityDate: TextView = view.findViewById(R.id.validityDateProfile)
        private val expiryDate: TextView = view.findViewById(R.id.expiryDateProfile)

        fun bind(profile: ProfileRow) {
            // Each text view is marked selected because a TextView only runs marquee scrolling
            // while selected, which lets long values scroll.
            name.text = profile.name; name.isSelected = true
            val formatterDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            validityDate.text = formatterDate.format(profile.start); validityDate.isSelected = true
            expiryDate.text = formatterDate.format(profile.end); expiryDate.isSelected = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_ttp_profile_info, parent, false))
    }

    override fun getItemCount() = profiles.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) { holder.bind(profiles[position]) }
}
