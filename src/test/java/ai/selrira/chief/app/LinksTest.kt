package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.hasContentDescription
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

    /** SH17: a join link (an App Link, https) of a server other than the app's is not followed, and says why. */
    @Test fun aJoinLinkOfAnotherServerSaysWhichServerTheAppUses() {
        val space = madeSpace(server, server.account("grace@example.com"), "Garden club")
        ChiefAtHand.signIn(rule)
        open(rule, "${server.secureOrigin}/join/${joinToken(server, server.account(ChiefAtHand.EMAIL), space)}")
        waitFor(rule, "That link is for ${server.secureOrigin.removePrefix("https://")}")
    }

    /** SH18 and SH19: a message link fills a draft only for an exact agent session it names; a test notification's
     *  link confirms it and opens the settings. */
    @Test fun aMessageLinkNeedsAnExactSessionAndATestLinkIsConfirmed() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://message?target=chief&draft=Plan%20my%20week")
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasContentDescription("Choose an exact collected agent session before sending.", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        val account = server.account(ChiefAtHand.EMAIL)
        val test = UUID.randomUUID().toString()
        shellOf(account).tests[test] = "sent" // the server pushed a test notification, which the person opened
        open(rule, "chief://notifications?user_id=${account.id}&test=$test")
        waitFor(rule, "All notification settings")
        assertEquals("opened", shellOf(account).tests[test])
    }
}
