package ai.selrira.chief.agents

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.addAgent

@RunWith(RobolectricTestRunner::class)
class ScratchAgentsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private fun dump(t: String) { println("=== $t"); rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(rule.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE).lines().filter { l -> "Text =" in l || "ContentDescription =" in l || "Role =" in l }.joinToString(" ") { l -> l.substringAfter("= ") }) } }
    private fun step(s: String) { val a = s.split("|"); try { when (a[0]) { "tap" -> runCatching { tap(rule, a[1]) }.getOrElse { rule.onAllNodesWithText(a[1], substring = true, useUnmergedTree = true)[0].performTouchInput { click() } }; "wait" -> ChiefAtHand.wait(rule, a[1].toLong()); "for" -> waitFor(rule, a[1]); "type" -> ChiefAtHand.type(rule, a[1], a[2]); "back" -> ChiefAtHand.back(rule); "long" -> { rule.onAllNodes((hasText(a[1], substring = true) or hasAnyDescendant(hasText(a[1], substring = true))) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)).onLast().performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick); rule.waitForIdle() } } } catch (e: Throwable) { println("!! $s $e") }; dump(s) }

    @Test fun explore() {
        server.log = true
        android.provider.Settings.Global.putFloat(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        addAgent(server.account(ChiefAtHand.EMAIL), "Morning digest", "Summarize my unread mail every morning.", "Every day at 08:00")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        System.getProperty("steps", "").split(";").filter { it.isNotBlank() }.forEach { step(it) }
    }
}
