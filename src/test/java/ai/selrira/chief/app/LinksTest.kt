package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.joinToken
import stubs.madeSpace
import stubs.shellOf

/** SH16–SH19: links opened from outside the app while signed in. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** SH16: a place link opens the place; a conversation link for someone else is refused. */
    @Test fun aChiefLinkOpensItsPlaceAndAnotherAccountsIsRefused() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://manage")
        waitFor(rule, "You, notifications, your Chief")
        open(rule, "chief://chat?conversation=${UUID.randomUUID()}&user_id=${UUID.randomUUID()}")
        waitFor(rule, "That link belongs to another Chief account.")
    }

    /** SH17: a space's join link on this server lets the person in and opens the space. */
    @Test fun aJoinLinkOnTheServerJoinsTheSpace() {
        val space = madeSpace(server, server.account("grace@example.com"), "Garden club")
        ChiefAtHand.signIn(rule)
        open(rule, "${server.origin}/join/${joinToken(server, server.account(ChiefAtHand.EMAIL), space)}")
        waitFor(rule, "Garden club")
    }

    /** SH18 and SH19: a message link fills Chief's composer; a test notification's link confirms it and opens the settings. */
    @Test fun aMessageLinkFillsTheComposerAndATestLinkIsConfirmed() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://message?target=chief&draft=Plan%20my%20week")
        waitFor(rule, "Plan my week")
        val account = server.account(ChiefAtHand.EMAIL)
        val test = UUID.randomUUID().toString()
        shellOf(account).tests[test] = "sent" // the server pushed a test notification, which the person opened
        open(rule, "chief://notifications?user_id=${account.id}&test=$test")
        waitFor(rule, "Include message previews")
        assertEquals("opened", shellOf(account).tests[test])
    }
}
