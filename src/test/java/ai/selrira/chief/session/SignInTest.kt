package ai.selrira.chief.session

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.throughMail
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Launching, signing in with a mailed code or a password, and coming back signed in after a restart. */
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

    /** A new account's first run shows who of its mail domain is here already, before it greets. */
    @Test fun signsInWithAMailedCodeAndWaitsBeforeResending() {
        waitFor(rule, "Welcome back")
        type(rule, "Email", "grace@example.com")
        tap(rule, "Email me a code")
        waitFor(rule, "Code from the mail")
        assertEquals(1, server.mail.size)
        assertTrue(shows("Send another code in 0:"))
        type(rule, "Code from the mail", server.mail.last().substringAfterLast(' '))
        tap(rule, "Sign in")
        waitFor(rule, "Bring your team")
        assertTrue(shows("Ada"))
        tap(rule, "Later")
        waitFor(rule, "You're in, Grace.")
    }

    /** An address the server has mailed as many codes as it may waits as long as the server says. */
    @Test fun anAddressAskingTooOftenWaitsOnTheServer() {
        waitFor(rule, "Welcome back")
        repeat(3) {
            for (email in listOf("grace@example.com", "alan@example.com")) {
                type(rule, "Email", email)
                tap(rule, "Email me a code")
                waitFor(rule, "Code from the mail")
            }
        }
        type(rule, "Email", "grace@example.com")
        tap(rule, "Email me a code")
        waitFor(rule, "Chief has mailed as many codes as it may from here for now. Try again in 10 minutes.")
        assertEquals(6, server.mail.size)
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

    /** A new process reads the sign-in its last one stored, renews the access that ran out meanwhile, and opens
     *  the shell. */
    @Test fun restoresTheSessionInANewProcess() {
        ChiefAtHand.signIn(rule)
        server.expireAccess()
        ChiefAtHand.newProcess(rule)
        waitFor(rule, "Conversations")
        assertTrue(!shows("Welcome back"))
    }
}
