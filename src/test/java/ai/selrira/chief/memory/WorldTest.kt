package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.madeSpace
import stubs.metPerson
import stubs.postMessage
import stubs.spacesOf
import stubs.trackedProject

/** The World from chief://world, its map page played as the server's page would speak through the bridge. */
@RunWith(RobolectricTestRunner::class)
class WorldTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada = server.account(ChiefAtHand.EMAIL)

    private fun page(type: String, body: String) = pagePosts(rule, "chiefWorldHost", """{"chiefWorld":1,"type":"$type","id":"p${System.nanoTime()}","body":$body}""")

    /** The world lists what Chief knows; the map page gets the edition and its sighting is kept; a space
     *  chosen on the map shows its chat's stretch, which is filed under a project, then as no project's work; a link
     *  narrows the world to the space. */
    @Test fun showsTheWorldAndFilesASpacesChat() {
        trackedProject(ada, "Moon Base")
        metPerson(ada, "Grace Hopper", "grace@example.com")
        val space = madeSpace(server, ada, "Launch crew")
        postMessage(server, ada, spacesOf(server, ada).single()["conversationId"].let { (it as JsonPrimitive).content }, "Fuel is ordered")
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://world")
        waitFor(rule, "Moon Base")
        waitFor(rule, "Grace Hopper")
        page("ready", """{"protocol":1,"renderer":"test"}""")
        val revision = Regex("[0-9a-f]{64}").find(shadowOf(webView(rule)!!).lastEvaluatedJavascript)!!.value
        page("seen", """{"revision":"$revision","positions":{"layout":null,"places":[{"id":"space:$space","x":0.5,"y":-0.5,"r":0.2}]}}""")
        rule.waitUntil(5_000) { ada.list("worldSeen").isNotEmpty() }
        assertEquals(JsonPrimitive(revision), ada.list("worldSeen").single()["revision"])

        page("select", """{"subject":"space:$space"}""")
        waitFor(rule, "Launch crew: 1 message in its chat.")
        tap(rule, "File")
        tap(rule, "Moon Base")
        tap(rule, "Move")
        waitFor(rule, "Filed under Moon Base")
        assertEquals(JsonArray(listOf(JsonPrimitive("project:moon-base"))), ada.list("filings").single()["projects"])
        tap(rule, "File")
        tap(rule, "Not project work")
        tap(rule, "Move")
        waitFor(rule, "Marked not project work")
        assertEquals(JsonArray(emptyList()), ada.list("filings").last()["projects"])
        open(rule, "chief://world?spaceId=$space")
        waitFor(rule, "Launch crew · 1 on this map.")
    }
}

/** The map page's WebView on screen. */
internal fun webView(rule: AndroidComposeTestRule<*, *>, v: View = rule.activity.window.decorView): WebView? =
    v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(rule, g.getChildAt(it)) } }

/** What a map page (the server's; a WebView would run it, Robolectric's loads nothing) posts to the app on [channel]. */
internal fun pagePosts(rule: AndroidComposeTestRule<*, *>, channel: String, text: String) {
    rule.runOnUiThread {
        val host = shadowOf(webView(rule)!!).getJavascriptInterface(channel)
        host.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }.invoke(host, text)
    }
    rule.waitForIdle()
}
