package ai.selrira.chief.chat

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.signIn
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.ChiefAppModel
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Account
import stubs.ToolCall
import stubs.chiefConversation
import stubs.conversationOf
import stubs.madeSpace
import stubs.messagesOf
import stubs.spacesOf

/** The conversation list, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val grace by lazy { server.account("grace@example.com") }

    /** What [who]'s own app would ask the server. */
    private fun Account.asks(tool: String, vararg args: Pair<String, String>): JsonElement =
        server.tools.getValue(tool)(ToolCall(server, this, "their-phone", JsonObject(args.associate { it.first to JsonPrimitive(it.second) }), null))

    private fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()

    /** One of the actions a row offers (as TalkBack lists them; the same as its menu's). */
    private fun act(row: String, label: String) {
        val node = rule.onAllNodes(hasContentDescription(row, substring = true) and hasClickAction())[0].fetchSemanticsNode()
        rule.runOnUiThread { node.config[SemanticsActions.CustomActions].first { it.label == label }.action() }
        rule.waitForIdle()
    }

    /** Signs in and goes from the Chief chat the first run opens to the list, its people shown. */
    private fun toList() {
        signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        waitFor(rule, "People & agents, Expand")
        tap(rule, "People & agents, Expand")
        waitFor(rule, "Chief")
    }

    @Test fun theListShowsAConversationSomeoneStartsAsItArrives() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
    }

    /** Mark a conversation read, pin it (with its undo note), mute it; the server keeps each. */
    @Test fun aRowIsMarkedReadPinnedAndMuted() {
        toList()
        val id = (grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?") as JsonObject)["conversationId"]!!
        waitFor(rule, "Grace, new")
        act("Grace", "Mark read")
        val conversation = (id as JsonPrimitive).content
        rule.waitUntil(10_000) { !shows("Grace, new") && shows("Grace") && conversationOf(ada, conversation)!!["readSeq"] != null }
        assertEquals("1", conversationOf(ada, conversation)!!["readSeq"].toString())
        act("Grace", "Pin")
        waitFor(rule, "Pinned Grace")
        // The note shows at once; the arrangement reaches the server a moment later.
        val pinned = { (ada.asks("chief_directory") as JsonObject)["arrangement"]!!.jsonObject["pinned"]!!.jsonArray.map { it.toString() } }
        rule.waitUntil(10_000) { pinned().isNotEmpty() }
        assertEquals(listOf("\"person:${grace.id}\""), pinned())
        tap(rule, "Pinned, Expand")
        act("Grace", "Mute")
        waitFor(rule, "Grace, muted")
    }

    /** A finger's slow drag of [by] pixels across [row], a frame between its moves. */
    private fun drag(row: SemanticsNodeInteraction, by: Float) {
        row.performTouchInput { down(center) }
        repeat(20) {
            row.performTouchInput { moveBy(Offset(by / 20, 0f)) }
            rule.mainClock.advanceTimeByFrame()
        }
        row.performTouchInput { up() }
    }

    /** A slow drag to the right across a new row marks it read. */
    @Test fun aRowDraggedRightIsMarkedRead() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        drag(rule.onAllNodes(hasContentDescription("Grace", substring = true) and hasClickAction())[0], 120f)
        rule.waitUntil(10_000) { shows("Grace") && !shows("Grace, new") }
    }

    /** A row swiped open and dragged a little back to the right closes: neither of its actions runs. */
    @Test fun anOpenRowDraggedBackClosesWithoutActing() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        val chat = ViewModelProvider(rule.activity)[ChiefAppModel::class.java].chat
        val row = rule.onAllNodes(hasContentDescription("Grace", substring = true) and hasClickAction())[0]
        drag(row, -80f)
        rule.waitUntil(10_000) { chat.swipeOpen != null }
        drag(row, 30f)
        rule.waitUntil(10_000) { chat.swipeOpen == null }
        rule.waitForIdle()
        assertTrue(!shows("Pinned Grace") && shows("Grace, new"))
    }

    /** Archive a conversation, see it under Archived, and undo. */
    @Test fun anArchivedRowComesBackOnUndo() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        act("Grace", "Archive")
        waitFor(rule, "Archived. It comes back when Grace writes to you.")
        waitFor(rule, "Archived · 1, Expand")
        tap(rule, "Undo")
        waitFor(rule, "Grace, new")
        assertTrue(!shows("Archived · 1"))
    }

    /** An archived conversation comes back to the list when the other person writes again. */
    @Test fun anArchivedRowComesBackWhenTheyWrite() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        act("Grace", "Archive")
        waitFor(rule, "Archived · 1, Expand")
        // The row moves at once and the archive reaches the server a moment later. The list keeps an answered archive
        // ten seconds whatever a read shows (a read may predate it); she writes once that has passed.
        rule.waitUntil(10_000) { ada.list("rowMarks").any { it["archived"] == JsonPrimitive(true) } }
        val archivedAt = Instant.parse((ada.list("rowMarks").first { it["archived"] == JsonPrimitive(true) }["archivedAt"] as JsonPrimitive).content)
        rule.waitUntil(15_000) { Instant.now() > archivedAt.plusMillis(10_500) }
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Are you still there?")
        rule.waitUntil(10_000) { shows("Grace, new") && !shows("Archived · 1") }
    }

    /** Search every conversation's messages from the find field, and open the one found. */
    @Test fun aSearchHitOpensItsConversation() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        type(rule, "Find conversations", "lunch")
        tap(rule, "Search messages for “lunch”")
        waitFor(rule, "Grace: Lunch on Friday?")
        tap(rule, "Lunch on Friday?")
        waitFor(rule, "Message Grace")
    }

    /** Message someone on Chief by their e-mail address: the conversation opens with them. */
    @Test fun messagingSomeoneByEmailOpensAConversation() {
        toList()
        grace.name // on the server, with no conversation with Ada yet
        tap(rule, "New")
        tap(rule, "Message someone")
        type(rule, "Find a person or agent, or type an email", "grace@example.com")
        tap(rule, "Send the invitation")
        waitFor(rule, "Message Grace")
        assertEquals(listOf("shared"), ada.list("conversations").mapNotNull { it["kind"]?.let { k -> (k as JsonPrimitive).content } }.filter { it == "shared" })
        // "Bring your Chief" was ticked: Ada's Chief is among the conversation's agents.
        val id = (ada.list("conversations").single { it["kind"] == JsonPrimitive("shared") }["id"] as JsonPrimitive).content
        val mine = (ada.asks("chief_conversation_participants", "conversationId" to id) as JsonObject)["participants"]!!.jsonArray
            .single { it.jsonObject["you"] == JsonPrimitive(true) }.jsonObject["agents"]!!.jsonArray
        assertEquals(listOf("\"Ada's Chief\""), mine.map { it.jsonObject["name"].toString() })
    }

    /** Message someone on Chief from the people found: with "Bring your Chief" ticked, Ada's Chief is in the conversation. */
    @Test fun messagingSomeoneFoundBringsHerChief() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        tap(rule, "New")
        tap(rule, "Message someone")
        type(rule, "Find a person or agent, or type an email", "Grace")
        tap(rule, "Grace. Message")
        waitFor(rule, "Message Grace")
        val id = (ada.list("conversations").single { it["kind"] == JsonPrimitive("shared") }["id"] as JsonPrimitive).content
        rule.waitUntil(10_000) {
            (ada.asks("chief_conversation_participants", "conversationId" to id) as JsonObject)["participants"]!!.jsonArray
                .single { it.jsonObject["you"] == JsonPrimitive(true) }.jsonObject["agents"]!!.jsonArray.size == 1
        }
    }

    /** A conversation Ada opens and reads no longer says "new" in the list: the read reaches her list through the feed. */
    @Test fun aConversationReadIsNoLongerNew() {
        toList()
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        tap(rule, "Grace, new")
        waitFor(rule, "Lunch on Friday?")
        rule.waitUntil(10_000) { conversationOf(ada, (grace.list("conversations").single()["id"] as JsonPrimitive).content)!!["readSeq"] != null }
        tap(rule, "Back to conversations")
        rule.waitUntil(10_000) { shows("Grace") && !shows("Grace, new") }
    }

    /** Her own Chief chat gets no read receipts: once she writes there, what Chief wrote before is read, and her list
     *  no longer says it is new. */
    @Test fun herChiefChatIsReadOnceSheWritesThere() {
        val chief = (chiefConversation(ada)["id"] as JsonPrimitive).content
        stubs.post(server, chief, mapOf("role" to JsonPrimitive("assistant"), "agent" to JsonPrimitive("Chief"), "text" to JsonPrimitive("The taxi is booked")))
        signIn(rule)
        waitFor(rule, "The taxi is booked")
        type(rule, "Message Chief privately", "Thanks")
        tap(rule, "Send")
        waitFor(rule, "Noted: Thanks")
        tap(rule, "Back to conversations")
        rule.waitUntil(10_000) { conversationOf(ada, chief)!!["readSeq"] == JsonPrimitive(3) && !shows("Chief, new") }
    }

    /** Her own Chief chat is read as far as it was shown her: what Chief says while it is open is not new in her list. */
    @Test fun herChiefChatIsReadAsFarAsItShowed() {
        val chief = (chiefConversation(ada)["id"] as JsonPrimitive).content
        signIn(rule)
        waitFor(rule, "Say anything")
        // What Chief says reaches the open chat through her change feed, which connects a moment after the chat shows.
        rule.waitUntil(10_000) { ViewModelProvider(rule.activity)[ChiefAppModel::class.java].chat.feedConnected }
        stubs.post(server, chief, mapOf("role" to JsonPrimitive("assistant"), "agent" to JsonPrimitive("Chief"), "text" to JsonPrimitive("The taxi is booked")))
        waitFor(rule, "The taxi is booked")
        // Her read receipt goes once the chat has settled on it.
        rule.waitUntil(10_000) { conversationOf(ada, chief)!!["readSeq"] == JsonPrimitive(1) }
        tap(rule, "Back to conversations")
        rule.waitUntil(10_000) { shows("People & agents") && !shows("Chief, new") }
    }

    /** A group is sorted A–Z from Arrange; the server keeps the sort. A new chat with Chief is the one the Chief row
     *  opens, and the one before it goes under Earlier. */
    @Test fun aGroupIsSortedAndANewChiefChatTakesTheChiefRow() {
        toList()
        tap(rule, "More")
        tap(rule, "New group")
        type(rule, "Name", "Reading circle")
        tap(rule, "Create")
        waitFor(rule, "Made Reading circle")
        // Folded with nothing in it, it has no news to announce.
        waitFor(rule, "Reading circle, collapsed")
        tap(rule, "More")
        tap(rule, "Arrange")
        tap(rule, "Sort")
        tap(rule, "A–Z")
        waitFor(rule, "Reading circle sorted A–Z")
        val group = { (ada.asks("chief_directory") as JsonObject)["arrangement"]!!.jsonObject["groups"]!!.jsonArray.single().jsonObject }
        rule.waitUntil(10_000) { group()["sort"] == JsonPrimitive("az") }
        tap(rule, "Done")
        val first = (chiefConversation(ada)["id"] as JsonPrimitive).content
        tap(rule, "New")
        tap(rule, "New chat with Chief")
        waitFor(rule, "Message Chief privately")
        tap(rule, "Back to conversations")
        waitFor(rule, "Archived · 1, Expand")
        val directory = ada.asks("chief_directory") as JsonObject
        assertTrue(directory["chief"]!!.jsonObject["conversationId"] != JsonPrimitive(first))
        assertEquals(listOf(JsonPrimitive(first)), directory["earlier"]!!.jsonArray.map { it.jsonObject["conversationId"] })
    }

    /** Agents get their own sidebar section from the agents' settings; the server keeps the choice and the list
     *  shows People and Agents apart. */
    @Test fun agentsGetTheirOwnSidebarSection() {
        toList()
        tap(rule, "Manage")
        tap(rule, "No agents work for you yet.")
        tap(rule, "More for Agents")
        tap(rule, "Agent settings")
        // The two settings above its switch are read a moment after the page shows, and push the switch down as they come.
        waitFor(rule, "Let your agents consult each other")
        waitFor(rule, "Run work inside my apps where I can see it")
        ChiefAtHand.toggle(rule, "Show agents in their own sidebar section")
        waitFor(rule, "Agents have their own section")
        // The note shows at once; the choice reaches the server a moment later.
        rule.waitUntil(10_000) { (ada.asks("chief_directory_sections") as JsonObject)["agents"] == JsonPrimitive("apart") }
        tap(rule, "Conversations")
        waitFor(rule, "AGENTS")
    }

    /** Put a conversation into a new group; choose its notification mode. */
    @Test fun aRowGoesIntoANewGroupAndNotifiesOnMentions() {
        toList()
        val id = ((grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?") as JsonObject)["conversationId"] as JsonPrimitive).content
        waitFor(rule, "Grace, new")
        act("Grace", "Move to group")
        tap(rule, "Move to folder")
        tap(rule, "New group…")
        type(rule, "Name", "Family")
        tap(rule, "Create")
        waitFor(rule, "Made Family")
        waitFor(rule, "Family, expanded")
        act("Grace", "Notifications…")
        waitFor(rule, "Mentions and replies to me")
        tap(rule, "Mentions and replies to me")
        rule.waitUntil(10_000) { conversationOf(ada, id)!!["notify"] == JsonPrimitive("mentions") }
        tap(rule, "Done")
    }

    /** What to set up, told to Chief from the New sheet, waits in the Chief chat's composer when Chief drafts
     *  nothing; sent from there. */
    @Test fun whatToSetUpGoesToChief() {
        toList()
        tap(rule, "New")
        tap(rule, "Ask Chief to set something up")
        type(rule, "In your words", "An agent that sorts my invoices")
        tap(rule, "Ask Chief")
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("An agent that sorts my invoices")).fetchSemanticsNodes().isNotEmpty() }
        tap(rule, "Send")
        waitFor(rule, "Noted: An agent that sorts my invoices")
    }

    /** Words that ask for a space reach Chief in the person's Chief conversation, and the space Chief drafts
     *  opens for review. */
    @Test fun aSpaceToSetUpOpensChiefsDraft() {
        toList()
        tap(rule, "New")
        tap(rule, "Ask Chief to set something up")
        type(rule, "In your words", "A space for the book club")
        tap(rule, "Ask Chief")
        waitFor(rule, "Check A space for the book club before it is made")
        val chief = (chiefConversation(ada)["id"] as JsonPrimitive).content
        assertEquals(listOf("A space for the book club"), messagesOf(server, chief).map { (it["text"] as JsonPrimitive).content })
    }

    /** An invitation to a space arrives in the list as it is sent; Join puts the space among the person's. */
    @Test fun anInvitationArrivesAndIsJoined() {
        toList()
        val space = madeSpace(server, grace, "Book club")
        grace.asks("chief_space_invite", "spaceId" to space, "email" to ada.email)
        waitFor(rule, "From Grace")
        tap(rule, "Join")
        waitFor(rule, "You joined Book club.")
        assertEquals(listOf("Book club"), spacesOf(server, ada).map { (it["name"] as JsonPrimitive).content })
        assertTrue(!shows("From Grace"))
    }

    /** A colleague at the same e-mail domain shows in the list; a first message to them opens the conversation. */
    @Test fun aColleagueAtTheSameDomainIsWrittenTo() {
        grace.name // on the server, with no conversation with Ada yet
        toList()
        waitFor(rule, "People at example.com".uppercase())
        tap(rule, "Write to Grace")
        type(rule, "Write to Grace", "Hello from Ada")
        tap(rule, "Notice and write")
        waitFor(rule, "Message Grace")
        waitFor(rule, "Hello from Ada")
    }

    /** With more colleagues than the list shows, "All people at example.com" lists everyone. */
    @Test fun everyoneAtTheDomainIsListed() {
        listOf("bea", "cleo", "dora", "eve", "fay", "zoe").forEach { server.account("$it@example.com") }
        toList()
        tap(rule, "All people at example.com")
        waitFor(rule, "Zoe")
    }

    /** Someone let in by a cap's share link is listed among the guests, and Ada ends their access from the row. */
    @Test fun aCapsGuestsAccessIsEnded() {
        val cap = (stubs.madeCap(ada, "Book 30 minutes")["capId"] as JsonPrimitive).content
        val intro = stubs.guestOpensShare(ada, cap, "Sam")
        val guests = ada.list("capGuests")
        guests[0] = JsonObject(guests[0] + ("status" to JsonPrimitive("open")))
        toList()
        tap(rule, "Guests · 1, Expand")
        waitFor(rule, "Sam, guest of Book 30 minutes")
        rule.onAllNodes(hasContentDescription("Sam, guest of Book 30 minutes") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnLongClick)
        tap(rule, "End access…")
        tap(rule, "End access")
        rule.waitUntil(10_000) { ada.list("capGuests").none { it["introductionId"] == JsonPrimitive(intro) } }
    }
}
