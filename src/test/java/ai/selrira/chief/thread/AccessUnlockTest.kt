package ai.selrira.chief.thread

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.spaces.ScreenLock
import android.app.Activity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Party

/** Chief's ask for access, given for good (ongoing) only once the device's owner confirms it with the screen lock. */
@RunWith(RobolectricTestRunner::class)
class AccessUnlockTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada = server.account(ChiefAtHand.EMAIL)

    /** Ada signs in; Chief asks her for access to her calendar (as the driver's `as "Chief" asks-access …`), and she
     *  picks "Always allow" under More options. Gives the card's id. */
    private fun alwaysAllow(): String {
        ChiefAtHand.signIn(rule)
        server.others.getValue("asks-access")(Party(server, ada, "Chief", listOf("Read your calendar")))
        waitFor(rule, "Read your calendar")
        tap(rule, "More options")
        tap(rule, "Always allow")
        return ada.list("cards").single()["id"]!!.jsonPrimitive.content
    }

    private fun answer(id: String) = ada.list("cards").single { it["id"]!!.jsonPrimitive.content == id }["answer"]?.jsonPrimitive?.content

    /** Without a screen lock, ongoing access is refused with the reason, and the card stays unanswered. */
    @Test fun refusesOngoingAccessWithoutAScreenLock() {
        val id = alwaysAllow()
        waitFor(rule, "Set a device screen lock to confirm ongoing access. Access was not granted.")
        assertEquals(null, answer(id))
        assertEquals(null, shadowOf(rule.activity).peekNextStartedActivityForResult())
    }

    /** With a screen lock, the credential screen opens; once Ada confirms there, the stand-in has her answer. */
    @Test fun grantsOngoingAccessOnceConfirmed() {
        ScreenLock.set()
        val id = alwaysAllow()
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", asked.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, null) }
        rule.waitUntil(10_000) { answer(id) == "standing" }
    }
}
