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
class ScratchChat2Test {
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

    @Test fun explore() {
        server.log = true
        signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        grace.asks("chief_conversation_with", "userId" to ada.id, "text" to "Lunch on Friday?")
        waitFor(rule, "Grace, new")
        step("long press grace") { rule.onAllNodes(hasContentDescription("Grace, new"))[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick) }
        step("mark read") { tap(rule, "Mark read") }
        step("long press grace") { rule.onAllNodes(hasContentDescription("Grace", substring = true))[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick) }
        step("pin") { tap(rule, "Pin") }
        step("long press grace") { rule.onAllNodes(hasContentDescription("Grace", substring = true))[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick) }
        step("mute") { tap(rule, "Mute") }
        step("long press grace") { rule.onAllNodes(hasContentDescription("Grace", substring = true))[0].performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick) }
        step("move") { tap(rule, "Move to folder") }
        step("new group") { tap(rule, "New group…") }
    }
}
