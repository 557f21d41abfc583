package ai.selrira.chief.memory

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import ai.selrira.chief.app.open
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.ToolCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.metPerson

/** The memory map, the server's /memory/map page in a WebView. Robolectric's WebView loads no page and runs no
 *  script, so the test speaks as the page: it posts the page's messages on the bridge and reads the scripts the app
 *  evaluates. */
@RunWith(RobolectricTestRunner::class)
class MemoryMapTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val ada = server.account(ChiefAtHand.EMAIL)

    private fun page(type: String, body: String) = pagePosts(rule, "chiefMemoryHost", """{"chiefMemory":1,"type":"$type","id":"p${System.nanoTime()}","body":$body}""")

    /** The map page, once ready, gets the map Chief holds; its sighting is kept; the decisions it asks for come back;
     *  asking for the list shows it. */
    @Test fun drawsTheMapAndMarksItSeen() {
        metPerson(ada, "Grace Hopper", "grace@example.com")
        val note = (server.tools.getValue("chief_remember")(ToolCall(server, ada, "phone", JsonObject(mapOf("text" to JsonPrimitive("Launch moves to Friday"),
            "idempotencyKey" to JsonPrimitive("k1"))), null)) as JsonObject)["observation"]!!.jsonObject["handle"]!!.jsonPrimitive.content
        ChiefAtHand.signIn(rule)
        tap(rule, "Back to conversations")
        open(rule, "chief://memory")
        waitFor(rule, "Drawing your memory…")
        assertTrue(shadowOf(webView(rule)!!).lastLoadedUrl.endsWith("/memory/map"))
        page("ready", """{"protocol":1,"renderer":"test"}""")
        rule.waitUntil(5_000) { shadowOf(webView(rule)!!).lastEvaluatedJavascript.orEmpty().contains("Grace Hopper") }
        val revision = Regex("[0-9a-f]{64}").find(shadowOf(webView(rule)!!).lastEvaluatedJavascript)!!.value
        page("seen", """{"revision":"$revision"}""")
        rule.waitUntil(5_000) { ada.list("mapSeen").isNotEmpty() }
        assertEquals(JsonPrimitive(revision), ada.list("mapSeen").single()["revision"])
        page("decisions", """{"decisionScope":"ids:${note.removePrefix("o/")}","revision":"$revision"}""")
        rule.waitUntil(5_000) { shadowOf(webView(rule)!!).lastEvaluatedJavascript.orEmpty().contains("Launch moves to Friday") }
        page("list", """{"open":true}""")
        waitFor(rule, "Grace Hopper")
    }
}
