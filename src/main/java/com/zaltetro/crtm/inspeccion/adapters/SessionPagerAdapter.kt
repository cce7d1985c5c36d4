/*
 * Pages through sessions, building one summary fragment per session on demand; with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and the page count
 * follows the list size.
 */
package com.zaltetro.crtm.inspeccion.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.fragments.SummarySessionFragment

@Suppress("DEPRECATION")
class SessionPagerAdapter(fragmentManager: FragmentManager, private var sessions: ArrayList<SessionRow>) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return SummarySessionFragment.newInstance(sessions[position])
    }

    override fun getCount(): Int {
        return sessions.size
    }
}
