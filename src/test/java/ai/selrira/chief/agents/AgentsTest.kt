package ai.selrira.chief.agents

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Party
import stubs.addAgent
import stubs.agentAsks

/** The Agents place: seeing, making and changing agents against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AgentsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun agents() = ada.list("agents").map { it["name"].let { n -> (n as JsonPrimitive).content } to it }
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content

    /** A long press on the row that says [text]: its menu. */
    private fun hold(text: String) {
        val m = hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))
        rule.onAllNodes(m and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        rule.waitForIdle()
    }

    /** Presses what says just [text], once it shows and is on: by its click action, so a page still laying out
     *  what it read (a list of runs growing above it) cannot move it from under the finger. */
    private fun press(text: String) {
        val m = (hasText(text) or hasContentDescription(text) or hasAnyDescendant(hasText(text))) and hasClickAction() and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(m).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Ada's standing agent, made before she signs in. */
    private fun digest() = addAgent(ada, "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00")

    /** Signs Ada in and opens Manage → Agents; [said] is what the Manage row says of her agents. */
    private fun openAgents(said: String) {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, said)
        tap(rule, said)
        waitFor(rule, "Who does the work for you.")
    }

    /** The empty place, a new agent from plain words, its review, turning it on, its page. */
    @Test fun makesAnAgentFromPlainWordsAndTurnsItOn() {
        openAgents("No agents work for you yet.")
        waitFor(rule, "No agents yet")
        tap(rule, "Add")
        waitFor(rule, "NEW AGENT · 1 OF 2")
        type(rule, "What should it do?", "Every weekday morning, summarize my unread mail and send me the summary.")
        tap(rule, "Send")
        waitFor(rule, "REVIEW · 2 OF 2")
        assertTrue(shows("Mon, Tue, Wed, Thu, Fri at 08:00"))
        tap(rule, "Turn on")
        waitFor(rule, "Already applied: made Summarize my unread mail.")
        assertEquals(listOf("Summarize my unread mail"), agents().map { it.first })
        tap(rule, "See the agent")
        waitFor(rule, "Message it")
        assertTrue(shows("No runs yet"))
    }

    /** An agent's page pauses and resumes it, runs it now and shows the run, and gives it a face. */
    @Test fun pausesRunsAndGivesAFaceOnTheAgentsPage() {
        digest()
        openAgents("1 agent.")
        waitFor(rule, "Morning digest")
        tap(rule, "Morning digest")
        waitFor(rule, "Run now")
        tap(rule, "Pause")
        waitFor(rule, "@morning-digest is paused.")
        assertEquals("paused", agents().single().second.text("status"))
        press("Resume")
        waitFor(rule, "@morning-digest is running again.")
        press("Run now")
        waitFor(rule, "Run of @morning-digest is starting.")
        waitFor(rule, "Working now")
        assertEquals(1, ada.list("runs").size)
        tap(rule, "🦊")
        waitFor(rule, "Morning digest's face is 🦊.")
        assertEquals("🦊", agents().single().second.text("face"))
    }

    /** Removing from the row's menu holds for an undo; pausing all for a day, then resuming. */
    @Test fun removesWithUndoAndPausesAll() {
        digest()
        openAgents("1 agent.")
        waitFor(rule, "Morning digest")
        hold("Morning digest")
        tap(rule, "Remove")
        waitFor(rule, "Removed Morning digest")
        tap(rule, "Undo")
        waitFor(rule, "1 active")
        tap(rule, "Pause all")
        tap(rule, "for the next day")
        waitFor(rule, "All your agents are paused until")
        waitFor(rule, "Resume all")
        tap(rule, "Resume all")
        waitFor(rule, "Your agents are running again.")
        hold("Morning digest")
        tap(rule, "Remove")
        // The eight seconds to undo in pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        rule.waitUntil(10_000) { agents().single().second.text("revokedAt") != null }
    }

    /** Changing its schedule and what it does from its page; a run's page; feedback on the run. */
    @Test fun changesScheduleAndJobOpensARunAndGivesFeedback() {
        digest()
        openAgents("1 agent.")
        waitFor(rule, "Morning digest")
        tap(rule, "Morning digest")
        press("Schedule")
        press("Weekdays")
        tap(rule, "Change schedule")
        waitFor(rule, "Saved its schedule.")
        assertEquals(2L, agents().single().second.text("revision")?.toLong())
        press("What it does")
        type(rule, "What it does", "Summarize my unread mail and calendar.")
        tap(rule, "Save")
        waitFor(rule, "Saved what it is for.")
        assertEquals("Summarize my unread mail and calendar.", agents().single().second.text("purpose"))
        press("Run now")
        waitFor(rule, "Working now")
        rule.onAllNodesWithText("Working now", substring = true, useUnmergedTree = true)[0].performTouchInput { click() }
        waitFor(rule, "A run of @morning-digest")
        waitFor(rule, "woken by wake")
        tap(rule, "Discuss")
        type(rule, "Feedback", "Shorter, please: five lines at most.")
        tap(rule, "Save feedback")
        waitFor(rule, "Saved your words.")
        assertEquals("Shorter, please: five lines at most.", ada.list("agentFeedback").single().text("body"))
    }

    /** Session history, agents' messages and computers, from the Agents place (none run here yet); adding a computer
     *  waits for it to sign in; synced folders, from Connections. */
    @Test fun showsSessionsMessagesAndComputers() {
        openAgents("No agents work for you yet.")
        waitFor(rule, "No agents yet")
        tap(rule, "Session history ›")
        waitFor(rule, "No sessions yet")
        tap(rule, "Messages, Lab")
        waitFor(rule, "Nothing needs you.")
        tap(rule, "Computers")
        waitFor(rule, "No computers yet")
        tap(rule, "Add a computer or server")
        waitFor(rule, "Waiting for it to sign in")
        assertTrue(!shows("needs a newer Chief"))
        ChiefAtHand.back(rule)
        press("Back to Manage")
        tap(rule, "Chief reaches nothing of yours yet.")
        tap(rule, "Folders")
        waitFor(rule, "No synced folders here")
    }

    /** Agent settings, from the Agents menu: the Normal preset saved for agents asking each other. */
    @Test fun savesHowAgentsConsultEachOther() {
        openAgents("No agents work for you yet.")
        waitFor(rule, "No agents yet")
        tap(rule, "More for Agents")
        tap(rule, "Agent settings")
        waitFor(rule, "1 · AGENTS ASKING EACH OTHER")
        press("Normal (recommended)")
        tap(rule, "Save")
        val saved = { ada.list("collaboration").single()["consultation"].let { (it as JsonObject)["limits"] as JsonObject } }
        rule.waitUntil(10_000) { saved().text("maximum_admissions_per_30_minutes") == "32" }
        assertEquals("120000", saved().text("maximum_duration_ms"))
    }

    /** Removing an agent with "End its caps too": the cap it made ends with it. */
    @Test fun removesAnAgentAndEndsTheCapsItMade() {
        digest()
        server.others["makes-cap"]!!(Party(server, ada, "Morning digest", listOf("Book a call")))
        openAgents("1 agent.")
        waitFor(rule, "Morning digest")
        hold("Morning digest")
        tap(rule, "Remove")
        tap(rule, "End its caps too")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "1 cap it made was revoked too.")
        assertEquals("revoked", ada.list("caps").single().text("state"))
    }

    /** Removing an app connected as her agent, with "End its caps too": the removal says what ended. */
    @Test fun removesAConnectedAppAndSaysWhatEnded() {
        ada.list("agents") += Json.parseToJsonElement("""{"id":"${java.util.UUID.randomUUID()}","kind":"harness","name":"Scout","slug":"scout",
            "status":"active","revision":1,"grant":{"keys":"all","approvalMode":"confirm"}}""") as JsonObject
        server.others["makes-cap"]!!(Party(server, ada, "Scout", listOf("Book a call")))
        openAgents("1 agent.")
        waitFor(rule, "Scout")
        hold("Scout")
        tap(rule, "Remove")
        tap(rule, "End its caps too")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "Scout is revoked. Its sign-in stops working now. 1 cap it made was revoked too.")
    }

    /** Claude's tab gives Chief's connector address; an agent of her own connected from a terminal (code issued,
     *  handing out caps without asking), then an agent that asked to connect allowed by its link and code. */
    @Test fun connectsAnAgentOfHerOwnAndAllowsOneThatAsked() {
        val asked = agentAsks(ada, "Hermes helper")
        openAgents("No agents work for you yet.")
        tap(rule, "An app or another agent")
        tap(rule, "Claude")
        waitFor(rule, "${server.secureOrigin}/mcp")
        tap(rule, "A terminal")
        waitFor(rule, "From a terminal: chief login")
        type(rule, "Claude Code on my laptop", "Laptop Claude")
        press("Let it, within this grant")
        tap(rule, "Connect")
        waitFor(rule, "chief login --code")
        val grant = { agents().singleOrNull()?.second?.get("grant") as? JsonObject }
        rule.waitUntil(10_000) { grant()?.text("approvalMode") == "auto" }
        assertEquals("all", grant()?.text("keys"))
        tap(rule, "Any other agent")
        tap(rule, "Enter its code")
        type(rule, "The link your agent gave you", "${server.origin}/agents/allow/${asked.text("id")}")
        type(rule, "Code your agent shows", asked.text("code")!!)
        tap(rule, "Allow")
        rule.waitUntil(10_000) { ada.list("agentRequests").isEmpty() }
        waitFor(rule, "Waiting for it to connect")
        assertEquals(listOf("Laptop Claude", "Hermes helper"), agents().map { it.first })
    }

    /** A Hermes agent that joined at Full computer renamed, paused (which reaches her Chief from its server), given a
     *  code to connect to her Chief, then removed; an OpenClaw server Chief found set aside. */
    @Test fun managesAJoinedSystemAgent() {
        val id = java.util.UUID.randomUUID()
        ada.list("agentSystems") += Json.parseToJsonElement("""{"keyId":"k1","name":"Hermes on hermes.example.com","system":"hermes","systemName":"Hermes",
            "mode":"server","host":"hermes.example.com","state":"on","health":"ok","agents":[{"name":"scout","agentId":"$id","joined":true,"level":"full"}]}""") as JsonObject
        ada.list("agentSystems") += Json.parseToJsonElement("""{"keyId":"k2","name":"OpenClaw on claw.example.com","system":"openclaw","systemName":"OpenClaw",
            "mode":"server","host":"claw.example.com","state":"found","health":"ok","agents":[{"name":"main","joined":false,"level":"space"}]}""") as JsonObject
        val scout = { (ada.list("agentSystems").first()["agents"] as kotlinx.serialization.json.JsonArray).single() as JsonObject }
        openAgents("1 agent.")
        waitFor(rule, "scout")
        hold("scout")
        tap(rule, "Rename")
        type(rule, "Rename scout", "Scout")
        tap(rule, "Save")
        waitFor(rule, "Scout")
        assertEquals("Scout", scout().text("shownName"))
        hold("Scout")
        tap(rule, "Pause")
        waitFor(rule, "Scout is paused.")
        assertEquals("true", scout().text("paused"))
        hold("Scout")
        tap(rule, "Connect it to your Chief")
        tap(rule, "Make the code")
        waitFor(rule, "chief login --code HC-")
        ChiefAtHand.back(rule)
        hold("Scout")
        tap(rule, "Remove")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        rule.waitUntil(10_000) { scout().text("joined") == "false" }
        tap(rule, "Choose agents")
        tap(rule, "Set aside")
        rule.waitUntil(10_000) { ada.list("agentSystems").size == 1 }
    }

    /** An app's page limits what it may reach: asking before it hands out a cap, switched off as a person would. */
    @Test fun limitsWhatAnAppMayReach() {
        digest()
        // The grant as the server keeps one: what its keys come to and how long a cap it hands out lasts.
        ada.list("agents") += Json.parseToJsonElement("""{"id":"${java.util.UUID.randomUUID()}","kind":"harness","name":"Laptop Claude","slug":"laptop-claude",
            "status":"active","revision":1,"grant":{"keys":"all","keyCeiling":"all","maxCapTtlSeconds":86400,"approvalMode":"confirm"}}""") as JsonObject
        openAgents("2 agents.")
        tap(rule, "Laptop Claude")
        waitFor(rule, "Connections it can reach")
        val switch = androidx.compose.ui.test.isToggleable() and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(switch).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(switch).onLast().assertIsEnabled().performClick()
        val grant = { agents().single { it.first == "Laptop Claude" }.second["grant"] as JsonObject }
        rule.waitUntil(10_000) { grant().text("approvalMode") == "auto" }
    }

    /** An app that reaches one connection given all of them: held for a few seconds, in which she undoes it. */
    @Test fun givesAnAppAllHerConnectionsAndUndoes() {
        val vault = stubs.computerReads(ada, "Ada's laptop", "obsidian", listOf("~/Vault")).text("id")!!
        ada.list("agents") += Json.parseToJsonElement("""{"id":"${java.util.UUID.randomUUID()}","kind":"harness","name":"Laptop Claude","slug":"laptop-claude",
            "status":"active","revision":1,"grant":{"keys":[{"keyId":"$vault"}],"keyCeiling":[{"keyId":"$vault","name":"obsidian on Ada's laptop"}],
            "maxCapTtlSeconds":86400,"approvalMode":"confirm"}}""") as JsonObject
        openAgents("1 agent.")
        tap(rule, "Laptop Claude")
        tap(rule, "Connections it can reach")
        tap(rule, "Only the ones ticked")
        tap(rule, "All your connections, now and later")
        tap(rule, "Save")
        tap(rule, "Give it all")
        val grant = { agents().single().second["grant"] as JsonObject }
        rule.waitUntil(10_000) { grant().text("keys") == "all" }
        press("Undo")
        rule.waitUntil(10_000) { grant()["keys"] is kotlinx.serialization.json.JsonArray }
    }
}
