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

    private lateinit var sessionAdapter: SessionPagerAdapter

    private var listener: OnInspectionFragmentListener? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_inspection, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val sessions = CrtmApplication.instance.userRow?.let {
            requireActivity().getDatabase().getSessions(it)
        }

        if (sessions == null || sessions.isEmpty()) {

            requireView().viewPager.visibility = View.INVISIBLE
            requireView().warningSession.visibility = View.VISIBLE
            requireView().openSessionInspection.show()
            requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.VISIBLE
            requireView().closeSessionInspection.hide()
            requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.GONE
            requireView().ttpInspection.hide()
            requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.GONE

        } else {

            requireView().warningSession.visibility = View.INVISIBLE
            requireView().viewPager.visibility = View.VISIBLE
            sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
            requireView().viewPager.adapter = sessionAdapter
            requireView().viewPager.currentItem = 0

            if (sessions[0].isOpen) {

                CrtmApplication.instance.sessionRow = sessions[0]

                requireView().closeSessionInspection.show()
                requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.VISIBLE
                requireView().openSessionInspection.hide()
                requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.GONE
                requireView().ttpInspection.show()
                requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.VISIBLE

            } else {

                CrtmApplication.instance.sessionRow = null

                requireView().closeSessionInspection.hide()
                requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.GONE
                requireView().openSessionInspection.show()
                requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.VISIBLE
                requireView().ttpInspection.hide()
                requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.GONE

            }
        }

        requireView().openSessionInspection.setOnClickListener {

            val user = CrtmApplication.instance.userRow ?: return@setOnClickListener
            val session = SessionRow(System.currentTimeMillis(), null, user.id)
            val newSession = requireActivity().getDatabase().addSession(session)

            // An id of 0 means the session could not be stored
            if (newSession.id != 0L) {

                CrtmApplication.instance.sessionRow = newSession

                val sessions = requireActivity().getDatabase().getSessions(CrtmApplication.instance.userRow!!)
                sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
                requireView().viewPager.adapter = sessionAdapter
                requireView().viewPager.currentItem = 0

                requireView().openSessionInspection.hide()
                requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.GONE
                requireView().closeSessionInspection.show()
                requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.VISIBLE
                requireView().ttpInspection.show()
                requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.VISIBLE

                if (requireView().viewPager.visibility == View.INVISIBLE) {
                    requireView().viewPager.visibility = View.VISIBLE
                }

                if (requireView().warningSession.visibility == View.VISIBLE) {
                    requireView().warningSession.visibility = View.INVISIBLE
                }

            } else {

                requireView().openSessionInspection.show()
                requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.VISIBLE
                requireView().closeSessionInspection.hide()
                requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.GONE
                requireView().ttpInspection.hide()
                requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.GONE

            }
        }

        requireView().closeSessionInspection.setOnClickListener {

            val sessionRow = CrtmApplication.instance.sessionRow
            if (sessionRow != null) {
                sessionRow.closed = System.currentTimeMillis()
                requireActivity().getDatabase().closeSession(sessionRow)
                CrtmApplication.instance.sessionRow = null

                val sessions = requireActivity().getDatabase().getSessions(CrtmApplication.instance.userRow!!)
                sessionAdapter = SessionPagerAdapter(childFragmentManager, sessions)
                requireView().viewPager.adapter = sessionAdapter
                requireView().viewPager.currentItem = 0

                requireView().openSessionInspection.show()
                requireView().findViewById<View>(R.id.openSessionLabel).visibility = View.VISIBLE
                requireView().closeSessionInspection.hide()
                requireView().findViewById<View>(R.id.closeSessionLabel).visibility = View.GONE
                requireView().ttpInspection.hide()
                requireView().findViewById<View>(R.id.ttpInspectionLabel).visibility = View.GONE
            }
        }

        requireView().ttpInspection.setOnClickListener {
            if (CrtmApplication.instance.license != null && CrtmApplication.instance.line != null && CrtmApplication.instance.stop != null) {
                info("We have defined the license " + CrtmApplication.instance.license)
                listener!!.startTTPInspection()
            } else {
                listener!!.showConfigurationLicense()
            }

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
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

    interface OnInspectionFragmentListener {
        fun startTTPInspection()
        fun showConfigurationLicense()
    }
}
