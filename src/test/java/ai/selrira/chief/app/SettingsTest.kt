package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlin.math.abs
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Refusal
import stubs.ToolCall
import stubs.shellOf

/** Settings, reached by its links, and what it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A link opens the notification settings; a choice there reaches the server; registration retries. */
    @Test fun aLinkOpensNotificationSettingsWhereMessagePreviewsTurnOff() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=notification-settings")
        waitFor(rule, "Include message previews")
        // Every part read (the phone's sound and push state come apart), so the rows stand still.
        waitFor(rule, "Play a sound")
        waitFor(rule, "Retry registration")
        // The switch sits beside its words, on their line.
        val words = rule.onAllNodesWithText("Include message previews").fetchSemanticsNodes().first().boundsInRoot
        val switches = rule.onAllNodes(isToggleable())
        switches[switches.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - words.center.y) < words.height }]
            .performScrollTo().performClick()
        val account = server.account(ChiefAtHand.EMAIL)
        rule.waitUntil(10_000) { shellOf(account).notify["previews"] == JsonPrimitive(false) }
        // This phone isn't registered for push; retrying tells the server why it can't be.
        tap(rule, "Retry registration")
        rule.waitUntil(10_000) { shellOf(account).devices.values.any { it["registrationError"] != null } }
    }

    /** A read that failed is tried again as a read: the change saved before it is not sent a second time. */
    @Test fun tryAgainAfterAFailedReadReadsAgain() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=notification-settings")
        waitFor(rule, "Retry registration")
        ChiefAtHand.toggle(rule, "Include message previews")
        val account = server.account(ChiefAtHand.EMAIL)
        rule.waitUntil(10_000) { shellOf(account).notify["previews"] == JsonPrimitive(false) }
        // Ada turns previews back on on her other phone; the next read here fails once.
        val settings = server.tools.getValue("chief_notification_settings")
        settings(ToolCall(server, account, "their-phone", buildJsonObject {
            put("revision", shellOf(account).notifyRevision); put("values", buildJsonObject { put("previews", true) })
        }, null))
        var down = true
        server.tools["chief_notification_settings"] = { call ->
            if (down) { down = false; throw Refusal(503, "unavailable", "Chief is busy.") }
            settings(call)
        }
        tap(rule, "Retry registration")
        waitFor(rule, "Chief couldn't finish the notification update")
        tap(rule, "Try again")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Chief couldn't finish", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(JsonPrimitive(true), shellOf(account).notify["previews"])
    }

    /** Gemini's setup copies its address; About names the server and shows the licences. */
    @Test fun aSettingsLinkOpensSettingsWithAboutAndGemini() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings")
        tap(rule, "Set up ›")
        waitFor(rule, "Use Chief in Gemini")
        tap(rule, "Copy")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("${server.origin}/mcp", clip.primaryClip!!.getItemAt(0).text.toString())
        tap(rule, "Back")
        tap(rule, "About ›")
        waitFor(rule, server.origin)
        tap(rule, "View ›")
        waitFor(rule, "Licences")
    }

    /** Devices makes a one-time code for a computer, once asked. */
    @Test fun makesASignInCodeForAComputer() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=devices")
        tap(rule, "Sign in on a computer")
        waitFor(rule, "Sign a computer in to your Chief?")
        tap(rule, "Make me a sign-in code")
        waitFor(rule, "Copy link")
        tap(rule, "Copy link")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assert(clip.primaryClip!!.getItemAt(0).text.startsWith("chief://auth/handoff?code="))
    }

    /** A problem report is saved with an id on screen, and sent to the server with the sign-in's report token. */
    @Test fun sendsAProblemReport() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=diagnostics")
        tap(rule, "Send a problem report")
        waitFor(rule, "Report ID:")
        val reports = server.account(ChiefAtHand.EMAIL).list("reports")
        rule.waitUntil(10_000) { reports.any { it["kind"] == JsonPrimitive("failures") } }
    }
}
