/*
 * Tests the ZaltetroBITSDK singleton as the app configures it: its service URL, the session time,
 * and a new session id for each card read. Also tests locks requested through initBloqueo,
 * checking their outcomes and the Bloqueo calls recorded by BitServiceStandIn. It inherits the
 * screen and card helpers from AppTest.
 */
package com.zaltetro.crtm.inspeccion

import com.welretec.bitclient.BitApiClient
import com.zaltetro.bitsdk.BITInfoOperation
import com.zaltetro.bitsdk.ZaltetroBITSDK
import com.zaltetro.crtm.inspeccion.CardInspectionTest.Companion.REFUSED
import com.zaltetro.crtm.inspeccion.CardInspectionTest.Companion.VALID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standins.BitServiceStandIn
import standins.Cards

class BitSdkTest : AppTest() {

    /**
     * A getter, so every use reads the current singleton. The second test swaps that instance out.
     */
    private val sdk get() = ZaltetroBITSDK.getInstance()

    /** A lock asked by a caller of the SDK, with the card [tagId], and the outcome handed to its callback. */
    private fun lock(title: String, tagId: String = VALID): BITInfoOperation {
        // The callback may arrive later, so settle waits until it has set outcome before it is
        // returned.
        var outcome: BITInfoOperation? = null
        sdk.initBloqueo(CrtmApplication.instance.jwt, Cards.tagIntent(home, tagId), "LOCK", title) { _, op -> outcome = op }
        settle { outcome != null }
        return outcome!!
    }

    @Test
    fun theSdkStartsOnTheServiceUrlAndACardSessionLastsItsSessionTimeUntilTheNextCard() {
        assertTrue(sdk.isInitialized())
        assertEquals(BuildConfig.CRTM_API_URL, sdk.getUrl())
        assertEquals(5, sdk.getSessionTime())
        // Zero is rejected and the previous value of 5 is kept.
        sdk.setSessionTime(0)
        assertEquals("a session time must be positive", 5, sdk.getSessionTime())
        sdk.setSessionTime(2)

        val start = System.currentTimeMillis()
        inspectCard(VALID)
        // With a session time of 2, the expiry is 2 minutes (120000 ms) after a moment that falls
        // between the start of the test and now.
        assertTrue(BitApiClient.getInstance().sessionExpiry - 120_000 in start..System.currentTimeMillis())
        assertFalse(sdk.isSessionExpired())
        val session = sdk.getSessionId()
        assertTrue(session.matches(Regex("[0-9A-F]{32}")))

        // A refused card read from the TTP screen must still start a new session of its own.
        home.onBackPressed()
        settle { shown("inspectionTtp") }
        tapCard(REFUSED)
        settle { taskDialogText()?.startsWith("Error") == true }
        assertNotEquals("each card starts its own session", session, sdk.getSessionId())
        assertFalse("and its own session time", sdk.isSessionExpired())
    }

    @Test
    fun aCallerIsRefusedATitleThatCannotBeLockedAndAnyCallBeforeInit() {
        inspectCard(VALID)
        val refused = lock("2")
        assertEquals(listOf(false, "A2", "El identificador es un valor inválido."),
                listOf(refused.isSuccess, refused.code, refused.message))
        assertEquals("STATUS=EF\nErrDescriptionIface=A2", BitServiceStandIn.calls().last().answer)

        val initialised = ZaltetroBITSDK.instance
        // With no instance, lock fails locally with code 001. The instance is restored in finally,
        // so an assertion failure cannot leave the SDK uninitialised.
        ZaltetroBITSDK.instance = null
        try {
            assertEquals(listOf(false, "001"), lock("1").let { listOf(it.isSuccess, it.code) })
        } finally {
            ZaltetroBITSDK.instance = initialised
        }
        assertEquals("nothing sent before init", 2, BitServiceStandIn.calls().count { it.op == "Bloqueo" })
    }
}
