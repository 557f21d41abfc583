package ai.selrira.chief.keys

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.type
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import stubs.Party
import stubs.ToolCall
import stubs.madeCap
import stubs.signedIn

/** The Connections place, from Manage. */
@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada get() = server.account(ChiefAtHand.EMAIL)
    private val keys get() = ada.list("connections")

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** The last button that says just [text] (a service row's "Connect" comes first). */
    private fun tapLast(text: String) {
        val nodes = rule.onAllNodes(hasText(text) and hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Ada already holds a GitHub connection, made through its sign-in page. */
    private fun github(): JsonObject {
        val add = server.tools["chief_key_add"]!!(ToolCall(server, ada, "", JsonObject(mapOf("service" to JsonPrimitive("github"))), null))
        return signedIn((add as JsonObject)["openUrl"]!!.jsonPrimitive.content)
    }

    private fun openConnections() {
        ChiefAtHand.signIn(rule)
        waitFor(rule, "Back to conversations")
        tap(rule, "Back to conversations")
        tap(rule, "Manage")
        waitFor(rule, "What Chief can reach")
        tap(rule, "Connections")
    }

    @Test fun listsAccountsAndComputersAndOpensAComputer() {
        github()
        server.others["reads"]!!(Party(server, ada, "studio", listOf("obsidian", "/Users/ada/Notes")))
        openConnections()
        waitFor(rule, "ACCOUNTS · 1")
        assertTrue(shows("GitHub"))
        waitFor(rule, "COMPUTERS · 1")
        tap(rule, "studio")
        waitFor(rule, "WHAT CHIEF READS HERE")
        assertTrue(shows("Obsidian"))
        assertTrue(shows("Synced folders"))
    }

    /** What Chief reads on a computer: Ada leaves one of its folders out. */
    @Test fun leavesAFolderOutOfWhatAComputerReads() {
        server.others["reads"]!!(Party(server, ada, "studio", listOf("obsidian", "/Users/ada/Notes", "/Users/ada/Private")))
        openConnections()
        tap(rule, "studio")
        tap(rule, "Obsidian")
        waitFor(rule, "~/Private")
        // The second folder's switch (~/Private).
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor(rule, "Chief leaves /Users/ada/Private out.")
        waitFor(rule, "Excluded by you")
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

    /** By hand: a webhook, whose address must be https. */
    @Test fun addsAWebhookByHand() {
        openConnections()
        waitFor(rule, "No connections yet")
        tap(rule, "A webhook")
        type(rule, "Posts to the team channel", "Team channel")
        type(rule, "Its URL", "http://hooks.example.com/team")
        tap(rule, "Save")
        waitFor(rule, "A webhook's address starts with https://.")
        type(rule, "Its URL", "https://hooks.example.com/team")
        tap(rule, "Save")
        waitFor(rule, "Team channel is connected")
        assertEquals("webhook", keys.single()["adapter"]!!.jsonPrimitive.content)
    }

    /** By hand: an MCP server by its address, then an API with its key. */
    @Test fun addsAnMcpServerAndAnApiByHand() {
        openConnections()
        waitFor(rule, "No connections yet")
        tap(rule, "An MCP server")
        type(rule, "https://mcp.example", "https://mcp.linear.app/sse")
        type(rule, "Linear", "Linear")
        tapLast("Connect")
        waitFor(rule, "Linear is connected")
        tap(rule, "Add")
        tap(rule, "An API")
        type(rule, "https://api.example/v1", "https://api.weather.example/v1")
        type(rule, "Weather", "Weather")
        type(rule, "Its key", "wk_123456")
        tapLast("Add")
        waitFor(rule, "Weather is connected")
        assertEquals(listOf("Linear", "Weather"), keys.map { it["name"]!!.jsonPrimitive.content })
    }

    /** Chief's catalogue lacks Linear, so Ada finds it in the MCP Registry and connects it from there. */
    @Test fun findsAServerInTheRegistryAndConnectsIt() {
        openConnections()
        waitFor(rule, "No connections yet")
        type(rule, "What should Chief connect?", "linear")
        tap(rule, "Search the MCP Registry")
        waitFor(rule, "Run by mcp.linear.app, from the MCP Registry")
        tap(rule, "Connect")
        waitFor(rule, "Linear is connected")
        assertEquals("https://mcp.linear.app/sse", keys.single()["url"]!!.jsonPrimitive.content)
    }

    /** Ada tells the assistant what to connect; it asks which, she answers, it sends her to GitHub's sign-in page,
     *  and GitHub is connected. */
    @Test fun asksTheAssistantToConnectGitHub() {
        openConnections()
        waitFor(rule, "No connections yet")
        // The catalogue says whether an assistant answers; till it's read, Enter searches the MCP Registry instead.
        waitFor(rule, "Repositories, issues and pull requests")
        type(rule, "What should Chief connect?", "Connect my code host")
        tap(rule, "↵ Chief does it")
        waitFor(rule, "Which of them should it connect?")
        type(rule, "Your answer", "GitHub")
        tap(rule, "Answer")
        waitFor(rule, "GitHub signs in on its own page.")
        tap(rule, "Open the page")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        signedIn(shadowOf(rule.activity).nextStartedActivity.data.toString())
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
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        shadowOf(rule.activity).nextStartedActivity
        server.others["finishes-sign-in"]!!(Party(server, ada, "Google", emptyList()))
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
        type(rule, "Your question", "Which account is it?")
        tap(rule, "Ask")
        waitFor(rule, "Its account is ada@example.com.")
        type(rule, "Name agents use", "code_host")
        tap(rule, "Save name")
        waitFor(rule, "agents call it code_host")
        // A renamed connection's page opens again at its new name.
        waitFor(rule, "What an author should know about this connection")
        type(rule, "What an author should know about this connection", "repos.search: public repos only")
        tap(rule, "Save notes")
        waitFor(rule, "Your notes are saved.")
        // The switch waits while the notes are saved and read again.
        rule.waitUntil(10_000) { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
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
        tap(rule, "More for GitHub")
        tap(rule, "Test now")
        waitFor(rule, "GitHub answered.")
        waitFor(rule, "Works")
    }

    /** An MCP server's page lists its tools again when asked to reconnect. */
    @Test fun listsAnMcpServersToolsAgain() {
        server.tools["chief_connect"]!!(ToolCall(server, ada, "", JsonObject(mapOf("url" to JsonPrimitive("https://mcp.linear.app/sse"), "title" to JsonPrimitive("Linear"))), null))
        openConnections()
        tap(rule, "Linear")
        tap(rule, "Reconnect")
        waitFor(rule, "Linear answers again, with 3 tools.")
    }

    /** A connection's page says which caps stop with it. */
    @Test fun saysWhichCapsStopWithAConnection() {
        val key = github()
        val cap = madeCap(ada, "Weekly digest")
        ada.list("caps").let { it[it.indexOf(cap)] = JsonObject(cap + ("keyId" to key["id"]!!)) }
        openConnections()
        tap(rule, "GitHub")
        waitFor(rule, "The cap Weekly digest is revoked.")
    }

    /** A connector Chief wrote for Ada's org shows in the catalogue; she removes it. */
    @Test fun removesHerOrgsOwnConnector() {
        server.others["writes-connector"]!!(Party(server, ada, "Chief", listOf("Acme", "CRM")))
        openConnections()
        tap(rule, "Add")
        tap(rule, "Acme CRM")
        tap(rule, "Remove this connector")
        rule.waitUntil(10_000) { ada.list("orgServices").isEmpty() }
    }

    @Test fun removesAConnectionUnlessUndone() {
        github()
        openConnections()
        waitFor(rule, "ACCOUNTS · 1")
        tap(rule, "More for GitHub")
        tap(rule, "Remove")
        waitFor(rule, "Disconnecting GitHub")
        tap(rule, "Undo")
        waitFor(rule, "ACCOUNTS · 1")
        tap(rule, "More for GitHub")
        tap(rule, "Remove")
        // The eight seconds to undo in pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        waitFor(rule, "No connections yet")
        assertTrue(keys.isEmpty())
    }
}
