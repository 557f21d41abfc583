package ai.selrira.chief.app

import ai.selrira.chief.ChiefAtHand
import ai.selrira.chief.ChiefAtHand.tap
import ai.selrira.chief.ChiefAtHand.waitFor
import ai.selrira.chief.MainActivity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SH6, SH7, SH9: the other ways in, and the first run after them. */
@RunWith(RobolectricTestRunner::class)
class SignInWaysTest {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)

    /** A link opened from outside, as the system hands it to the running activity. */
    private fun open(link: String) {
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
    }

    /** Moves the app's clock a frame at a time until something shows [text]. */
    private fun ticksUntil(text: String) {
        val until = System.currentTimeMillis() + 10_000
        while (rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            if (System.currentTimeMillis() > until) throw AssertionError("nothing shows \"$text\"")
            rule.mainClock.advanceTimeBy(16)
            Thread.sleep(5)
        }
    }

    @Test fun continuesWithGoogleThroughTheBrowser() {
        waitFor(rule, "Welcome back")
        // The button spins while the browser has the sign-in: the clock moves only as the test says.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Continue with Google").performClick()
        ticksUntil("Finishing in your browser")
        // The Custom Tab: the browser asks the server, which (standing in for Google's consent) sends it back to the app.
        val tab = shadowOf(rule.activity).nextStartedActivity
        val google = URL(tab.data.toString()).openConnection() as HttpURLConnection
        google.instanceFollowRedirects = false
        val back = google.getHeaderField("Location")
        assertEquals(302, google.responseCode)
        open(back)
        ticksUntil("You're in, Google.")
    }
}
