package ai.selrira.chief

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.session.SessionClient
import android.view.KeyEvent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.StandInServer

/** What the driver and the tests share: the stand-in server, the app pointed at it, a finger. */
object ChiefAtHand {
    const val EMAIL = "ada@example.com"
    const val PASSWORD = "correct horse battery"

    fun server(): StandInServer = StandInServer(passwords = mapOf(EMAIL to PASSWORD)).start()

    /** Sets the app's server setting to [server], as "Choose a server" leaves it, before MainActivity starts. */
    fun pointAt(server: StandInServer): TestRule = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<ChiefApplication>()
                app.settings.server = checkNotNull(ChiefServer.parse(server.origin))
                app.session = SessionClient(app.settings.server, app.tokens, activeOrg = app.activeOrg)
                try { base.evaluate() } finally { server.close() }
            }
        }
    }

    /** The app, started at MainActivity against [server]. */
    fun <R : TestRule> started(server: StandInServer, compose: R): TestRule = RuleChain.outerRule(pointAt(server)).around(compose)

    /** Like a finger: the clickable node showing the text (or description), else the text itself. */
    fun tap(rule: AndroidComposeTestRule<*, *>, text: String) {
        val m = hasText(text) or hasContentDescription(text)
        if (rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) throw AssertionError("nothing shows \"$text\"")
        val clickable = rule.onAllNodes(m and hasClickAction()).fetchSemanticsNodes()
        if (clickable.isNotEmpty()) rule.onAllNodes(m and hasClickAction())[clickable.size - 1].performClick()
        else rule.onAllNodes(m, useUnmergedTree = true)[0].performTouchInput { click() }
        rule.waitForIdle()
    }

    /** Types [value] into the field labelled [label] (its label, placeholder or current text). */
    fun type(rule: AndroidComposeTestRule<*, *>, label: String, value: String) {
        rule.onAllNodes((hasText(label) or hasContentDescription(label)) and hasSetTextAction())[0].performTextReplacement(value)
        rule.waitForIdle()
    }

    /** The BACK key, to the top-most window (a sheet, dialog or popup, else the activity). */
    fun back(rule: AndroidComposeTestRule<*, *>) {
        rule.runOnUiThread {
            val v = Shots.rootViews().last()
            v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            v.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        rule.waitForIdle()
    }

    /** Lets [ms] pass on the app's clock, and lets the network answer. */
    fun wait(rule: AndroidComposeTestRule<*, *>, ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            rule.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
        rule.waitForIdle()
    }

    /** Waits (up to [ms]) until something shows [text]. */
    fun waitFor(rule: AndroidComposeTestRule<*, *>, text: String, ms: Long = 10_000) {
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
