/*
 * Shows the current user's inspection sessions in a pager and lets the user open or close a
 * session and start a TTP inspection. When the view is created, it loads that user's sessions from
 * the database. The first session becomes the application-wide current session only if it is still
 * open, and the buttons and their labels are switched to match. The open and close buttons write
 * to the database, update CrtmApplication.instance.sessionRow, and rebuild the pager from a fresh
 * query. The TTP button hands control to the hosting activity through
 * OnInspectionFragmentListener, which onAttach requires and onDetach clears.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.adapters.SessionPagerAdapter
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import kotlinx.android.synthetic.main.fragment_inspection.view.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class InspectionFragment : Fragment(), AnkoLogger {

    /**
     * Assigned only when sessions exist or after an open or close click, and replaced by a new
     * adapter each time rather than updated in place.
     */
    private lateinit var sessionAdapter: SessionPagerAdapter

    /**
     * Set in onAttach and cleared in onDetach; the TTP click handler dereferences it with !!, so
     * it relies on the fragment still being attached.
     */
    private var listener: OnInspectionFragmentListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_inspection, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Stays null when no user is logged in, which the next check treats the same as an empty
        // session list.
        val sessions = CrtmApplication.instance.userRow?.let {
            requireActivity().getDatabase().getSessions(it)
        }

        // With no sessions, the pager is hidden behind the warning and only the open-session
        // button is offered.
        if (sessions == null || sessions.isEmpty()) {

            requireView().viewPager.visibility = View.INVISIBLE
            requireView().warningSession.visibility = View.VISIBLE
            requireView().openSessionInspection.show()
            requireView().closeSessionInspection.hide()
            requireView().ttpInspection.hide()
            showSessionLabels(false)

        } else {

            requireView().warningSession.visibility = View.INVISIBLE
            requireView().viewPager.visibility = View.VISIBLE
            sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
            requireView().viewPager.adapter = sessionAdapter
            requireView().viewPager.currentItem = 0

            // Only the first session in the list decides the state, so an open session further
            // down the list is never made current here.
            if (sessions[0].isOpen) {

                CrtmApplication.instance.sessionRow = sessions[0]

                requireView().closeSessionInspection.show()
                requireView().openSessionInspection.hide()
                requireView().ttpInspection.show()
                showSessionLabels(true)

            } else {

                // Clears any session left from earlier, so the close button cannot act on it.
                CrtmApplication.instance.sessionRow = null

                requireView().closeSessionInspection.hide()
                requireView().openSessionInspection.show()
                requireView().ttpInspection.hide()
                showSessionLabels(false)

            }
        }

        requireView().openSessionInspection.setOnClickListener {

            // Without a logged-in user the click does nothing.
            val user = CrtmApplication.instance.userRow ?: return@setOnClickListener
            // The new row is built from the current time, null and the owner's id.
            val session = SessionRow(System.currentTimeMillis(), null, user.id)
            val newSession = requireActivity().getDatabase().addSession(session)

            // An id of 0 means the session could not be stored
            if (newSession.id != 0L) {

                CrtmApplication.instance.sessionRow = newSession

                // Re-queries the sessions so the pager includes the newly stored one.
                val sessions = requireActivity().getDatabase().getSessions(CrtmApplication.instance.userRow!!)
                sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
                requireView().viewPager.adapter = sessionAdapter
                requireView().viewPager.currentItem = 0

                requireView().openSessionInspection.hide()
                requireView().closeSessionInspection.show()
                requireView().ttpInspection.show()
                showSessionLabels(true)

                // The pager and warning may still be in the empty-list state set when the view was
                // created, so they are switched here.
                if (requireView().viewPager.visibility == View.INVISIBLE) {
                    requireView().viewPager.visibility = View.VISIBLE
                }

                if (requireView().warningSession.visibility == View.VISIBLE) {
                    requireView().warningSession.visibility = View.INVISIBLE
                }

            } else {

                // The store failed, so the buttons stay in the no-open-session state.
                requireView().openSessionInspection.show()
                requireView().closeSessionInspection.hide()
                requireView().ttpInspection.hide()
                showSessionLabels(false)

            }
        }

        requireView().closeSessionInspection.setOnClickListener {

            // With no current session the click is ignored.
            val sessionRow = CrtmApplication.instance.sessionRow
            if (sessionRow != null) {
                // The closing time is stamped on the row before it is written, so the stored row
                // carries it.
                sessionRow.closed = System.currentTimeMillis()
                requireActivity().getDatabase().closeSession(sessionRow)
                CrtmApplication.instance.sessionRow = null

                val sessions = requireActivity().getDatabase().getSessions(CrtmApplication.instance.userRow!!)
                sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
                requireView().viewPager.adapter = sessionAdapter
                requireView().viewPager.currentItem = 0

                requireView().openSessionInspection.show()
                requireView().closeSessionInspection.hide()
                requireView().ttpInspection.hide()
                showSessionLabels(false)
            }
        }

        requireView().ttpInspection.setOnClickListener {
            // License, line and stop must all be set; if any is missing, the host is asked to show
            // the license configuration instead.
            if (CrtmApplication.instance.license != null && CrtmApplication.instance.line != null && CrtmApplication.instance.stop != null) {
                info("We have defined the license " + CrtmApplication.instance.license)
                listener!!.startTTPInspection()
            } else {
                listener!!.showConfigurationLicense()
            }

        }
    }

    /** Shows the word of each session button with it: open session alone, or close session and TTP inspection. */
    private fun showSessionLabels(sessionOpen: Boolean) {
        // Labels use GONE so hidden ones take no layout space, while the pager and warning use
        // INVISIBLE.
        requireView().findViewById<View>(R.id.openSessionLabel).visibility = if (sessionOpen) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.closeSessionLabel).visibility = if (sessionOpen) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = if (sessionOpen) View.VISIBLE else View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException.
        if (context is OnInspectionFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnInspectionFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the hosting activity, which handles both actions the TTP button can trigger.
     */
    interface OnInspectionFragmentListener {
        fun startTTPInspection()
        fun showConfigurationLicense()
    }
}
