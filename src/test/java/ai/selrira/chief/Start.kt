package ai.selrira.chief

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test: `mvn -q test -Dtest=Start -Dscript=FILE` starts the stand-in server (stubs/), points the app's
 *  server setting at it, launches MainActivity under Robolectric and plays a plain text script of a person's
 *  actions, printing the screen after each step. Actions, one a line (# = comment):
 *    tap "text" | type "label" "value" | back | wait MS | shot file.png | dump | mail (prints what the server mailed)
 *  In a value, \$code stands for the sign-in code the server mailed last. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    @Test fun run() {
        val script = System.getProperty("script")
        assumeTrue("no -Dscript=FILE", !script.isNullOrBlank())
        println("stand-in server at ${server.origin}")
        server.log = true
        rule.waitForIdle()
        screen("start")
        for (raw in File(script).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val args = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                .map { it.replace("\$code", server.mail.lastOrNull()?.substringAfterLast(' ').orEmpty()) }.toList()
            try {
                when (args[0]) {
                    "tap" -> ChiefAtHand.tap(rule, args[1])
                    "type" -> ChiefAtHand.type(rule, args[1], args[2])
                    "back" -> ChiefAtHand.back(rule)
                    "wait" -> ChiefAtHand.wait(rule, args[1].toLong())
                    "shot" -> println("   (wrote " + Shots.write(args[1]) + ")")
                    "mail" -> server.mail.forEach { println("   mail $it") }
                    "dump" -> {}
                    else -> println("?? unknown action: $line")
                }
                rule.waitForIdle()
            } catch (e: Throwable) {
                println("!! $line -> ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.first()}")
            }
            screen(line)
        }
    }

    private fun screen(title: String) {
        println("=== $title")
        val roots = rule.onAllNodes(isRoot(), useUnmergedTree = false).fetchSemanticsNodes()
        roots.forEachIndexed { i, r -> println(" [window $i]"); walk(r, 1) }
    }

    private fun walk(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "<$it>" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" ") { "\"$it\"" } }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"$it\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=" + it.joinToString() }
        c.getOrNull(SemanticsProperties.StateDescription)?.let { parts += "state=$it" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "toggle=$it" }
        c.getOrNull(SemanticsProperties.PaneTitle)?.let { parts += "pane=\"$it\"" }
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { walk(it, depth + 1) }
    }
}
