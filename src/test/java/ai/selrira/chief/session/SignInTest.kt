package ai.selrira.chief.session

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SH1, SH4, SH5, SH29: launching, signing in and out against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun launchShowsSignInForTheServerSet() {
        waitFor(rule, "Welcome back")
        assertTrue(shows("Sign in to 127.0.0.1:"))
    }

    @Test fun signsInWithAMailedCodeAndWaitsBeforeResending() {
        waitFor(rule, "Welcome back")
        type(rule, "Email", "grace@example.com")
        tap(rule, "Email me a code")
        waitFor(rule, "Code from the mail")
        assertEquals(1, server.mail.size)
        assertTrue(shows("Send another code in 0:"))
        type(rule, "Code from the mail", server.mail.last().substringAfterLast(' '))
        tap(rule, "Sign in")
        waitFor(rule, "You're in, Grace.")
    }

    @Test fun aWrongMailedCodeIsRefused() {
        waitFor(rule, "Welcome back")
        type(rule, "Email", "grace@example.com")
        tap(rule, "Email me a code")
        waitFor(rule, "Code from the mail")
        type(rule, "Code from the mail", "AAAA-AAAA")
        tap(rule, "Sign in")
        waitFor(rule, "That code isn't right")
    }

    @Test fun signsInWithAPasswordAndShowsTheServersRefusal() {
        waitFor(rule, "Welcome back")
        type(rule, "Email", ChiefAtHand.EMAIL)
        tap(rule, "Use an existing password")
        type(rule, "Password", "not it")
        tap(rule, "Sign in")
        waitFor(rule, "That email and password don't match.")
        type(rule, "Password", ChiefAtHand.PASSWORD)
        tap(rule, "Sign in")
        waitFor(rule, "You're in, Ada.")
    }

    @Test fun restoresTheSessionAfterARestart() {
        ChiefAtHand.signIn(rule)
        server.expireAccess()
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        waitFor(rule, "Conversations")
        assertTrue(!shows("Welcome back"))
    }
}
