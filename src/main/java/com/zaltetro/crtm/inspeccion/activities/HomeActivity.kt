/*
 * Drives the inspector's workflow on a single-activity screen whose fragments all replace one
 * container, R.id.home. The activity implements each fragment's listener interface, so every
 * screen reports back here and the activity decides which fragment comes next. It keeps the
 * inspection in progress in inspectionRow as each step fills it in (irregularity, penalty, paid,
 * comment, snapshot). saveAndRegister stores the row and sends it through the SDK singleton, and
 * the answer comes back in finalizeInspeccion. NFC tags reach onNewIntent through foreground
 * dispatch and go to whichever fragment is visible. Bluetooth printer events come back through the
 * PrinterListener callbacks.
 */
package com.zaltetro.crtm.inspeccion.activities

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import com.google.android.material.navigation.NavigationView
import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.bitsdk.dao.Tarjeta
import com.zaltetro.bitsdk.pojo.InspeccionRequest
import com.zaltetro.bitsdk.task.async.callback.InspeccionCallback
import com.zaltetro.crtm.inspeccion.CrtmApplication
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.db.getDatabase
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.TtpType
import com.zaltetro.crtm.inspeccion.fragments.BlackListFragment
import com.zaltetro.crtm.inspeccion.fragments.CommentManualFragment
import com.zaltetro.crtm.inspeccion.fragments.ConfirmInspectionFragment
import com.zaltetro.crtm.inspeccion.fragments.DetailedInspectionsFragment
import com.zaltetro.crtm.inspeccion.fragments.InspectionFragment
import com.zaltetro.crtm.inspeccion.fragments.InspectionResultFragment
import com.zaltetro.crtm.inspeccion.fragments.InspectionTtpFragment
import com.zaltetro.crtm.inspeccion.fragments.IrregularityManualFragment
import com.zaltetro.crtm.inspeccion.fragments.LoadLicenseFragment
import com.zaltetro.crtm.inspeccion.fragments.LoadLineFragment
import com.zaltetro.crtm.inspeccion.fragments.LoadStopFragment
import com.zaltetro.crtm.inspeccion.fragments.LoginFragment
import com.zaltetro.crtm.inspeccion.fragments.ManualDecisionFragment
import com.zaltetro.crtm.inspeccion.fragments.PenaltyFragment
import com.zaltetro.crtm.inspeccion.fragments.PersonalDataFragment
import com.zaltetro.crtm.inspeccion.fragments.PrinterFragment
import com.zaltetro.crtm.inspeccion.fragments.SummaryInspectionsFragment
import com.zaltetro.crtm.inspeccion.fragments.SummarySessionFragment
import com.zaltetro.crtm.inspeccion.fragments.TicketManualFragment
import com.zaltetro.crtm.inspeccion.fragments.TtpTypeFragment
import com.zaltetro.crtm.inspeccion.fragments.headless.LogoutHeadlessFragment
import com.zaltetro.crtm.inspeccion.fragments.headless.ReadDnieHeadlessFragment
import com.zaltetro.crtm.inspeccion.model.PersonalDataType
import com.zaltetro.crtm.inspeccion.parcelables.BTItem
import com.zaltetro.crtm.inspeccion.parcelables.Line
import com.zaltetro.crtm.inspeccion.parcelables.Stop
import com.zaltetro.crtm.inspeccion.printers.DatecsManager
import com.zaltetro.crtm.inspeccion.printers.InspectorTicket
import com.zaltetro.crtm.inspeccion.printers.PassengerTicket
import com.zaltetro.crtm.inspeccion.printers.PrinterListener
import com.zaltetro.crtm.inspeccion.services.CrtmApiServiceResponseCode
import com.zaltetro.crtm.inspeccion.util.TdPayPoint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

class HomeActivity : AppCompatActivity(), AnkoLogger,
        NavigationView.OnNavigationItemSelectedListener,
        LoginFragment.OnLoginInteractionListener,
        InspectionFragment.OnInspectionFragmentListener,
        SummaryInspectionsFragment.OnSummaryInspectionsFragmentListener,
        InspectionResultFragment.OnInspectionResultFragmentListener,
        PersonalDataFragment.OnPersonalDataFragmentListener,
        LoadLicenseFragment.OnLoadLicenseInteractionListener,
        LoadLineFragment.OnLoadLineInteractionListener,
        LoadStopFragment.OnLoadStopInteractionListener,
        InspectionTtpFragment.OnInspectionTtpInteractionListener,
        ReadDnieHeadlessFragment.OnAsyncReadDnieListener,
        ConfirmInspectionFragment.OnConfirmInspectionInteractionListener,
        LogoutHeadlessFragment.OnAsyncLogoutListener,
        PenaltyFragment.OnPenaltyInteractionListener,
        CommentManualFragment.OnCommentManualInteractionListener,
        TicketManualFragment.OnTicketManualInteractionListener,
        ManualDecisionFragment.OnManualDecisionInteractionListener,
        IrregularityManualFragment.OnIrregularityManualInteractionListener,
        BlackListFragment.OnBlackListInteractionListener,
        InspeccionCallback,
        TtpTypeFragment.OnTtpTypeFragmentListener,
        SummarySessionFragment.OnSummarySessionFragmentListener,
        PrinterFragment.OnPrinterInteractionListener, PrinterListener {

    /**
     * The result screen for the current row. It is kept so that onNewIntent, showMainScreen,
     * irregularitySelected and finalizeInspeccion can check whether it is visible and call into
     * it.
     */
    private var inspectionResultFragment: InspectionResultFragment? = null
    /**
     * Set each time the personal-data step is shown, and cleared by showMainScreen. While it is
     * non-null and the row is unpaid, saveAndRegister copies its personalData into the request, so
     * it has to be cleared between offenders.
     */
    private var personalDataFragment: PersonalDataFragment? = null
    /**
     * Assigned only in showComments. showConfirmInspection and commentHasBeenSet read it, so the
     * comment step must have run before either of them, or the lateinit access throws.
     */
    private lateinit var commentFragment: CommentManualFragment
    /**
     * Assigned only in showIrregularityManual. irregularitySelected reads its selected value, so
     * that callback must follow the manual irregularity screen.
     */
    private lateinit var irregularityManualFragment: IrregularityManualFragment
    /**
     * Holds the paid and vending choices that penaltyHasBeenSet copies into the row.
     * showConfirmInspection passes its paid value, or false when it is null.
     */
    private var penaltyFragment: PenaltyFragment? = null
    private var manualDecisionFragment: ManualDecisionFragment? = null
    private var confirmInspectionFragment: ConfirmInspectionFragment? = null
    private var printerFragment: PrinterFragment? = null
    /**
     * The inspection in progress. It is set by resultInspection, inspectionOnTTP,
     * inspectionOnOrdinaryTicket and inspectionOnIrregularityD, and it is mutated by the later
     * steps. Most handlers dereference it with !!, so it must be set before they run.
     */
    private var inspectionRow: InspectionRow? = null
    /**
     * Created once and reused across back-stack navigation. showMainScreen pops back to its
     * "inspectionTtp" entry, and onNewIntent forwards TTP tags to it while it is visible.
     */
    private var inspectionTtpFragment = InspectionTtpFragment()
    /**
     * The three configuration fragments are single instances, reused every time their screen is
     * shown. selectedStop pops their named back-stack entries when configuration ends.
     */
    private val loadLicenseFragment = LoadLicenseFragment()
    private val loadLineFragment = LoadLineFragment()
    private val loadStopFragment = LoadStopFragment()
    /**
     * The printer connection in use, or null when none is connected. printTicket opens printer
     * configuration instead of printing while this is null.
     */
    private var datecsManager: DatecsManager? = null
    /**
     * Kept after it is added so onPostExecuteReadDnieTask can read the identity fields it
     * collected. onNewIntent replaces it on each new read.
     */
    private var readDnieHeadlessFragment: ReadDnieHeadlessFragment? = null

    /**
     * Called back by DatecsManager with the result of connect(). On success it only shows a Toast.
     * On failure it drops the manager and, unless the printer screen is open, moves on to the next
     * configured printer.
     */
    override fun connectPrinter(btItem: BTItem, result: Boolean) {
        info("Result Connected Printer $btItem - $result")
        if (result) {
            // Wrapped in runOnUiThread so the Toast is posted on the main thread, whichever thread
            // calls this listener.
            runOnUiThread {
                Toast.makeText(this@HomeActivity, "La impresora ${btItem.name} ha sido conectada", Toast.LENGTH_SHORT).show()
            }
            debug("La impresora ${btItem.name} ha sido conectada")
        } else {
            datecsManager?.disconnect()
            datecsManager = null
            // When the user is choosing a printer on PrinterFragment, the failure is shown there
            // and no fallback is tried. The early return skips the failover below.
            printerFragment?.let {
                if (it.isVisible) {
                    it.showInfo("No hemos podido conectar con la impresora ${btItem.name}", false)
                    return
                }
            }

            // Gathers the configured printers in slots 1 to 3 in order, skipping empty slots. This
            // order decides which printer is tried next.
            val btPrinter1 = CrtmApplication.instance.getBtPrinter(1)
            val btPrinter2 = CrtmApplication.instance.getBtPrinter(2)
            val btPrinter3 = CrtmApplication.instance.getBtPrinter(3)

            val auxList = mutableListOf<BTItem>()

            if (btPrinter1 != null) {
                auxList.add(btPrinter1)
            }

            if (btPrinter2 != null) {
                auxList.add(btPrinter2)
            }

            if (btPrinter3 != null) {
                auxList.add(btPrinter3)
            }

            // Removes duplicates by Bluetooth address and keeps the first entry for each one.
            // Example: slots 1 and 2 share an address and slot 3 differs, giving [p1, p3].
            val noRepeatList = mutableListOf<BTItem>().also { result ->
                mutableSetOf<String>().also { aux ->
                    auxList.forEach {
                        if (aux.add(it.address)) {
                            result.add(it)
                        }
                    }
                }
            }
            if (noRepeatList.isNotEmpty()) {
                // indexOf relies on BTItem equality. If the failed item is not in the list, it
                // returns -1, which passes the check below, so the first printer is tried. With
                // [p1, p3], a failure on p1 tries p3. A failure on p3 gives index 1, which equals
                // size - 1, so the chain stops.
                val indice = noRepeatList.indexOf(btItem)
                if (indice < noRepeatList.size - 1) {
                    datecsManager?.disconnect()
                    datecsManager = null
                    datecsManager = DatecsManager(noRepeatList[indice + 1], this, this)
                    datecsManager?.connect()
                }
            }

        }
    }

    /**
     * Clears the manager whether or not the disconnect succeeded. The next printTicket then goes
     * to printer configuration until a new connection is made.
     */
    override fun disconnectPrinter(btItem: BTItem, result: Boolean) {
        runOnUiThread {
            Toast.makeText(this@HomeActivity, "La impresora ${btItem.name} ha sido desconectada", Toast.LENGTH_SHORT).show()
        }
        debug("La impresora ${btItem.name} ha sido desconectada")
        datecsManager = null
    }

    override fun warningPrinter(msg: String) {
        runOnUiThread {
            Toast.makeText(this@HomeActivity, "Impresora BT - $msg", Toast.LENGTH_SHORT).show()
        }
        debug("Evento BT $msg")
    }

    /**
     * Sets up the toolbar and drawer. It then shows the inspection screen if the application
     * singleton holds an open session, and the login screen otherwise.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // onDestroy nulls sessionRow, so a freshly created activity instance always falls to the
        // login branch unless something else has restored the session.
        if (CrtmApplication.instance.sessionRow != null && CrtmApplication.instance.sessionRow!!.isOpen) {
            findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nickname).also {
                if (CrtmApplication.instance.userRow != null) {
                    it.text = CrtmApplication.instance.userRow!!.name
                }
            }
            showInspection()
        } else {
            showLogin()
        }

        // Clears every pending notification from this app each time the activity is created.
        // onNewIntent and onResume do the same.
        NotificationManagerCompat.from(this).cancelAll()
    }

    /**
     * A back press closes the drawer if it is open. Otherwise it falls through to normal
     * back-stack popping.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Handles the drawer menu. Summary is pushed on the back stack, the reader opens a separate
     * activity, and exit runs the logout fragment or finishes directly when nobody is logged in.
     * The drawer is closed in every case.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.nav_summary -> supportFragmentManager.beginTransaction().also {
                it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                it.replace(R.id.home, SummaryInspectionsFragment(), "summary")
                it.addToBackStack(null)
                it.commit()
            }
            R.id.nav_reader -> startActivity(Intent(this, ReaderActivity::class.java))
            R.id.nav_exit -> {
                if (CrtmApplication.instance.userRow != null) {
                    supportFragmentManager.beginTransaction().also {
                        it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        // Any earlier "logout" fragment is removed in the same transaction, so
                        // only one logout task fragment is attached at a time.
                        if (supportFragmentManager.findFragmentByTag("logout") != null) {
                            it.remove(supportFragmentManager.findFragmentByTag("logout")!!)
                        }
                        // LogoutHeadlessFragment has no view. It reports through
                        // onPreExecuteLogoutTask, onPostExecuteLogoutTask and
                        // onCancelledLogoutTask, and only a successful result finishes the
                        // activity.
                        it.add(LogoutHeadlessFragment(), "logout")
                        it.commit()
                    }

                } else {
                    finish()
                }
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Receives NFC tags through the foreground dispatch set up in onResume. It routes them by
     * visible screen, checked in this order: personal data reads a DNIe, the TTP inspection screen
     * starts an inspection, the result screen locks a title, and the confirm screen registers a
     * set-C TTP irregularity. Any other screen ignores the tag.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotificationManagerCompat.from(this).cancelAll()

        if (personalDataFragment != null && personalDataFragment!!.isVisible) {
            // Only the personal-data branch reads EXTRA_TAG itself. The other branches pass the
            // whole intent on to the fragment or SDK call that handles it.
            val tagFromIntent = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tagFromIntent != null) {
                setIntent(intent)
                // Accepts a tag that exposes NfcA, NfcB or IsoDep. A tag with none of these is
                // ignored without a message.
                if (NfcA.get(tagFromIntent) != null || NfcB.get(tagFromIntent) != null
                        || IsoDep.get(tagFromIntent) != null) {
                    info("We can read the DNIe")
                    supportFragmentManager.beginTransaction().also {
                        it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        if (supportFragmentManager.findFragmentByTag("readingDnie") != null) {
                            it.remove(readDnieHeadlessFragment!!)
                            readDnieHeadlessFragment = null
                        }
                        // A new headless reader is created for every tag, using the
                        // personalDataFragment's can value as a string together with the intent.
                        // Results return through onPreExecuteReadDnieTask and
                        // onPostExecuteReadDnieTask.
                        readDnieHeadlessFragment = ReadDnieHeadlessFragment.newInstance(personalDataFragment!!.can.toString(), intent)
                        it.add(readDnieHeadlessFragment!!, "readingDnie")
                        it.commit()
                    }
                }
            }
        } else if (inspectionTtpFragment.isVisible && intent.flags != Intent.FLAG_ACTIVITY_NEW_TASK) {
            // The flags test in this branch and the next compares the whole flags value for
            // equality. An intent whose flags are exactly FLAG_ACTIVITY_NEW_TASK is skipped, but
            // one carrying that flag together with other bits is not.
            info("It is a TTP. We should execute the asyncTask")
            inspectionTtpFragment.startInspection(intent)
        } else if (inspectionResultFragment != null && inspectionResultFragment!!.isVisible && intent.flags != Intent.FLAG_ACTIVITY_NEW_TASK) {
            info("We want to block a title")
            inspectionResultFragment!!.startLockingTitle(intent)
        } else if (confirmInspectionFragment != null && confirmInspectionFragment!!.isVisible && inspectionRow?.irregularity?.set == IrregularitySetType.C && inspectionRow?.type == InspectionType.TTP) {
            info("We want to confirm a irregularity of type ${IrregularitySetType.C.name}")
            saveAndRegister(intent)
        } else {
            info("We can't use the NFC reader in this fragment")
        }
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            info("It is a TTP. We should execute the asyncTask. Action tag discovery")
        }
        info("We have received a new Intent with the action ${intent.action}")
    }

    /**
     * Re-arms NFC foreground dispatch each time the activity comes to the front.
     */
    override fun onResume() {
        super.onResume()
        NotificationManagerCompat.from(this).cancelAll()
        // The pending intent targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so
        // when this activity is on top a discovered tag reaches onNewIntent rather than starting a
        // new instance.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, this::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)

        if (pendingIntent != null) {
            // Get an instance of the NFC Adapter on this device
            val nfcAdapter = NfcAdapter.getDefaultAdapter(this)

            // Devices without NFC return a null adapter and simply get no tag dispatch.
            if (nfcAdapter != null) {
                // Deliver every discovered tag to this activity, without filters or tech lists
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null)
            }
        }
    }

    /**
     * Clears the login state held on the application singleton and releases the printer when the
     * activity is destroyed. Because of this, onCreate asks for a login again next time.
     */
    override fun onDestroy() {
        super.onDestroy()

        CrtmApplication.instance.jwt = null
        CrtmApplication.instance.sessionRow = null
        CrtmApplication.instance.userRow = null

        datecsManager?.disconnect()
    }

    /**
     * Hides or shows the top_menu group of the drawer. showLogin hides it before login, and
     * onLogin shows it again on success.
     */
    private fun enableNavigationView(enable: Boolean) {
        if (enable) {
            findViewById<NavigationView>(R.id.nav_view).menu.setGroupVisible(R.id.top_menu, true)
        } else {
            findViewById<NavigationView>(R.id.nav_view).menu.setGroupVisible(R.id.top_menu, false)
        }
    }

    /**
     * The login screen is not added to the back stack, so Back from it leaves the activity.
     */
    private fun showLogin() {
        enableNavigationView(false)

        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, LoginFragment(), "login")
            it.commit()
        }
    }

    /**
     * The inspection screen replaces the container without a back-stack entry and acts as the base
     * of the inspection flow.
     */
    private fun showInspection() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, InspectionFragment(), "inspection")
            it.commit()
        }
    }

    /**
     * On success it shows the drawer menu and the user's name, opens the inspection screen, and
     * tries printer slot 1. Further slots are only tried through connectPrinter's failover when
     * that attempt fails.
     */
    override fun onLogin(result: Boolean) {
        if (result) {
            enableNavigationView(true)
            findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.nickname).also {
                if (CrtmApplication.instance.userRow != null) {
                    it.text = CrtmApplication.instance.userRow!!.name
                }
            }

            showInspection()
            val btPrinter1 = CrtmApplication.instance.getBtPrinter(1)
            if (btPrinter1 != null) {
                datecsManager = DatecsManager(btPrinter1, this, this)
                datecsManager?.connect()
            }
        } else {
            Toast.makeText(this, "Error durante el login", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks the next step from the row's irregularity. A1 to A3 and any irregularity not listed go
     * to personal data, and B1 to B4 go to the penalty screen. inspectionRow must already be set.
     */
    override fun acceptInspection() {
        when (inspectionRow!!.irregularity) {
            IrregularityType.A1, IrregularityType.A2, IrregularityType.A3 -> showPersonalData()
            IrregularityType.B1, IrregularityType.B2, IrregularityType.B3, IrregularityType.B4 -> showPenalty()
            else -> showPersonalData()
        }
    }

    override fun confirmInspectionWithoutIrregularity() {
        saveAndRegister()
    }

    override fun updateIrregularity() {
        showIrregularityManual()
    }

    override fun checkedInspectionWithoutIrregularity() {
        showMainScreen()
    }

    override fun personalDataHasBeenSet() {
        showComments()
    }

    /**
     * Pushed under the back-stack name "loadingLicense". selectedStop pops it inclusively by that
     * name, which also removes the line and stop screens above it.
     */
    override fun showConfigurationLicense() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, loadLicenseFragment, "loadingLicense")
            it.addToBackStack("loadingLicense")
            it.commit()
        }
    }

    /**
     * Pushed as "inspectionTtp". showMainScreen pops back to this entry without removing it, so
     * the TTP inspection screen is where each inspection returns.
     */
    override fun startTTPInspection() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, inspectionTtpFragment, "inspectionTtp")
            it.addToBackStack("inspectionTtp")
            it.commit()
        }
    }

    override fun showLocation(sessionRow: SessionRow) {
        showMap(sessionRow)
    }

    /**
     * Shows the blacklist screen in SIMPLE_QUERY mode for a plain lookup. showSerialNumber uses
     * the same fragment in INSPECTION_QUERY mode during an inspection.
     */
    private fun showBlackList() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, BlackListFragment.newInstance(BlackListFragment.SIMPLE_QUERY), "blackList")
            it.addToBackStack(null)
            it.commit()
        }
    }

    override fun showMap(session: SessionRow) {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, DetailedInspectionsFragment.newInstance(session), "detailed")
            it.addToBackStack(null)
            it.commit()
        }
    }

    override fun showConfigurationLine() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, loadLineFragment, "loadingLine")
            it.addToBackStack("loadingLine")
            it.commit()
        }
    }

    override fun showConfigurationStop() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, loadStopFragment, "loadingStop")
            it.addToBackStack("loadingStop")
            it.commit()
        }
    }

    /**
     * Starts a manual inspection, passing the passenger count currently held by the TTP inspection
     * fragment.
     */
    private fun showTicketManual() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, TicketManualFragment.newInstance(inspectionTtpFragment.mNumberPassengers), "ticketManual")
            it.addToBackStack("ticketManual")
            it.commit()
        }
    }

    /**
     * A new fragment is created each time, and the field is reassigned so irregularitySelected
     * reads the selection from the fragment that is actually showing.
     */
    private fun showIrregularityManual() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            irregularityManualFragment = IrregularityManualFragment()
            it.replace(R.id.home, irregularityManualFragment, "irregularityManual")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Passes the row's current penalty to the penalty screen, or 80.0 when no row is set.
     */
    private fun showPenalty() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            penaltyFragment = PenaltyFragment.newInstance((inspectionRow?.penalty ?: 80.0))

            it.replace(R.id.home, penaltyFragment!!, "penaltyManual")
            it.addToBackStack(null)
            it.commit()
        }
    }

    private fun showComments() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            commentFragment = CommentManualFragment()

            it.replace(R.id.home, commentFragment, "commentManual")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Pushed as "decisionManual". This is the screen reached by inspectionOnOrdinaryTicket and by
     * a negative blacklist check.
     */
    private fun showDecision() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            manualDecisionFragment = ManualDecisionFragment()

            it.replace(R.id.home, manualDecisionFragment!!, "decisionManual")
            it.addToBackStack("decisionManual")
            it.commit()
        }
    }

    /**
     * A fresh PersonalDataFragment is created every time. Its reference is what onNewIntent and
     * saveAndRegister check, so data from an earlier offender is no longer reachable once this
     * runs.
     */
    private fun showPersonalData() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            personalDataFragment = PersonalDataFragment()
            it.replace(R.id.home, personalDataFragment!!, "personalData")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Ends the handling of one offender and returns to a base screen by popping the back stack
     * without the inclusive flag, so the named entry stays on top.
     */
    private fun showMainScreen() {
        personalDataFragment = null
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            // The "inspectionResult" tag is present when the inspection came from a read result.
            // In that case inspectionResultFragment is expected to be non-null here.
            if (supportFragmentManager.findFragmentByTag("inspectionResult") != null) {
                inspectionResultFragment!!.also { irf ->
                    irf.offenderHasBeenProcessed()
                    // After offenderHasBeenProcessed, matching pendingOffenders and offenders ends
                    // the inspection and returns to the TTP screen. Otherwise the result screen is
                    // restored for the next offender. Example: with offenders 2 and
                    // pendingOffenders 1 after processing, the second branch runs.
                    if (irf.pendingOffenders == inspectionRow!!.offenders) {
                        penaltyFragment = null
                        supportFragmentManager.popBackStackImmediate("inspectionTtp", 0)
                    } else {
                        supportFragmentManager.popBackStackImmediate("inspectionResult", 0)
                        // Gives the next offender a new creation time and id 0. saveAndRegister
                        // therefore inserts a new row and builds a new idInspeccion from the new
                        // time.
                        inspectionRow!!.created = Date().time
                        inspectionRow!!.id = 0
                    }
                }
            } else {
                supportFragmentManager.popBackStackImmediate("inspectionTtp", 0)
            }

            it.commit()
        }
    }

    /**
     * Builds the confirm screen. The penalty shown there is derived from the row without changing
     * the stored penalty.
     */
    private fun showConfirmInspection() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            inspectionRow!!.also { inspection ->
                var penalty = inspection.penalty
                // A penalty is shown only when the row has a positive penalty and its set allows
                // it. Set A always shows 0.0. In set C, only C3 on an IMPERSONAL_TTP keeps the
                // penalty and the rest show 0.0. Any other set keeps it. Example: B1 at 80.0 shows
                // 80.0, and C3 on a personal TTP shows 0.0.
                if (inspection.penalty > 0.0) {
                    if (inspection.irregularity.set == IrregularitySetType.A) {
                        penalty = 0.0
                    } else if (inspection.irregularity.set == IrregularitySetType.C) {
                        when (inspection.irregularity) {
                            IrregularityType.C3 -> {
                                // C3 needs the row's snapshot and the TTP stored for it in the
                                // database. Both lookups use !!, so a C3 row must carry a snapshot
                                // id that resolves.
                                val snapshot = getDatabase(this).getSnapshot(inspection.snapshot!!)!!
                                val ttp = getDatabase(this).getTtp(snapshot.ttp)!!
                                if (ttp.type != TtpType.IMPERSONAL_TTP) {
                                    penalty = 0.0
                                }
                            }
                            else -> {
                                penalty = 0.0
                            }
                        }
                    }
                }

                // Without a personal-data step, the identity type sent to the screen falls back to
                // CODE_WITHOUT_IDENTITY, and paid falls back to false when there was no penalty
                // step.
                confirmInspectionFragment = ConfirmInspectionFragment.newInstance(
                        inspection.irregularity.name,
                        inspection.type.name,
                        personalDataFragment?.personalData?.type?.name ?: PersonalDataType.CODE_WITHOUT_IDENTITY.name,
                        penalty,
                        penaltyFragment?.paid ?: false,
                        commentFragment.comment,
                        inspection.created)
            }

            it.replace(R.id.home, confirmInspectionFragment!!, "confirmInspection")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Passes the current printer item, or null when not connected, so PrinterFragment can show
     * which printer is active. It is also reached from printTicket when there is no connection.
     */
    private fun showPrinterConfiguration() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)

            printerFragment = PrinterFragment.newInstance(datecsManager?.btItem)
            it.replace(R.id.home, printerFragment!!, "printer")
            it.addToBackStack(null)
            it.commit()
        }
    }

    private fun showSerialNumber() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, BlackListFragment.newInstance(BlackListFragment.INSPECTION_QUERY), "blackList")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * First step of a manual TTP check. onTypeSelected receives the choice and sets the row's
     * inspection type.
     */
    private fun showTtpType() {
        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            it.replace(R.id.home, TtpTypeFragment(), "ttpType")
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * Called when the user picks a printer. It reconnects only when the picked item differs from
     * the current manager's item, so picking the connected printer again does nothing.
     */
    override fun btConnected(btItem: BTItem) {
        if (datecsManager?.btItem != btItem) {
            datecsManager?.disconnect()
            datecsManager = null
            datecsManager = DatecsManager(btItem, this, this)
            datecsManager?.connect()
        }
    }

    override fun confirmInspection() {
        saveAndRegister()
    }

    override fun rejectInspection() {
        showMainScreen()
    }

    /**
     * With a printer connected, it chooses the passenger or inspector ticket layout and prints the
     * current row, with personal data when available. With no printer, it opens printer
     * configuration instead.
     */
    override fun printTicket(passenger: Boolean) {
        datecsManager?.also {
            info("We have a BT printer")
            it.iTicket = if (passenger) {
                PassengerTicket(this)
            } else {
                InspectorTicket(this)
            }
            it.printTicket(inspectionRow!!, personalDataFragment?.personalData)
        } ?: run {
            showPrinterConfiguration()
        }
    }

    override fun checkedInspection() {
        showMainScreen()
    }

    override fun onPreExecuteReadDnieTask() {
        personalDataFragment?.also {
            if (it.isVisible) {
                it.showBackgroundTaskDialog(resources.getString(R.string.starting_reading_dnie))
            }
        }
    }

    /**
     * Copies the identity fields read by the headless reader into the visible personal-data form,
     * using empty strings for missing values. Nothing is copied when the read failed or the form
     * is no longer visible.
     */
    override fun onPostExecuteReadDnieTask(result: Boolean) {
        personalDataFragment?.also {
            if (it.isVisible) {
                if (result) {
                    it.showBackgroundTaskDialog(resources.getString(R.string.finishing_reading_dnie), true, result)
                    it.setIdentifier(readDnieHeadlessFragment?.identifier ?: "")
                    it.setName(readDnieHeadlessFragment?.publicName ?: "")
                    it.setSurname(readDnieHeadlessFragment?.surname ?: "")
                    it.setBirthday(readDnieHeadlessFragment?.publicBirthDate ?: "")
                    it.setAddress(readDnieHeadlessFragment?.address ?: "")
                    it.setCity(readDnieHeadlessFragment?.city ?: "")
                    it.setProvince(readDnieHeadlessFragment?.province ?: "")
                } else {
                    it.showBackgroundTaskDialog(resources.getString(R.string.error_reading_dnie), true, result)
                }
            }
        }
    }

    override fun onPreExecuteLogoutTask() {
        info("Pre execute logout task")
    }

    /**
     * Only a successful logout closes the activity, which in turn clears the session in onDestroy.
     * A failed or cancelled logout leaves the user on the current screen.
     */
    override fun onPostExecuteLogoutTask(result: Boolean) {
        info("Post execute logout task $result")
        if (result) {
            finish()
        }
    }

    override fun onCancelledLogoutTask(result: Boolean) {
        info("Cancelled $result")
    }

    override fun updateLicense() {
        showConfigurationLicense()
    }

    override fun updateLine() {
        showConfigurationLine()
    }

    override fun updateStop() {
        showConfigurationStop()
    }

    /**
     * Entry point after a card read. It stores the row and pushes the result screen as
     * "inspectionResult", the name that showMainScreen pops back to and that irregularitySelected
     * and showMainScreen look for by tag.
     */
    override fun resultInspection(inspectionRow: InspectionRow) {
        this.inspectionRow = inspectionRow

        supportFragmentManager.beginTransaction().also {
            it.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
            inspectionResultFragment = InspectionResultFragment.newInstance(inspectionRow)
            it.replace(R.id.home, inspectionResultFragment!!, "inspectionResult")
            it.addToBackStack("inspectionResult")
            it.commit()
        }
    }

    override fun startManualInspection() {
        showTicketManual()
    }

    /**
     * Ends configuration by popping the lowest configuration entry found, inclusively. It tries
     * the license entry first, then line, then stop, so a chain started at the license screen is
     * removed all at once.
     */
    override fun selectedStop(license: String, line: Line, stop: Stop) {
        if (!supportFragmentManager.popBackStackImmediate("loadingLicense", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
            if (!supportFragmentManager.popBackStackImmediate("loadingLine", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                supportFragmentManager.popBackStackImmediate("loadingStop", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    /**
     * Stores the comment on the row before confirmation. This is the only path to
     * showConfirmInspection, which reads commentFragment again.
     */
    override fun commentHasBeenSet() {
        inspectionRow!!.comment = commentFragment.comment
        showConfirmInspection()
    }

    /**
     * Manual TTP path: TTP type, then serial-number blacklist check (isInBlackList), then decision
     * or personal data.
     */
    override fun inspectionOnTTP(inspectionRow: InspectionRow) {
        this.inspectionRow = inspectionRow
        showTtpType()
    }

    override fun inspectionOnOrdinaryTicket(inspectionRow: InspectionRow) {
        this.inspectionRow = inspectionRow
        showDecision()
    }

    override fun inspectionOnIrregularityD(inspectionRow: InspectionRow) {
        this.inspectionRow = inspectionRow
        showPersonalData()
    }

    override fun ttpBlackList() {
        showBlackList()
    }

    /**
     * Only a row that is not TTP is marked OK and written here. A TTP row goes to saveAndRegister
     * unchanged, keeping whatever irregularity it already has.
     */
    override fun inspectionOk() {
        when {
            inspectionRow == null -> Unit
            inspectionRow!!.type == InspectionType.TTP -> Unit
            else -> {
                inspectionRow!!.irregularity = IrregularityType.OK
                getDatabase(this).insert(inspectionRow!!)
            }
        }

        saveAndRegister()
    }

    override fun inspectionNok() {
        showIrregularityManual()
    }

    override fun checkedManualInspectionWithoutIrregularity() {
        showMainScreen()
    }

    /**
     * Applies the manual irregularity choice. When a result screen is in the fragment manager, it
     * sets the penalty to 80.0 for set B or 0.0 otherwise, updates that screen and pops back to
     * it. Otherwise it continues the manual flow by set.
     */
    override fun irregularitySelected() {
        inspectionRow!!.apply {
            irregularity = irregularityManualFragment.selected
            if (supportFragmentManager.findFragmentByTag("inspectionResult") != null) {
                penalty = if (irregularity.set == IrregularitySetType.B) {
                    80.0
                } else {
                    0.0
                }

                inspectionResultFragment!!.also { irf ->
                    irf.setIrregularity(irregularityManualFragment.selected)
                    supportFragmentManager.popBackStack()
                }
            } else {
                // Set A, C and D go to personal data with no penalty. Set B gets 80.0 and the
                // penalty screen.
                when {
                    irregularity.set == IrregularitySetType.A || irregularity.set == IrregularitySetType.D || irregularity.set == IrregularitySetType.C -> {
                        penalty = 0.0
                        showPersonalData()
                    }
                    irregularity.set == IrregularitySetType.B -> {
                        penalty = 80.0
                        showPenalty()
                    }
                    // OK is checked after the set checks, so it reaches this branch only when its
                    // set is none of A, B, C or D. Anything left over shows a Toast and returns to
                    // the main screen.
                    irregularity == IrregularityType.OK -> {
                        showMainScreen()
                    }
                    else -> {
                        Toast.makeText(this@HomeActivity, "Tipo de irregularidad desconocido", Toast.LENGTH_SHORT).show()
                        showMainScreen()
                    }
                }
            }
        }
    }

    /**
     * Copies paid and vending from the penalty screen. A zero penalty becomes 80.0. A paid penalty
     * skips personal data and goes to comments, and an unpaid one collects personal data first.
     */
    override fun penaltyHasBeenSet() {
        inspectionRow!!.also { inspection ->
            inspection.paid = penaltyFragment!!.paid
            inspection.vending = penaltyFragment!!.vending
            if (inspection.penalty == 0.0) {
                inspection.penalty = 80.0
            }
            if (penaltyFragment!!.paid) {
                showComments()
            } else {
                showPersonalData()
            }
        }
    }

    /**
     * Called with the blacklist result for a manually entered serial. It records a card and
     * snapshot for it, links the snapshot to the row, and picks the next screen.
     */
    override fun isInBlackList(flag: Boolean, serial: String) {
        val date = Date()
        val tarjeta = Tarjeta().also {
            it.cardNumber = null
            it.numChip = serial
            // Start and end of validity are both set to the same current moment.
            it.fechaInicioValidez = date
            it.fechaFinalValidez = date
            // The card type follows the type chosen in onTypeSelected. TTP_MANUAL_PERSONAL gives
            // PERSONAL_TTP, and anything else gives IMPERSONAL_TTP.
            it.tipoTarjeta = if (inspectionRow!!.type == InspectionType.TTP_MANUAL_PERSONAL) {
                TtpType.PERSONAL_TTP.type
            } else {
                TtpType.IMPERSONAL_TTP.type
            }
        }
        // The card is inserted first, and the value returned by that insert is inserted again to
        // obtain the snapshot whose id the row keeps.
        val snapshot = getDatabase(this).insert(getDatabase(this).insert(tarjeta))
        inspectionRow!!.apply {
            this.snapshot = snapshot.id

            // A blacklisted serial sets irregularity C6 and goes straight to personal data.
            // Otherwise the inspector picks the outcome on the decision screen.
            if (flag) {
                irregularity = IrregularityType.C6
                showPersonalData()
            } else {
                showDecision()
            }
        }
    }

    /**
     * Stores the row if it has no id yet, builds an InspeccionRequest from the row, session and
     * personal data, and sends it through the SDK. Both send paths report back through
     * finalizeInspeccion.
     */
    private fun saveAndRegister(intent: Intent? = null) {
        // A row without an operationCounter is treated as not yet known to the database. For a TTP
        // row, that sends it down the confirmation path.
        val existInspection = if (inspectionRow?.operationCounter != null) {
            getDatabase(this).existInspection(inspectionRow?.operationCounter)
        } else {
            false
        }

        // The row returned by insert replaces the held one. finalizeInspeccion checks its id again
        // to choose between insert and update.
        if (inspectionRow!!.id == 0L) {
            inspectionRow = getDatabase(this).insert(inspectionRow!!)
        }

        // Only a TTP row not already stored under its operationCounter uses the confirmation call
        // with the NFC intent. Manual types and already stored TTP rows use the manual call.
        if (inspectionRow!!.type == InspectionType.TTP && !existInspection) {
            val inspeccionRequest = InspeccionRequest()

            inspeccionRequest.momentoPago =
                    if (inspectionRow!!.vending) {
                        "05"
                    } else {
                        "00"
                    }

            inspeccionRequest.numeroViajeros = inspectionRow!!.passengers.toString()
            inspeccionRequest.zonaTarifa = inspectionRow!!.rate
            // Reads the "maxTripTime" configuration of the logged-in user's operator. A missing
            // operator or configuration entry throws through the !! operators.
            inspeccionRequest.timeMaxTrip = getDatabase(this).getConfiguration(getDatabase(this).getOperator(CrtmApplication.instance.userRow!!.operator)!!, "maxTripTime")!!.value
            inspeccionRequest.dinsTerminal = CrtmApplication.instance.deviceId
            inspeccionRequest.idInspector = CrtmApplication.instance.userRow!!.userName
            val bus = CrtmApplication.instance.vehicle!!
            val parada = CrtmApplication.instance.stop!!.idParada
            val linea = CrtmApplication.instance.line!!.idLinea!!
            // operadora is the first two characters of the inspector's userName, so userName must
            // have at least two characters or substring throws.
            val operadora = CrtmApplication.instance.userRow?.userName?.substring(0, 2)!!
            inspeccionRequest.tdSalePoint =
                    TdPayPoint.getTdPayPointBus(
                            bus,
                            parada,
                            linea,
                            operadora
                    )
            // A paid penalty is halved with integer division after truncating to Int, then
            // zero-padded to 8 digits. Example: 80.0 paid gives 40 and "00000040", 80.0 unpaid
            // gives "00000080", and 75.0 paid gives 37.
            val multaAplicada =
                    if (inspectionRow!!.paid) {
                        (inspectionRow!!.penalty.toInt() / 2)
                    } else {
                        (inspectionRow!!.penalty.toInt())
                    }

            inspeccionRequest.multaAplicada = multaAplicada.toString().padStart(8, '0')
            inspeccionRequest.multaPagada = inspectionRow!!.paid.toString()
            inspeccionRequest.accion =
                    if (inspectionRow!!.paid) {
                        "01"
                    } else {
                        "00"
                    }

            // The irregularity's type code is left-padded with '0' to at least 2 characters.
            inspeccionRequest.resultadoInspeccion = inspectionRow!!.irregularity.type.padStart(2, '0')
            // Built from the device id followed by the creation time in whole seconds. Example:
            // created 12345678 ms gives 12345, appended to the device id.
            inspeccionRequest.idInspeccion = "${CrtmApplication.instance.deviceId!!}${inspectionRow!!.created / 1000}"
            inspeccionRequest.observaciones = inspectionRow!!.comment
            // Identity fields are sent only when a personal-data step ran and the penalty is
            // unpaid. personalData must then be non-null.
            if (personalDataFragment != null && !inspectionRow!!.paid) {
                inspeccionRequest.userFirstName = personalDataFragment!!.personalData!!.name
                inspeccionRequest.userLastName1 = personalDataFragment!!.personalData!!.surname
                inspeccionRequest.userLastName2 = personalDataFragment!!.personalData!!.surname
                inspeccionRequest.userIdType = personalDataFragment!!.personalData!!.type.type
                inspeccionRequest.userId = personalDataFragment!!.personalData!!.identifier
                inspeccionRequest.userBirthDate = personalDataFragment!!.personalData!!.birthDate
                inspeccionRequest.userResidenceAddress = personalDataFragment!!.personalData!!.address
                inspeccionRequest.userResidenceCity = personalDataFragment!!.personalData!!.city
                inspeccionRequest.fuenteDatos = personalDataFragment!!.personalData!!.sourceType.value
            }
            // Date and time are formatted separately from the same creation timestamp, in the
            // device's default locale and time zone.
            inspeccionRequest.fechaInspeccion = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(inspectionRow!!.created)
            inspeccionRequest.horaInspeccion = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(inspectionRow!!.created)
            // The NFC intent is passed on here, so the SDK can work with the tag that triggered
            // the confirmation.
            ZaltetroBITSDK.getInstance().initInspeccionConfirmacion(CrtmApplication.instance.jwt!!, inspeccionRequest, intent, this)
        } else {
            // The manual request mirrors the confirmation request, and adds desfireSerial and
            // operationCounter.
            val inspeccionRequest = InspeccionRequest()
            inspeccionRequest.momentoPago =
                    if (inspectionRow!!.vending) {
                        "05"
                    } else {
                        "00"
                    }

            // The serial comes from the TTP linked to the row's snapshot. When there is no
            // snapshot or TTP, the fixed fallback string is sent.
            inspeccionRequest.desfireSerial = getDatabase(this).getTtp(getDatabase(this).getSnapshot(inspectionRow!!.snapshot)?.ttp)?.serialNumber ?: "04AAAAAAAAAAAA"
            inspeccionRequest.numeroViajeros = inspectionRow!!.passengers.toString()
            inspeccionRequest.zonaTarifa = inspectionRow!!.rate
            inspeccionRequest.timeMaxTrip = getDatabase(this).getConfiguration(getDatabase(this).getOperator(CrtmApplication.instance.userRow!!.operator)!!, "maxTripTime")!!.value
            inspeccionRequest.dinsTerminal = CrtmApplication.instance.deviceId
            inspeccionRequest.idInspector = CrtmApplication.instance.userRow!!.userName
            val bus = CrtmApplication.instance.vehicle!!
            val parada = CrtmApplication.instance.stop!!.idParada
            val linea = CrtmApplication.instance.line!!.idLinea!!
            val operadora = CrtmApplication.instance.userRow?.userName?.substring(0, 2)!!
            inspeccionRequest.tdSalePoint =
                    TdPayPoint.getTdPayPointBus(
                            bus,
                            parada,
                            linea,
                            operadora
                    )
            val multaAplicada =
                    if (inspectionRow!!.paid) {
                        (inspectionRow!!.penalty.toInt() / 2)
                    } else {
                        (inspectionRow!!.penalty.toInt())
                    }

            inspeccionRequest.multaAplicada = multaAplicada.toString().padStart(8, '0')
            inspeccionRequest.multaPagada = inspectionRow!!.paid.toString()
            inspeccionRequest.accion =
                    if (inspectionRow!!.paid) {
                        "01"
                    } else {
                        "00"
                    }

            inspeccionRequest.resultadoInspeccion = inspectionRow!!.irregularity.type.padStart(2, '0')
            inspeccionRequest.idInspeccion = "${CrtmApplication.instance.deviceId!!}${inspectionRow!!.created / 1000}"
            inspeccionRequest.observaciones = inspectionRow!!.comment
            if (personalDataFragment != null && !inspectionRow!!.paid) {
                inspeccionRequest.userFirstName = personalDataFragment!!.personalData!!.name
                inspeccionRequest.userLastName1 = personalDataFragment!!.personalData!!.surname
                inspeccionRequest.userLastName2 = personalDataFragment!!.personalData!!.surname
                inspeccionRequest.userIdType = personalDataFragment!!.personalData!!.type.type
                inspeccionRequest.userId = personalDataFragment!!.personalData!!.identifier
                inspeccionRequest.userBirthDate = personalDataFragment!!.personalData!!.birthDate
                inspeccionRequest.userResidenceAddress = personalDataFragment!!.personalData!!.address
                inspeccionRequest.userResidenceCity = personalDataFragment!!.personalData!!.city
                inspeccionRequest.fuenteDatos = personalDataFragment!!.personalData!!.sourceType.value
            }
            inspeccionRequest.operationCounter = inspectionRow!!.operationCounter
            inspeccionRequest.fechaInspeccion = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(inspectionRow!!.created)
            inspeccionRequest.horaInspeccion = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(inspectionRow!!.created)
            // The manual call gets no intent and works only from the request fields.
            ZaltetroBITSDK.getInstance().initInspeccionManual(CrtmApplication.instance.jwt!!, inspeccionRequest, this)
        }
    }

    /**
     * SDK result handler. The row is marked sent and stored only when the operation succeeded and
     * STATUS matches the OK code. Every outcome shows its message on whichever of the result,
     * confirm or decision screens is visible.
     */
    override fun finalizeInspeccion(response: HashMap<String, String>?, operation: BITInfoOperation?) {
        if (operation != null && operation.isSuccess) {
            if (response != null) {
                // The switch reads the "STATUS" entry of the response map. A missing key gives
                // null, which falls through to the generic error branch.
                when (response["STATUS"]) {
                    CrtmApiServiceResponseCode.OK.status -> {
                        // The labelled apply is needed because inspectionRow is both the receiver
                        // here and reassigned inside. An unsaved row is inserted, and a saved one
                        // is updated with sent = true.
                        inspectionRow!!.apply apply@{
                            sent = true
                            if (this@apply.id == 0L) {
                                inspectionRow = getDatabase(this@HomeActivity).insert(inspectionRow!!)
                            } else {
                                getDatabase(this@HomeActivity).update(this@apply)
                            }
                        }
                        inspectionResultFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("La inspección ha sido enviada correctamente", true, true)
                            }
                        }
                        confirmInspectionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("La inspección ha sido enviada correctamente", true, true)
                            }
                        }
                        manualDecisionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("La inspección ha sido enviada correctamente", true, true)
                            }
                        }
                    }
                    "EF" -> {
                        // The "EF" status gets its own session-time message asking the inspector
                        // to start the inspection again. It leaves the row unsent.
                        info("Confirmación con status erróneo ${response["STATUS"]}")
                        inspectionResultFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Ha superado el tiempo de sesión. Deberá iniciar de nuevo la inspección. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                        confirmInspectionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Ha superado el tiempo de sesión. Deberá iniciar de nuevo la inspección. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                        manualDecisionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Ha superado el tiempo de sesión. Deberá iniciar de nuevo la inspección. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                    }
                    else -> {
                        // Any other status shows the SDK's operation code and message so the
                        // inspector can retry.
                        info("Confirmación con status erróneo ${response["STATUS"]}")
                        inspectionResultFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation.code} - ${operation.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                        confirmInspectionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation.code} - ${operation.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                        manualDecisionFragment?.also {
                            if (it.isVisible) {
                                it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation.code} - ${operation.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                            }
                        }
                    }
                }
            } else {
                // A successful operation with no response map only asks the user to try again.
                inspectionResultFragment?.also {
                    if (it.isVisible) {
                        it.showBackgroundTaskDialog("Por favor, inténtelo de nuevo. Gracias", true, false)
                    }
                }
                confirmInspectionFragment?.also {
                    if (it.isVisible) {
                        it.showBackgroundTaskDialog("Por favor, inténtelo de nuevo. Gracias", true, false)
                    }
                }
                manualDecisionFragment?.also {
                    if (it.isVisible) {
                        it.showBackgroundTaskDialog("Por favor, inténtelo de nuevo. Gracias", true, false)
                    }
                }
            }
        } else {
            // A failed or null operation shows its code and message. With a null operation both
            // print as "null".
            inspectionResultFragment?.also {
                if (it.isVisible) {
                    it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation?.code} - ${operation?.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                }
            }
            confirmInspectionFragment?.also {
                if (it.isVisible) {
                    it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation?.code} - ${operation?.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                }
            }
            manualDecisionFragment?.also {
                if (it.isVisible) {
                    it.showBackgroundTaskDialog("Se ha producido un error en el registro de la inspección, ${operation?.code} - ${operation?.message}. Por favor, inténtelo de nuevo. Gracias", true, false)
                }
            }
        }
    }

    /**
     * Any TTP type other than IMPERSONAL_TTP is recorded as TTP_MANUAL_PERSONAL. The next step is
     * the serial-number check in INSPECTION_QUERY mode, which answers through isInBlackList.
     */
    override fun onTypeSelected(ttpType: TtpType) {
        if (ttpType != TtpType.IMPERSONAL_TTP) {
            inspectionRow!!.type = InspectionType.TTP_MANUAL_PERSONAL
        } else {
            inspectionRow!!.type = InspectionType.TTP_MANUAL_IMPERSONAL
        }
        showSerialNumber()
    }
}
