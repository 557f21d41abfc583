package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.Lifecycle
import android.content.Intent
import stubs.asksFirstQuestions
import stubs.signedIn
import stubs.waitsOnGoogle

/** WO3: the first day's team invitation, opened by chief://invitations, sends the typed addresses; the first run's
 *  welcome connects Google; Chief's first questions are answered in the Chief conversation. */
@RunWith(RobolectricTestRunner::class)
class FirstDayTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun invitesTheTeam() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://invitations")
        waitFor(rule, "20 invites left")
        type(rule, "Their emails", "grace@example.com, alan@example.com")
        tap(rule, "Send invites")
        waitFor(rule, "Invites are on their way. You'll hear when someone joins.")
        waitFor(rule, "18 invites left")
        assertEquals(listOf(JsonPrimitive("grace@example.com"), JsonPrimitive("alan@example.com")),
            server.account(ChiefAtHand.EMAIL).list("teamInvites").map { it["email"] })
    }

    /** Taps "Connect Google" and gives the page the browser was asked to open. */
    private fun googlePage(): String {
        tap(rule, "Connect Google")
        var page: Intent? = null
        rule.waitUntil(5_000) { (shadowOf(rule.activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)?.also { page = it } != null }
        return page!!.data.toString()
    }

    private fun backFromBrowser() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /** The welcome's "Connect Google" opens Google's page in the browser; coming back before Google is done says so;
     *  once Google is done there and the person comes back to the app, the first run goes on. */
    @Test fun connectsGoogleOnTheFirstRun() {
        waitsOnGoogle(server.account(ChiefAtHand.EMAIL))
        waitFor(rule, "Welcome back")
        type(rule, "Email", ChiefAtHand.EMAIL)
        tap(rule, "Use an existing password")
        type(rule, "Password", ChiefAtHand.PASSWORD)
        tap(rule, "Sign in")
        googlePage()
        backFromBrowser()
        waitFor(rule, "Google isn't connected yet: the sign-in stopped before Google finished, so nothing changed. Connect Google again whenever you're ready, or skip for now.")
        signedIn(googlePage())
        backFromBrowser()
        waitFor(rule, "Open chat")
    }

    /** The first run opens the Chief conversation on the card of first questions: a tapped answer moves the card on;
     *  "Something else" starts the person's own words in the composer. */
    @Test fun answersTheFirstQuestions() {
        val ada = server.account(ChiefAtHand.EMAIL)
        asksFirstQuestions(ada)
        ChiefAtHand.signIn(rule)
        tap(rule, "I build software")
        waitFor(rule, "What should Chief take off your hands first?")
        assertEquals(JsonPrimitive("build"), ada.list("firstDay").last()["answer"])
        tap(rule, "Something else")
        waitFor(rule, "I'd say ")
    }
}
