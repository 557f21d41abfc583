package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import stubs.Account
import stubs.StandInServer
import stubs.ToolCall
import stubs.joinToken
import stubs.madeCap
import stubs.madeSpace
import stubs.o
import stubs.spacesState

/** What the spaces tests share: Ada (who signs in to the app) and Grace (who acts from her own device). */
internal class SpacesAtHand(val rule: AndroidComposeTestRule<*, *>, val server: StandInServer) {
    val ada: Account = server.account(ChiefAtHand.EMAIL)
    val grace: Account = server.account("grace@example.com")

    /** [who] calls [tool] from their own device, as the app there would. */
    fun act(who: Account, tool: String, vararg args: Pair<String, Any?>): JsonElement =
        server.tools.getValue(tool)(ToolCall(server, who, "their-phone", o(*args), null))

    fun space(name: String) = spacesState(server).spaces.first { it.name == name }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun described(what: String) = rule.onAllNodes(hasContentDescription(what)).fetchSemanticsNodes().isNotEmpty()

    /** Taps [text] in the top-most window (a sheet over the page). */
    fun tapTop(text: String) {
        val m = (hasText(text) or hasContentDescription(text)) and hasClickAction()
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForIdle()
    }

    /** Types [value] into the field of the top-most window. */
    fun typeTop(value: String) {
        rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement(value)
        rule.waitForIdle()
    }

    /** A row showing [text] that has a menu (a long press). */
    fun row(text: String) = hasAnyDescendant(hasText(text, substring = true)) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)

    /** Long-presses the row showing [text] (its menu of actions). */
    fun hold(text: String) {
        waitFor(rule, text)
        rule.onAllNodes(row(text)).onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        rule.waitForIdle()
    }

    /** Lets [seconds] pass on the app's clock (an Undo's window running out). */
    fun later(seconds: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }

    /** Signs Ada in and opens the Spaces place from the conversation list. */
    fun openSpaces() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        rule.waitUntil(10_000) { shows("All spaces") || described("Spaces, Expand") }
        ChiefAtHand.wait(rule, 300)
        if (described("Spaces, Expand")) tap(rule, "Spaces, Expand")
        waitFor(rule, "All spaces")
        tap(rule, "All spaces")
        waitFor(rule, "Find a space")
    }

    /** Opens [name]'s settings from the Spaces place. */
    fun openSettings(name: String) {
        waitFor(rule, name)
        tap(rule, name)
        waitFor(rule, "THIS SPACE")
    }
}

internal fun JsonElement.text(key: String) = ((this as JsonObject)[key] as JsonPrimitive).content

/** Finding, making (also from a draft Chief wrote), joining, naming and leaving spaces, their members, acting as an org. */
@RunWith(RobolectricTestRunner::class)
class SpacesTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    @Test fun listsMySpacesAndFindsOne() {
        madeSpace(server, at.ada, "Launch plan")
        madeSpace(server, at.ada, "Book club")
        at.openSpaces()
        waitFor(rule, "Launch plan")
        assertTrue(at.shows("Book club"))
        type(rule, "Find a space", "book")
        ChiefAtHand.wait(rule, 400)
        waitFor(rule, "Book club")
        assertFalse(at.shows("Launch plan"))
    }

    /** A tag chosen among her spaces narrows the Conversations list's spaces to those carrying it. */
    @Test fun aTagChosenInSpacesNarrowsTheConversationsList() {
        madeSpace(server, at.ada, "Orchard co-op")
        madeSpace(server, at.ada, "Book club")
        at.space("Orchard co-op").tags += "apples"
        at.openSpaces()
        tap(rule, "apples · 1")
        tap(rule, "Back to Conversations")
        waitFor(rule, "All spaces")
        waitFor(rule, "Orchard co-op")
        assertFalse(at.shows("Book club"))
    }

    @Test fun makesASpaceFromAPresetAndInvitesByEmail() {
        at.openSpaces()
        tap(rule, "Add a space")
        type(rule, "Name", "Launch plan")
        tap(rule, "Next: how it works")
        waitFor(rule, "With guests")
        tap(rule, "Team")
        tap(rule, "Next: who's in it")
        // Words that are no address stop it before anything is made.
        type(rule, "Their emails", "grace@example.com, alto at church")
        tap(rule, "Create space")
        waitFor(rule, "alto, at, church aren't email addresses.")
        assertTrue(spacesState(server).spaces.none { it.name == "Launch plan" })
        type(rule, "Their emails", "grace@example.com")
        tap(rule, "Create space")
        waitFor(rule, "Main chat")
        val space = at.space("Launch plan")
        assertEquals("team", space.preset)
        assertEquals(listOf("grace@example.com"), space.invites.map { it.email })
        assertTrue(server.mail.last().contains("/join/cbj_"))
    }

    /** How the space works is written by Chief from Ada's words, in the new space's flow: the preset her words name sets the
     *  space's switches once it is made. */
    @Test fun makesASpaceFromTheSecurityChiefWrites() {
        at.openSpaces()
        tap(rule, "Add a space")
        type(rule, "Name", "Trip")
        tap(rule, "Next: how it works")
        type(rule, "How this space should work, in your words", "Like With guests: friends not on Chief come in")
        tap(rule, "Write a draft")
        waitFor(rule, "How Trip would work")
        waitFor(rule, "People not on Chief can come in as guests")
        tap(rule, "Create space")
        waitFor(rule, "Who's in Trip?")
        tap(rule, "Create space")
        waitFor(rule, "Main chat")
        assertEquals(true, at.space("Trip").on["guests"])
    }

    /** A space Chief drafted from Ada's words, opened from its review link (chief://spaces/new/review/<id>). Made
     *  after Chief changed it, it is refused until read again; then it is made with the people it names. */
    @Test fun makesASpaceChiefDrafted() {
        val draft = at.act(at.ada, "chief_space_draft", "action" to "create", "words" to "Book club\nMonthly reads with Grace")
            .let { (it as JsonObject)["draft"]!!.text("id") }
        at.openSpaces()
        open(rule, "chief://spaces/new/review/$draft")
        waitFor(rule, "Chief is in the space")
        at.act(at.ada, "chief_space_draft", "action" to "update", "draftId" to draft, "version" to 1, "emails" to listOf("grace@example.com"))
        tap(rule, "Create space")
        waitFor(rule, "The draft changed; read it again.")
        open(rule, "chief://spaces/new/review/$draft")
        waitFor(rule, "Who's in: grace@example.com")
        tap(rule, "Create space")
        waitFor(rule, "Main chat")
        assertEquals(listOf("grace@example.com"), at.space("Book club").invites.map { it.email })
    }

    /** Ada renames a draft in its form (saved to the draft), then drops it: it is gone, and no space is made. */
    @Test fun editsADraftThenDropsIt() {
        val draft = at.act(at.ada, "chief_space_draft", "action" to "create", "words" to "Book club")
            .let { (it as JsonObject)["draft"]!!.text("id") }
        at.openSpaces()
        open(rule, "chief://spaces/new/review/$draft")
        tap(rule, "Edit")
        type(rule, "Name", "Reading group")
        tap(rule, "Save")
        waitFor(rule, "Check Reading group before it is made")
        assertEquals("Reading group", spacesState(server).drafts.single().name)
        tap(rule, "Drop it")
        rule.waitUntil(10_000) { spacesState(server).drafts.isEmpty() }
        waitFor(rule, "Find a space")
        assertTrue(spacesState(server).spaces.isEmpty())
    }

    /** In a space made in Ada's org, the conversation's header says whom she's here as; she acts as her personal self
     *  instead, and the cap she brought as Acme stays behind with it. */
    @Test fun actsAsAnotherOrgInASpace() {
        val org = at.act(at.ada, "chief_org_create", "name" to "Acme").let { (it as JsonObject)["org"]!!.text("id") }
        at.act(at.ada, "chief_space_create", "name" to "Trip", "clientRequestKey" to "k1", "org" to org)
        at.act(at.ada, "chief_space_add", "spaceId" to at.space("Trip").id, "capId" to madeCap(at.ada, "Weather").text("capId"))
        at.openSpaces()
        tap(rule, "Back to Conversations")
        tap(rule, "Trip")
        waitFor(rule, "Hosted by Acme · you're here as Acme")
        tap(rule, "Change who you're here as")
        at.tapTop("Personal")
        waitFor(rule, "you're here as Personal")
        waitFor(rule, "Acting as Personal. 1 caps stayed behind.")
        assertEquals("Personal", at.space("Trip").hereAs[at.ada.id]!!.text("name"))
    }

    /** An invitation at the top of the list, accepted (the space joins the list) or declined. */
    @Test fun acceptsOneInvitationAndDeclinesAnother() {
        val trip = madeSpace(server, at.grace, "Trip")
        val club = madeSpace(server, at.grace, "Book club")
        for (id in listOf(trip, club)) at.act(at.grace, "chief_space_invite", "spaceId" to id, "email" to at.ada.email, "clientRequestKey" to id)
        at.openSpaces()
        waitFor(rule, "Grace invited you to Trip")
        tap(rule, "Accept")
        waitFor(rule, "You joined Trip.")
        waitFor(rule, "YOUR SPACES · 1")
        tap(rule, "Decline")
        waitFor(rule, "Declined. Book club isn't in your spaces.")
        assertTrue(at.ada.id in at.space("Trip").members)
        assertTrue(at.ada.id !in at.space("Book club").members && at.space("Book club").invites.isEmpty())
    }

    /** Joining with a pasted link: straight in, or, where the link asks first, waiting for an admin. */
    @Test fun joinsWithALinkOrWaitsWhereItAsksFirst() {
        fun link(name: String, askFirst: Boolean) = at.act(at.grace, "chief_space_share", "spaceId" to madeSpace(server, at.grace, name),
            "askFirst" to askFirst).let { ((it as JsonObject)["link"]!!).text("url") }
        val club = link("Book club", false)
        val trip = link("Trip", true)
        at.openSpaces()
        for (url in listOf(club, trip)) {
            tap(rule, "More for Spaces")
            tap(rule, "Join with a link")
            type(rule, "Paste a space's link", url)
            tap(rule, "Join")
            waitFor(rule, if (url == club) "You're in the space." else "The space's admins are asked to let you in.")
        }
        assertTrue(at.ada.id in at.space("Book club").members)
        assertEquals(listOf(at.ada), at.space("Trip").knocks.map { it.account })
    }

    @Test fun opensASpacesSettingsAndRenamesDescribesAndTagsIt() {
        madeSpace(server, at.ada, "Launch plan")
        at.openSpaces()
        at.openSettings("Launch plan")
        assertTrue(at.shows("PEOPLE · 1"))
        tap(rule, "Name")
        at.typeTop("Spring launch")
        at.tapTop("Save")
        waitFor(rule, "Renamed. Everyone in the space sees its new name.")
        tap(rule, "What it's for")
        at.typeTop("The spring launch")
        at.tapTop("Save")
        waitFor(rule, "Saved. Everyone's agents in the space read this.")
        tap(rule, "Tags")
        type(rule, "launch, clients", "launch, spring")
        at.tapTop("Save")
        waitFor(rule, "Tags saved")
        val space = at.space("Spring launch")
        assertEquals("The spring launch", space.about)
        assertEquals(listOf("launch", "spring"), space.tags)
        // The list of spaces behind the settings has the new name too.
        ChiefAtHand.back(rule)
        waitFor(rule, "YOUR SPACES")
        rule.waitUntil(10_000) { at.shows("Spring launch") && !at.shows("Launch plan") }
        // And its tags among the list's tags.
        waitFor(rule, "spring")
    }

    /** Her own tags are kept as hers, beside the tags everyone in the space sees. */
    @Test fun savesHerOwnTagsBesideTheSpaces() {
        madeSpace(server, at.ada, "Choir")
        at.openSpaces()
        at.openSettings("Choir")
        tap(rule, "Tags")
        type(rule, "launch, clients", "singing")
        type(rule, "follow up", "sundays")
        at.tapTop("Save")
        waitFor(rule, "Your tags saved. Only you see them.")
        assertEquals(listOf("singing"), at.space("Choir").tags)
        assertEquals(listOf("sundays"), at.space("Choir").yourTags[at.ada.id])
    }

    /** A space made in Ada's org can be the org's shelf: switched on, it is one once Undo's window is over. */
    @Test fun makesASpaceItsOrgsShelf() {
        val org = at.act(at.ada, "chief_org_create", "name" to "Acme").let { (it as JsonObject)["org"]!!.text("id") }
        at.act(at.ada, "chief_space_create", "name" to "Trip", "clientRequestKey" to "k1", "org" to org)
        at.openSpaces()
        at.openSettings("Trip")
        waitFor(rule, "Shelf for Acme")
        tap(rule, "Shelf for Acme")
        waitFor(rule, "Made Trip a shelf for Acme")
        at.later(9)
        rule.waitUntil(10_000) { at.space("Trip").shelf }
    }

    @Test fun invitesSomeoneByEmailFromTheSettings() {
        val id = madeSpace(server, at.ada, "Launch plan")
        at.act(at.grace, "chief_space_join", "link" to "/join/" + at.act(at.ada, "chief_space_share", "spaceId" to id)
            .let { ((it as JsonObject)["link"]!!).text("url") }.substringAfterLast('/'))
        at.openSpaces()
        at.openSettings("Launch plan")
        waitFor(rule, "PEOPLE · 2")
        tap(rule, "Invite")
        type(rule, "Their email", "lin@example.com")
        at.tapTop("Invite")
        waitFor(rule, "Invited lin@example.com")
        assertEquals(listOf("lin@example.com"), at.space("Launch plan").invites.map { it.email })
    }

    /** The Go key sends only what the Invite button would: text without an @ stays in the box, and nothing is sent. */
    @Test fun keepsAnAddressWithoutAnAtOnTheGoKey() {
        madeSpace(server, at.ada, "Launch plan")
        at.openSpaces()
        at.openSettings("Launch plan")
        tap(rule, "Invite")
        type(rule, "Their email", "lin")
        ChiefAtHand.enter(rule, "Their email")
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("lin")).fetchSemanticsNodes().isNotEmpty())
    }

    /** An admin's menu on a row (a long press) makes a member an admin, removes them once Undo's window is over, cancels an invitation. */
    @Test fun managesMembersFromTheirRows() {
        val id = madeSpace(server, at.ada, "Launch plan")
        at.act(at.grace, "chief_join_accept", "token" to joinToken(server, at.grace, id))
        at.act(at.ada, "chief_space_invite", "spaceId" to id, "email" to "lin@example.com", "clientRequestKey" to "k1")
        at.openSpaces()
        at.openSettings("Launch plan")
        waitFor(rule, "PEOPLE · 2")
        at.hold("Grace")
        tap(rule, "Make a space admin")
        rule.waitUntil(10_000) { at.space("Launch plan").role(at.grace) == "admin" }
        at.hold("Grace")
        tap(rule, "Remove from the space")
        waitFor(rule, "Removed Grace")
        at.later(9)
        rule.waitUntil(10_000) { at.grace.id !in at.space("Launch plan").members }
        at.hold("lin@example.com")
        tap(rule, "Cancel invitation")
        rule.waitUntil(10_000) { at.space("Launch plan").invites.isEmpty() }
    }

    /** Someone who doesn't run the space gets no menu on another member's row. */
    @Test fun aMemberGetsNoMenuOnOthersRows() {
        val id = madeSpace(server, at.grace, "Trip")
        at.act(at.ada, "chief_join_accept", "token" to joinToken(server, at.ada, id))
        at.openSpaces()
        at.openSettings("Trip")
        waitFor(rule, "PEOPLE · 2")
        waitFor(rule, "Admin")
        assertTrue(rule.onAllNodes(at.row("Grace")).fetchSemanticsNodes().isEmpty())
    }

    /** An admin of the org a space is hosted in oversees it without being in it, until she stops overseeing it. */
    @Test fun stopsOverseeingASpaceOfHerOrg() {
        val org = at.act(at.grace, "chief_org_create", "name" to "Acme").let { (it as JsonObject)["org"]!!.text("id") }
        at.act(at.grace, "chief_org_member_set", "orgId" to org, "email" to at.ada.email, "role" to "admin")
        at.act(at.grace, "chief_space_create", "name" to "Ops", "clientRequestKey" to "k1", "org" to org)
        at.openSpaces()
        at.openSettings("Ops")
        tap(rule, "Stop overseeing")
        waitFor(rule, "Stopped overseeing Ops")
        rule.waitUntil(10_000) { ShadowSystemClock.advanceBy(Duration.ofSeconds(9)); "${at.space("Ops").id}:${at.ada.id}" in spacesState(server).unseen }
        assertTrue(at.ada.id !in at.space("Ops").members)
    }

    /** Leaving takes effect once its 8 s of Undo are over; Undo keeps you in. */
    @Test fun leavesASpaceUnlessUndone() {
        val id = madeSpace(server, at.ada, "Launch plan")
        at.openSpaces()
        at.openSettings("Launch plan")
        tap(rule, "Leave space")
        waitFor(rule, "Left Launch plan")
        tap(rule, "Undo")
        at.later(9)
        assertTrue(at.ada.id in at.space("Launch plan").members)
        tap(rule, "Leave space")
        waitFor(rule, "Left Launch plan")
        // The clock moves on while waiting, in case the Undo window's timer wasn't set yet when it first moved.
        rule.waitUntil(10_000) { ShadowSystemClock.advanceBy(Duration.ofSeconds(9)); spacesState(server).spaces.none { it.id == id } }
    }
}
