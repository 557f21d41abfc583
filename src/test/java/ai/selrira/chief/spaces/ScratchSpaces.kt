package ai.selrira.chief.spaces

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.madeSpace

/** Scratch (deleted before the end): runs a flow and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class ScratchSpaces {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val at = SpacesAtHand(rule, server)

    private fun dump(title: String) {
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
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "toggle=$it" }
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { walk(it, depth + 1) }
    }
    private fun step(title: String, act: () -> Unit) {
        try { act() } catch (e: Throwable) { println("!! $title -> ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.first()}") }
        dump(title)
    }

    @Test fun run() {
        server.log = true
        madeSpace(server, at.ada, "Trip")
        step("spaces") { at.openSpaces() }
        step("open") { at.openSettings("Trip") }
        step("disc") { tap(rule, "Discussions") }
        step("new") { at.tapTop("New discussion") }
        step("back") { ChiefAtHand.back(rule); ChiefAtHand.back(rule) }
        step("sec") { tap(rule, "Security"); ChiefAtHand.wait(rule, 500) }
    }
}
