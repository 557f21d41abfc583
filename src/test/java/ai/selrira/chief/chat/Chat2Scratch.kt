package ai.selrira.chief.chat

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.signIn
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Account
import stubs.ToolCall

/** Scratch (chat2's exploration; to be deleted). */
@RunWith(RobolectricTestRunner::class)
class Chat2Scratch {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val grace by lazy { server.account("grace@example.com") }
    private fun Account.asks(tool: String, vararg args: Pair<String, String>): JsonElement =
        server.tools.getValue(tool)(ToolCall(server, this, "their-phone", JsonObject(args.associate { it.first to JsonPrimitive(it.second) }), null))

    private fun screen(title: String) {
        rule.waitForIdle()
        println("=== $title")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, r -> println(" [window $i]"); walk(r, 1) }
    }
    private fun walk(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "<$it>" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" ") { "\"$it\"" } }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"$it\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=" + it.joinToString() }
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { walk(it, depth + 1) }
    }
    private fun step(title: String, act: () -> Unit) {
        try { act() } catch (e: Throwable) { println("!! $title -> $e") }
        ChiefAtHand.wait(rule, 700)
        screen(title)
    }

    private fun act(row: String, label: String) {
        val node = rule.onAllNodes(hasContentDescription(row, substring = true) and hasClickAction())[0].fetchSemanticsNode()
        rule.runOnUiThread { node.config[androidx.compose.ui.semantics.SemanticsActions.CustomActions].first { it.label == label }.action() }
        rule.waitForIdle()
    }
    @Test fun explore() {
        server.log = true
        signIn(rule)
        waitFor(rule, "Back to conversations")
        step("list") { tap(rule, "Back to conversations") }
        step("new") { tap(rule, "New") }
        step("setup") { tap(rule, "Ask Chief to set something up") }
        step("words") { ChiefAtHand.type(rule, "In your words", "A space for the launch with Sam") }
        step("ask") { tap(rule, "Ask Chief") }
        step("wait") { ChiefAtHand.wait(rule, 1500) }
    }
}
