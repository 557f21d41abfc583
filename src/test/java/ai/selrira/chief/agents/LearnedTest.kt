package ai.selrira.chief.agents

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ToolCall
import stubs.addAgent
import stubs.agentNoted
import stubs.agentWrote
import stubs.madeSpace

/** What an agent learned, what it reads of Ada's memory and its own memory files, from its page. */
@RunWith(RobolectricTestRunner::class)
class LearnedTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val digest by lazy { addAgent(ada, "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00") }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content

    private fun openDigest() {
        digest
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "1 agent.")
        tap(rule, "1 agent.")
        tap(rule, "Morning digest")
    }

    /** The switch on the line that says [text]. */
    private fun switchBy(text: String) {
        val said = rule.onAllNodesWithText(text, useUnmergedTree = true)[0].performScrollTo().fetchSemanticsNode().boundsInRoot
        val switches = rule.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - said.center.y) }.index].performClick()
    }

    /** Taps the Forget button on the row that says [words]. */
    private fun forget(words: String) {
        val said = rule.onAllNodesWithText(words, useUnmergedTree = true)[0].performScrollTo().fetchSemanticsNode().boundsInRoot
        val buttons = rule.onAllNodes(hasText("Forget") and hasClickAction())
        val near = buttons.fetchSemanticsNodes().withIndex().minBy { Math.abs(it.value.boundsInRoot.center.y - said.center.y) }.index
        buttons[near].performClick()
        // The row hides at once; the forget goes out once the eight seconds to undo in pass.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(words, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    }

    /** The lesson from Ada's feedback and a fact the agent noted show under "What it learned"; she forgets both. */
    @Test fun showsWhatItLearnedAndForgetsIt() {
        val said = "Shorter, please: five lines at most."
        server.tools["chief_agent_feedback"]!!(ToolCall(server, ada, "", JsonObject(mapOf("agent" to JsonPrimitive(digest["id"]!!.let { (it as JsonPrimitive).content }),
            "operation" to JsonPrimitive("give"), "text" to JsonPrimitive(said))), null))
        agentNoted(ada, digest, "Ada reads her mail at 7:30.")
        openDigest()
        waitFor(rule, said)
        waitFor(rule, "Ada reads her mail at 7:30.")
        forget("Ada reads her mail at 7:30.")
        rule.waitUntil(10_000) { ada.list("notes").single().text("withdrawn") != null }
        forget(said)
        rule.waitUntil(10_000) { ada.list("agentFeedback").single().text("state") == "withdrawn" }
        waitFor(rule, "Nothing yet. When it answers your feedback")
    }

    /** Forgetting from its page is held for an Undo there; undone, what it noted stays. */
    @Test fun undoesAForgetOnItsPage() {
        agentNoted(ada, digest, "Ada reads her mail at 7:30.")
        openDigest()
        waitFor(rule, "Ada reads her mail at 7:30.")
        tap(rule, "Forget")
        tap(rule, "Undo")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "Ada reads her mail at 7:30.")
        assertEquals(null, ada.list("notes").single().text("withdrawn"))
    }

    /** Ada lets the agent read one space of hers, then all her memory, then corrects its knowledge file. */
    @Test fun letsItReadAllHerMemoryAndCorrectsItsFile() {
        agentWrote(ada, digest, "knowledge.md", "Ada reads mail at nine.")
        madeSpace(server, ada, "Garden")
        openDigest()
        tap(rule, "Advanced")
        tap(rule, "Memory & reading ›")
        waitFor(rule, "It reads only its own memory.")
        tap(rule, "Selected")
        waitFor(rule, "Garden")
        switchBy("Garden")
        tap(rule, "Done")
        waitFor(rule, "It reads 1 part of your memory you chose.")
        tap(rule, "All memory")
        waitFor(rule, "It reads all of your memory.")
        assertEquals("all", ada.list("agents").single().text("reading"))
        tap(rule, "Advanced: Edit raw memory files ›")
        tap(rule, "Knowledge")
        waitFor(rule, "Version 1.")
        type(rule, "Ada reads mail at nine.", "Ada reads mail at 7:30.")
        tap(rule, "Save correction")
        rule.waitUntil(10_000) { ada.list("agentFiles").single().text("version") == "2" }
        assertEquals("Ada reads mail at 7:30.", ada.list("agentFiles").single().text("text"))
    }

    /** Its knowledge file rewritten on her computer while Ada corrects it: the save is refused, and saved again it lands. */
    @Test fun savesACorrectionAgainAfterTheFileChanged() {
        agentWrote(ada, digest, "knowledge.md", "Ada reads mail at nine.")
        openDigest()
        tap(rule, "Advanced")
        tap(rule, "Memory & reading ›")
        tap(rule, "Advanced: Edit raw memory files ›")
        tap(rule, "Knowledge")
        waitFor(rule, "Version 1.")
        ada.list("agentFiles")[0] = JsonObject(ada.list("agentFiles")[0] + ("version" to JsonPrimitive(2)))
        type(rule, "Ada reads mail at nine.", "Ada reads mail at 7:30.")
        tap(rule, "Save correction")
        waitFor(rule, "This File changed while you were editing.")
        tap(rule, "Save correction")
        rule.waitUntil(10_000) { ada.list("agentFiles").single().text("version") == "3" }
        assertEquals("Ada reads mail at 7:30.", ada.list("agentFiles").single().text("text"))
    }
}
