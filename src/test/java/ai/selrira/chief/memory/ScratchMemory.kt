package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.MainActivity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scratch: not a test to keep. Plays -Dsteps (semicolon separated) after sign-in and dumps. */
@RunWith(RobolectricTestRunner::class)
class ScratchMemory {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun run() {
        server.log = true
        ChiefAtHand.signIn(rule)
        ChiefAtHand.wait(rule, 500)
        for (step in (System.getProperty("steps") ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val (verb, arg) = step.substringBefore(' ') to step.substringAfter(' ', "")
            try {
                when (verb) {
                    "link" -> rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(arg))) }
                    "tap" -> ChiefAtHand.tap(rule, arg)
                    "type" -> ChiefAtHand.type(rule, arg.substringBefore('='), arg.substringAfter('='))
                    "ime" -> rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction() and (androidx.compose.ui.test.hasContentDescription(arg) or androidx.compose.ui.test.hasText(arg)))[0].performImeAction()
                    "back" -> ChiefAtHand.back(rule)
                    "wait" -> ChiefAtHand.wait(rule, arg.toLong())
                    "shot" -> println("   (wrote " + ai.selrira.chief.Shots.write(arg) + ")")
                }
                rule.waitForIdle()
            } catch (e: Throwable) { println("!! $step -> $e") }
            println("=== $step")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, r -> println(" [window $i]"); walk(r, 1) }
        }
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
}
