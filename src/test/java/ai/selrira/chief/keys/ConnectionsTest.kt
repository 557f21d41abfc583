package ai.selrira.chief.keys

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.Shots
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import stubs.ToolCall
import stubs.computerReads
import stubs.signedIn

/** KE1-KE6: the Connections place, from Manage. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val keys get() = ada.list("connections")

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Ada already holds a GitHub connection, made through its sign-in page. */
    private fun github(): JsonObject {
        val add = server.tools["chief_key_add"]!!(ToolCall(server, ada, "", JsonObject(mapOf("service" to JsonPrimitive("github"))), null))
        return signedIn((add as JsonObject)["openUrl"]!!.jsonPrimitive.content)
    }

    /** Opens the menu [more] and picks [item] in it at once. An open menu's popup asks for a frame on every frame
     *  here (Robolectric's clock races), so the app never settles while it shows: nothing may wait for it in between. */
    private fun pick(more: String, item: String) {
        rule.onAllNodes(hasContentDescription(more) and hasClickAction())[0].performClick()
        fun find(v: View): SemanticsNode? = (v as? ViewRootForTest)?.semanticsOwner?.rootSemanticsNode?.let { root ->
            fun walk(n: SemanticsNode): SemanticsNode? = n.takeIf { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == item } == true
                && SemanticsActions.OnClick in it.config } ?: n.children.firstNotNullOfOrNull(::walk)
            walk(root)
        } ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            val picked = FutureTask { Shots.rootViews().firstNotNullOfOrNull(::find)?.config?.get(SemanticsActions.OnClick)?.action?.invoke() != null }
            Handler(Looper.getMainLooper()).postAtFrontOfQueue(picked)
            if (picked.get(5, TimeUnit.SECONDS)) return rule.waitForIdle()
            Thread.sleep(50)
        }
        throw AssertionError("the menu $more shows no \"$item\"")
    }

    private fun openConnections() {
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "What Chief can reach")
        tap(rule, "Connections")
    }

    @Test fun listsAccountsAndComputersAndOpensAComputer() {
        github()
        computerReads(ada, "studio", "obsidian", listOf("/Users/ada/Notes"))
        openConnections()
        waitFor(rule, "ACCOUNTS · 1")
        assertTrue(shows("GitHub"))
        waitFor(rule, "COMPUTERS · 1")
        tap(rule, "studio")
        waitFor(rule, "WHAT CHIEF READS HERE")
        assertTrue(shows("Obsidian"))
        assertTrue(shows("Synced folders"))
    }

    @Test fun addsGitHubWithATokenAndRefusesAShortOne() {
        openConnections()
        waitFor(rule, "No connections yet")
        tap(rule, "GitHub")
        waitFor(rule, "Personal access token")
        type(rule, "Personal access token", "ghp_x")
        tap(rule, "Connect")
        waitFor(rule, "That token is too short to be one.")
        type(rule, "Personal access token", "ghp_abcdefghijkl")
        tap(rule, "Connect")
        waitFor(rule, "GitHub is connected as ada@example.com")
        tap(rule, "Back to Connections")
        waitFor(rule, "ACCOUNTS · 1")
        assertEquals("github", keys.single()["serviceId"]!!.jsonPrimitive.content)
    }

    @Test fun connectsGoogleThroughItsSignInPage() {
        openConnections()
        waitFor(rule, "No connections yet")
        tap(rule, "Google")
        waitFor(rule, "Gmail, Calendar and Drive")
        tap(rule, "Connect")
        // The Custom Tab opens Google's page; signing in there hands Chief the key, and the app comes back.
        val tab = shadowOf(rule.activity).nextStartedActivity
        signedIn(tab.data.toString())
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(rule, "Google is connected as ada@example.com")
    }

    @Test fun opensAConnectionAsksItRenamesItAndTurnsItOff() {
        github()
        openConnections()
        waitFor(rule, "ACCOUNTS · 1")
        tap(rule, "GitHub")
        waitFor(rule, "ASK THIS CONNECTION")
        tap(rule, "Describe it")
        waitFor(rule, "GitHub is connected as ada@example.com; Chief can reach it for you.")
        type(rule, "Name agents use", "code_host")
        tap(rule, "Save name")
        waitFor(rule, "agents call it code_host")
        type(rule, "What an author should know about this connection", "repos.search: public repos only")
        tap(rule, "Save notes")
        waitFor(rule, "Your notes are saved.")
        rule.onNode(isToggleable()).performClick()
        waitFor(rule, "GitHub is off.")
        val key = keys.single()
        assertEquals("code_host", key["handle"]!!.jsonPrimitive.content)
        assertEquals("false", key["enabled"]!!.jsonPrimitive.content)
        assertTrue(key["notes"].toString().contains("public repos only"))
    }

    @Test fun testsAConnectionFromItsRow() {
        github()
        openConnections()
        waitFor(rule, "Not checked")
        pick("More for GitHub", "Test now")
        waitFor(rule, "GitHub answered.")
        waitFor(rule, "Works")
    }

    @Test fun removesAConnectionUnlessUndone() {
        github()
        openConnections()
        waitFor(rule, "ACCOUNTS · 1")
        pick("More for GitHub", "Remove")
        waitFor(rule, "Disconnecting GitHub")
        tap(rule, "Undo")
        waitFor(rule, "ACCOUNTS · 1")
        pick("More for GitHub", "Remove")
        // The eight seconds to undo in pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "No connections yet")
        assertTrue(keys.isEmpty())
    }
}
