package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.content.Intent
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.joinToken
import stubs.chiefConversation
import stubs.conversationOf
import stubs.madeSpace
import stubs.memoryAsk
import stubs.postMessage
import stubs.spacesState
import stubs.shellOf

/** Links opened from outside the app while signed in. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A place link opens the place; a conversation link for someone else is refused. */
    @Test fun aChiefLinkOpensItsPlaceAndAnotherAccountsIsRefused() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://manage")
        waitFor(rule, "You, notifications, your Chief")
        open(rule, "chief://chat?conversation=${UUID.randomUUID()}&user_id=${UUID.randomUUID()}")
        waitFor(rule, "That link belongs to another Chief account.")
    }

    /** A join link (an App Link, https) of a server other than the app's is not followed, and says why. */
    @Test fun aJoinLinkOfAnotherServerSaysWhichServerTheAppUses() {
        val space = madeSpace(server, server.account("grace@example.com"), "Garden club")
        ChiefAtHand.signIn(rule)
        open(rule, "${server.secureOrigin}/join/${joinToken(server, server.account(ChiefAtHand.EMAIL), space)}")
        waitFor(rule, "That link is for ${server.secureOrigin.removePrefix("https://")}")
    }

    /** A message link for Chief puts its words in the Chief conversation's composer; one for an exact
     *  agent session also addresses the words to that session; a test notification's link confirms it and opens
     *  the settings. */
    @Test fun aMessageLinkFillsTheDraftAndATestLinkIsConfirmed() {
        val account = server.account(ChiefAtHand.EMAIL)
        // A session the person's laptop reported to the server.
        account.list("sessionDirectory") += buildJsonObject { put("factKey", "laptop:claude:7f3a"); put("displayName", "Fix the build"); put("harness", "claude") }
        ChiefAtHand.signIn(rule)
        open(rule, "chief://message?target=chief&draft=Plan%20my%20week")
        waitFor(rule, "Plan my week")
        open(rule, "chief://message?target=laptop%3Aclaude%3A7f3a&draft=Rerun%20the%20tests")
        waitFor(rule, "Rerun the tests")
        waitFor(rule, "Fix the build")
        val test = UUID.randomUUID().toString()
        shellOf(account).tests[test] = "sent" // the server pushed a test notification, which the person opened
        open(rule, "chief://notifications?user_id=${account.id}&test=$test")
        waitFor(rule, "All notification settings")
        assertEquals("opened", shellOf(account).tests[test])
    }

    /** An Allow the server holds (a space memory ask, opened from its link) is taken back by the snackbar's Undo,
     *  which calls the undo tool the server named. */
    @Test fun undoTakesBackAHeldAllowThroughTheServersTool() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val space = madeSpace(server, ada, "Garden club")
        val ask = memoryAsk(server, space, ada, "Scout")
        ChiefAtHand.signIn(rule)
        open(rule, "chief://spaces/$space/memory/$ask")
        tap(rule, "ALLOW")
        tap(rule, "Undo")
        val held = spacesState(server).spaces.first { it.id == space }.memoryAsks.first()
        rule.waitUntil(10_000) { held.heldUntil == null }
        assertEquals("waiting", held.status)
    }

    /** In a message, a link citing a message of a space on this server opens that space's discussion in the
     *  app; any other link goes to the browser. */
    @Test fun aSpaceCitationOpensInTheAppAndOtherLinksInTheBrowser() {
        val ada = server.account(ChiefAtHand.EMAIL)
        val space = madeSpace(server, ada, "Garden club")
        val cited = postMessage(server, ada, conversationOf(ada, space)!!["id"]!!.jsonPrimitive.content, "Sow the beans on Friday")
        postMessage(server, ada, chiefConversation(ada)["id"]!!.jsonPrimitive.content,
            "See [the beans](${server.origin}/chat/spaces/$space?around=$cited) or [the almanac](https://example.com/almanac)")
        ChiefAtHand.signIn(rule)
        ChiefAtHand.link(rule, "the almanac")
        val browsed = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/almanac", browsed?.action to browsed?.dataString)
        ChiefAtHand.link(rule, "the beans")
        waitFor(rule, "Sow the beans on Friday")
    }
}
