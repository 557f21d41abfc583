package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.shellOf

/** SH20, SH23, SH26, SH27, SH28: Settings, reached by its links, and what it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** SH20 and SH23: a link opens the notification settings; a choice there reaches the server. */
    @Test fun aLinkOpensNotificationSettingsWhereMessagePreviewsTurnOff() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=notification-settings")
        waitFor(rule, "Include message previews")
        tap(rule, "Include message previews")
        val account = server.account(ChiefAtHand.EMAIL)
        rule.waitUntil(10_000) { shellOf(account).notify["previews"] == JsonPrimitive(false) }
    }

    /** SH26, SH27: Gemini's setup copies its address; About names the server and shows the licences. */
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

    /** SH28: Devices makes a one-time code for a computer, once asked. */
    @Test fun makesASignInCodeForAComputer() {
        ChiefAtHand.signIn(rule)
        open(rule, "chief://settings?at=devices")
        tap(rule, "Sign in on a computer")
        waitFor(rule, "Sign a computer in to your Chief?")
        tap(rule, "Make me a sign-in code")
        waitFor(rule, "Copy link")
        tap(rule, "Copy link")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assert(clip.primaryClip!!.getItemAt(0).text.startsWith(server.origin + "/handoff/"))
    }
}
