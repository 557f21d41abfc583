package ai.selrira.chief.agents

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.client.places.SessionDirectorySession
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Party
import stubs.addAgent
import stubs.madeSpace
import stubs.spacesState

/** What appears on Ada's computers, as the stand-in learns of it: a computer signing in with the code this phone made,
 *  its sessions and synced folders, an agent system found there, an agent asking to connect, an agent's run. */
@RunWith(RobolectricTestRunner::class)
class ComputersTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content

    /** What [who] does, by the stand-in's verb for the driver's `as` action. */
    private fun act(who: String, verb: String, vararg words: String) = server.others[verb]!!(Party(server, ada, who, words.toList()))

    /** Signs Ada in and opens Manage → Agents; [said] is what the Manage row says of her agents. */
    private fun openAgents(said: String) {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, said)
        waitFor(rule, "Who does the work for you.")
    }

    /** A computer signs in with the code this phone made for it; the page waiting for it moves on to it, and it is paused there. */
    @Test fun aComputerSignsInWithTheCodeThisPhoneMade() {
        openAgents("No agents work for you yet.")
        tap(rule, "Computers")
        tap(rule, "Add a computer or server")
        tap(rule, "Sign in a computer with a QR code")
        tap(rule, "Make me a sign-in code")
        rule.waitUntil(10_000) { server.lastHandoff != null }
        act("Ada's laptop", "scans-code", "claude")
        // It is one of her devices once, as the device its sign-in recorded.
        assertEquals(listOf(ada.list("computers").single().text("deviceId")), ada.list("devices").filter { it.text("name") == "Ada's laptop" }.map { it.text("id") })
        ChiefAtHand.back(rule)
        waitFor(rule, "Ada's laptop", 60_000)
        tap(rule, "Ada's laptop")
        tap(rule, "More for Ada's laptop")
        tap(rule, "Pause Chief…")
        tap(rule, "For 24 hours")
        rule.waitUntil(10_000) { ada.list("computers").single()["work"].let { (it as? JsonObject)?.text("paused") } == "true" }
    }

    /** Her computer's coding tools: Codex moved to the front of the order, which her laptop's next check-in keeps; Chief
     *  taken out of Claude Code, then connected again. */
    @Test fun reordersAComputersToolsAndConnectsChiefAgain() {
        act("Ada's laptop", "signs-in", "claude", "codex")
        val laptop = { ada.list("computers").single() }
        openAgents("No agents work for you yet.")
        tap(rule, "Computers")
        tap(rule, "Ada's laptop")
        tap(rule, "Move Codex up")
        waitFor(rule, "Codex moved to #1.")
        act("Ada's laptop", "signs-in", "claude", "codex")
        assertEquals(listOf("codex", "claude"), (laptop()["clis"] as JsonArray).map { (it as JsonObject).text("name") })
        tap(rule, "Claude Code")
        tap(rule, "Undo: take Chief out of Claude Code")
        tap(rule, "Connect Chief to Claude Code")
        rule.waitUntil(10_000) { (laptop()["chiefIn"] as? JsonObject)?.text("claude") == "in" }
    }

    /** "Check again" for Hermes on her computers: one looked, the other's Chief didn't answer. */
    @Test fun checksHerComputersForAgentSystemsAgain() {
        act("Ada's laptop", "signs-in")
        act("Studio Mac", "signs-in")
        act("Studio Mac", "stops-answering")
        act("Ada's laptop", "finds-system", "hermes", "scout")
        openAgents("No agents work for you yet.")
        tap(rule, "Add")
        tap(rule, "Hermes, OpenClaw, Claude, ChatGPT")
        tap(rule, "Hermes or OpenClaw")
        tap(rule, "Hermes")
        tap(rule, "On my computer")
        tap(rule, "Check again")
        waitFor(rule, "Chief just checked Ada's laptop. Studio Mac didn't answer.")
    }

    /** Chief on her computer stopped answering: its page asks it to restart. */
    @Test fun asksAComputerThatStoppedAnsweringToRestart() {
        act("Ada's laptop", "signs-in", "claude")
        act("Ada's laptop", "stops-answering")
        openAgents("No agents work for you yet.")
        tap(rule, "Computers")
        tap(rule, "Ada's laptop")
        tap(rule, "Restart Chief there")
        waitFor(rule, "restart asked")
        assertEquals(true, ada.list("computers").single().containsKey("restartAskedAt"))
    }

    /** A computer removed from its page: once the moment to undo it has passed, it is signed out and no longer hers. */
    @Test fun removesAComputerFromItsPage() {
        act("Ada's laptop", "signs-in", "claude")
        openAgents("No agents work for you yet.")
        tap(rule, "Computers")
        tap(rule, "Ada's laptop")
        tap(rule, "More for Ada's laptop")
        tap(rule, "Remove")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        rule.waitUntil(10_000) { ada.list("devices").none { it.text("name") == "Ada's laptop" } && ada.list("computers").isEmpty() }
    }

    /** A session running in a folder on her computer shows in Session history with its latest answer and what it told her. */
    @Test fun showsASessionRunningOnHerComputer() {
        act("Ada's laptop", "signs-in", "claude")
        act("Ada's laptop", "runs-session", "~/code/shop", "Fix the checkout total")
        act("Fix the checkout total", "messages", "I fixed the rounding.")
        openAgents("No agents work for you yet.")
        tap(rule, "Sessions")
        tap(rule, "Fix the checkout total")
        waitFor(rule, "ITS LATEST ANSWER")
        waitFor(rule, "As Ada's laptop last reported it.")
        waitFor(rule, "I fixed the rounding.")
    }

    /** A session Core saw exit is told apart from one it has not observed, by the presence word it reports. */
    @Test fun tellsAnExitedSessionFromOneNotObserved() {
        fun row(state: String) = Json.parseToJsonElement("""{"factKey":"laptop:claude:s1","presence":{"state":"$state"}}""")
        assertEquals("exited", SessionDirectorySession.of(row("exited"))?.presence)
        assertEquals("unobserved", SessionDirectorySession.of(row("unobserved"))?.presence)
    }

    /** A session running on her computer named from "Agents you already run", and put in her space Family. */
    @Test fun namesASessionRunningOnHerComputerIntoASpace() {
        act("Ada's laptop", "signs-in", "claude")
        act("Ada's laptop", "runs-session", "~/code/shop", "Fix the checkout total")
        val family = madeSpace(server, ada, "Family")
        openAgents("No agents work for you yet.")
        tap(rule, "Add")
        tap(rule, "Agents you already run")
        tap(rule, "Name it")
        type(rule, "Name", "Shop fixer")
        val said = rule.onAllNodesWithText("Family", useUnmergedTree = true)[0].fetchSemanticsNode().boundsInRoot
        rule.onAllNodes(isToggleable()).let { all -> all[all.fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - said.center.y) }.index] }.performClick()
        tap(rule, "Add Shop fixer")
        rule.waitUntil(10_000) { ada.list("sessionDirectory").single().text("name") == "Shop fixer" }
        val context = ada.list("sessionDirectory").single().text("contextId")
        rule.waitUntil(10_000) { spacesState(server).levels["$family:${ada.id}:session:$context"] == "here" }
    }

    /** A folder synced on two computers: its home moved to the second one, then the merge of the two undone. */
    @Test fun movesTheHomeOfASyncedFolderAndUndoesTheMerge() {
        act("Ada's laptop", "signs-in")
        act("Studio Mac", "signs-in")
        act("Ada's laptop", "syncs-folder", "~/Notes")
        act("Studio Mac", "syncs-folder", "~/Notes")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        tap(rule, "2 connections.")
        tap(rule, "Folders")
        tap(rule, "Make this the home")
        waitFor(rule, "Moved the home of Notes to Studio Mac.")
        val home = { (ada.list("sources").first()["home"] as JsonObject).text("machine") }
        assertEquals("Studio Mac", home())
        tap(rule, "Undo merge")
        rule.waitUntil(10_000) { ada.list("sources").size == 2 }
    }

    /** Chief on her computer finds Hermes there; she chooses which of its agents join. */
    @Test fun joinsAnAgentOfASystemFoundOnHerComputer() {
        act("Ada's laptop", "signs-in")
        act("Ada's laptop", "finds-system", "hermes", "scout")
        openAgents("No agents work for you yet.")
        waitFor(rule, "Chief found Hermes on Ada's laptop")
        tap(rule, "Choose agents")
        tap(rule, "Join")
        waitFor(rule, "1 agent joined Chief as yours.")
        val scout = (ada.list("agentSystems").single()["agents"] as JsonArray).single() as JsonObject
        assertEquals("true", scout.text("joined"))
    }

    /** A run that is running: what it did undone, steered with her words, then stopped. */
    @Test fun undoesWhatARunDidSteersItAndStopsIt() {
        addAgent(ada, "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00")
        openAgents("1 agent.")
        tap(rule, "Morning digest")
        tap(rule, "Run now")
        waitFor(rule, "Working now")
        act("Morning digest", "acts", "Sent you the summary")
        rule.onAllNodesWithText("Working now", substring = true, useUnmergedTree = true)[0].performClick()
        waitFor(rule, "Sent you the summary")
        tap(rule, "Undo")
        val run = { ada.list("runs").single() }
        rule.waitUntil(10_000) { (run()["effects"] as JsonArray).single().let { (it as JsonObject).text("undoneAt") } != null }
        // Once undone, the row shows what the undo said, and neither its button nor "no inverse".
        waitFor(rule, "Undone. Sent you the summary.")
        assertEquals(0, rule.onAllNodesWithText("no inverse").fetchSemanticsNodes().size)
        tap(rule, "Steer…")
        type(rule, "Steer run 1", "Only mail from today.")
        tap(rule, "Send steer")
        waitFor(rule, "Sent to @morning-digest's running run.")
        assertEquals("Only mail from today.", (run()["told"] as JsonArray).single().let { (it as JsonPrimitive).content })
        tap(rule, "Stop run")
        rule.waitUntil(10_000) { run().text("state") == "cancelled" }
    }

    /** A draft's standing authority raised to adding read-only access before it is turned on. */
    @Test fun turnsOnADraftWithTheAuthorityChosen() {
        openAgents("No agents work for you yet.")
        tap(rule, "Add")
        type(rule, "What should it do?", "Every morning, summarize my unread mail.")
        tap(rule, "Send")
        waitFor(rule, "REVIEW · 2 OF 2")
        tap(rule, "Can the agent")
        tap(rule, "Auto-add read-only access")
        waitFor(rule, "Auto-adds read-only access")
        tap(rule, "Turn on")
        rule.waitUntil(10_000) { ada.list("agents").singleOrNull()?.let { (it["managed"] as JsonObject).text("capCeiling") } == "reads" }
    }

    /** Words sent to a run that had just ended wait for the agent's next run; she drops them in Agent settings. */
    @Test fun dropsWordsWaitingForAnAgentsNextRun() {
        addAgent(ada, "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00")
        openAgents("1 agent.")
        tap(rule, "Morning digest")
        tap(rule, "Run now")
        waitFor(rule, "Working now")
        rule.onAllNodesWithText("Working now", substring = true, useUnmergedTree = true)[0].performClick()
        waitFor(rule, "Steer…")
        act("Morning digest", "finishes", "Summarized 12 mails.")
        tap(rule, "Steer…")
        type(rule, "Steer run 1", "Only mail from today.")
        tap(rule, "Send steer")
        waitFor(rule, "The run had ended, so it reads this in its next run.")
        ChiefAtHand.back(rule)
        ChiefAtHand.back(rule)
        tap(rule, "More for Agents")
        tap(rule, "Agent settings")
        waitFor(rule, "To Morning digest: Only mail from today.")
        tap(rule, "Drop this from delivery")
        tap(rule, "Drop the message")
        rule.waitUntil(10_000) { ada.list("deliveries").isEmpty() }
    }
}
