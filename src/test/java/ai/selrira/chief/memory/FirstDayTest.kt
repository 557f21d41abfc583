package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import ai.selrira.chief.app.throughGoogle
import ai.selrira.chief.app.throughMail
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
import stubs.signedIn

/** The first day: the team invitation, opened by chief://invitations, sends the typed addresses; after a Google
 *  sign-in the first run's welcome connects Google; a new account answers Chief's first questions in the Chief
 *  conversation. */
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
        throughGoogle(rule)
        googlePage()
        backFromBrowser()
        waitFor(rule, "Google isn't connected yet: the sign-in stopped before Google finished, so nothing changed. Connect Google again whenever you're ready, or skip for now.")
        signedIn(googlePage())
        backFromBrowser()
        waitFor(rule, "Open chat")
    }

    /** A new account's first run opens the Chief conversation on the card of first questions: a tapped answer moves
     *  the card on; "Something else" starts the person's own words in the composer. */
    @Test fun answersTheFirstQuestions() {
        throughMail(rule, server, "grace@analytical.example")
        tap(rule, "Open chat")
        tap(rule, "I build software")
        waitFor(rule, "What should Chief take off your hands first?")
        assertEquals(JsonPrimitive("build"), server.account("grace@analytical.example").list("firstDay").last()["answer"])
        tap(rule, "Something else")
        waitFor(rule, "I'd say ")
    }
}
