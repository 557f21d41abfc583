package ai.selrira.chief.chat

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.signIn
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ask

/** CH34-CH38: the Waiting door and Activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WaitingAndActivityTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private val ada get() = server.account(ChiefAtHand.EMAIL)

    /** Signs in and leaves the Chief chat the first run opens for the shell's doors. */
    private fun toDoors() {
        signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
    }

    /** CH34: what an agent asks waits in the Waiting door, with its count; answering it moves it to Answered today. */
    @Test fun anAgentsQuestionWaitsUntilAnswered() {
        toDoors()
        ask(server, ada, "Builder", "May I run the tests on your laptop?", listOf("Allow", "Deny"))
        tap(rule, "Waiting")
        waitFor(rule, "May I run the tests on your laptop?")
        tap(rule, "Allow")
        waitFor(rule, "Answered today · 1".uppercase())
        waitFor(rule, "Allow · now")
        assertEquals(JsonPrimitive("Allow"), ada.list("asks").single()["answer"])
    }
}
