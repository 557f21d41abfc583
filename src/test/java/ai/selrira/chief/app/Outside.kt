package ai.selrira.chief.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.platform.app.InstrumentationRegistry

/** A link opened from outside the app, as the system hands it to the running activity. The activity keeps the link
 *  as its intent; the launch intent is put back after, as ActivityScenario knows its activity by it (else it never
 *  sees the activity close). */
internal fun open(rule: AndroidComposeTestRule<*, *>, link: String, extras: Intent.() -> Unit = {}) =
    open(rule, Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply(extras))

/** An intent (e.g. a notification's) handed to the running activity, as [open] does. */
internal fun open(rule: AndroidComposeTestRule<*, *>, intent: Intent) {
    rule.runOnUiThread {
        val launch = rule.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        rule.activity.intent = launch
    }
}
