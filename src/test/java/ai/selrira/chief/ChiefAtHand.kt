package ai.selrira.chief

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.session.TokenStore
import ai.selrira.chief.theme.HeldAllows
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.CancellationException
import stubs.StandInServer
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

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
                stopEndlessFrames()
                reviveUiDispatcher()
                // The held Allows go as with the process: an Undo still on the wire would else tell the next test it failed.
                try { base.evaluate() } finally { server.close(); endRecomposers(); HeldAllows.clear() }
            }
        }
    }

    /** A test's app ends as its process would: a recomposer left running by a window that never closed would keep
     *  Compose busy in every later test of this JVM. */
    private fun endRecomposers() = Recomposer.runningRecomposers.value.forEach {
        (it.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(it) as Recomposer).cancel()
    }

    /** Compose's test rule stops endless frame loops (a popup following its anchor, a spinner) in the compositions
     *  it makes. The app makes its own recomposer (ScreenHost), on the main thread's dispatcher context, so the same
     *  stop goes into that context: else an open menu would never let the app fall idle under the test. */
    private fun stopEndlessFrames() {
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        val context = main.value as CoroutineContext
        if (context[InfiniteAnimationPolicy] != null) return
        main.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(main, context + EndlessFramesStop)
    }

    /** A test's end empties the main thread's queue, as a process's end would. A dispatch of the app's UI dispatcher
     *  waiting there goes with it, and the dispatcher, sure it is still coming, would run nothing again: nor would
     *  Compose then apply a state change, and no later test's app would fall idle. Such a dispatch is posted again. */
    private fun reviveUiDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        val callback = field("dispatchCallback").get(main)
        val trampoline = field("scheduledTrampolineDispatch").getBoolean(main)
        val frame = field("scheduledFrameDispatch").getBoolean(main)
        if (trampoline) (field("handler").get(main) as Handler).post(callback as Runnable)
        if (frame) main.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        // What was waiting (the last test's) runs now, before this test's app starts.
        if (trampoline || frame) shadowOf(Looper.getMainLooper()).idle()
    }

    private object EndlessFramesStop : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no endless frames under test")
    }

    /** The app, started at MainActivity against [server]. */
    fun <R : TestRule> started(server: StandInServer, compose: R): TestRule = RuleChain.outerRule(pointAt(server)).around(compose)

    /** Signs in with the password account the stand-in server knows, through the sign-in screen, and opens
     *  the chat that the first run offers: the shell shows its Conversations place. */
    fun signIn(rule: AndroidComposeTestRule<*, *>) {
        waitFor(rule, "Welcome back")
        type(rule, "Email", EMAIL)
        tap(rule, "Use an existing password")
        type(rule, "Password", PASSWORD)
        tap(rule, "Sign in")
        waitFor(rule, "Open chat")
        tap(rule, "Open chat")
    }

    /** Like a finger: the clickable node showing the text (or description), else the text itself; the [nth] of them. */
    fun tap(rule: AndroidComposeTestRule<*, *>, text: String, nth: Int = 1) {
        val m = hasText(text) or hasContentDescription(text)
        // A node gone between finding it and the click (its page read again and drew it anew) is found again once.
        try { tapOnce(rule, m, text, nth) } catch (e: AssertionError) {
            if (e.message?.startsWith("Failed: assertExists") != true) throw e
            tapOnce(rule, m, text, nth)
        }
        rule.waitForIdle()
    }

    private fun tapOnce(rule: AndroidComposeTestRule<*, *>, m: SemanticsMatcher, text: String, nth: Int) {
        shows(rule, m, text, nth)
        // A button that is still off (its form not yet read) gets the same while to come on.
        runCatching { rule.waitUntil(10_000) { rule.onAllNodes(m and hasClickAction()).fetchSemanticsNodes().let { it.isEmpty() || it.any { n -> androidx.compose.ui.semantics.SemanticsProperties.Disabled !in n.config } } } }
        // The Nth of several (a suggestion under a field that shows the same name) may come a moment later.
        if (nth > 1) runCatching { rule.waitUntil(10_000) { rule.onAllNodes(m and hasClickAction() and isEnabled()).fetchSemanticsNodes().size >= nth } }
        val clickable = rule.onAllNodes(m and hasClickAction()).fetchSemanticsNodes()
        if (clickable.any { androidx.compose.ui.semantics.SemanticsProperties.Disabled in it.config }) {
            if (clickable.all { androidx.compose.ui.semantics.SemanticsProperties.Disabled in it.config }) throw AssertionError("\"$text\" is not enabled")
        }
        // The node's own click, not a touch where it was drawn: a row the server's answer brings can move the list between
        // finding the node and the touch landing, and the touch would open the row that is there by then.
        if (clickable.isNotEmpty()) rule.onAllNodes(m and hasClickAction() and isEnabled())[nth - 1].scrolledTo(rule).performSemanticsAction(SemanticsActions.OnClick)
        else {
            val shown = rule.onAllNodes(m, useUnmergedTree = true)[nth - 1].scrolledTo(rule)
            // A text that is not clickable itself: the clickable around it takes the click a touch on the text would give it.
            val around = generateSequence(shown.fetchSemanticsNode().parent) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
                ?.takeIf { androidx.compose.ui.semantics.SemanticsProperties.Disabled !in it.config }
            if (around != null) rule.onNode(SemanticsMatcher("around \"$text\"") { it.id == around.id }, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
            else shown.performTouchInput { click() }
        }
    }

    /** Scrolls the node into view as a finger would. performScrollTo scrolls only the nearest scrolling parent: a chip
     *  in a row that scrolls sideways stays below the screen (where a tap lands on nothing) until the page scrolls too. */
    private fun SemanticsNodeInteraction.scrolledTo(rule: AndroidComposeTestRule<*, *>) = apply {
        runCatching { performScrollTo() }
        val node = fetchSemanticsNode()
        val page = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsProperties.VerticalScrollAxisRange in it.config } ?: return@apply
        val top = node.positionInRoot.y
        val dy = maxOf(0f, top + node.size.height - page.boundsInRoot.bottom) + minOf(0f, top - page.boundsInRoot.top)
        if (dy != 0f) rule.onNode(SemanticsMatcher("the page around it") { it.id == page.id }).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
    }

    /** Waits a while for [nth] nodes matching [m] to show, as a person would. */
    private fun shows(rule: AndroidComposeTestRule<*, *>, m: SemanticsMatcher, text: String, nth: Int = 1) =
        runCatching { rule.waitUntil(10_000) { rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().size >= nth } }
            .onFailure { throw AssertionError("nothing shows \"$text\"" + if (nth > 1) " $nth times" else "") }

    /** A long press on the node showing [text] (a row's or a message's menu). */
    fun hold(rule: AndroidComposeTestRule<*, *>, text: String, nth: Int = 1) {
        val m = hasText(text) or hasContentDescription(text)
        shows(rule, m, text, nth)
        val longClick = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        // A row whose title is a node of its own: the row around it takes the long press.
        val held = rule.onAllNodes(m and longClick).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: rule.onAllNodes(hasAnyDescendant(m) and longClick)
        if (held.fetchSemanticsNodes().isNotEmpty()) held[nth - 1].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnLongClick)
        else rule.onAllNodes(m, useUnmergedTree = true)[nth - 1].apply { runCatching { performScrollTo() } }.performTouchInput { longClick() }
        rule.waitForIdle()
    }

    /** Flips the switch of the row showing [text]: the row itself when it is the switch, else the switch beside it. */
    fun toggle(rule: AndroidComposeTestRule<*, *>, text: String) {
        val m = hasText(text) or hasContentDescription(text)
        shows(rule, m, text)
        val row = rule.onAllNodes(m and isToggleable())
        if (row.fetchSemanticsNodes().isNotEmpty()) row[0].apply { runCatching { performScrollTo() } }.performClick()
        else {
            val y = rule.onAllNodes(m, useUnmergedTree = true)[0].apply { runCatching { performScrollTo() } }.fetchSemanticsNode().let { it.positionInRoot.y + it.size.height / 2 }
            val switches = rule.onAllNodes(isToggleable())
            // The switch level with the text, else the first under it (a row whose subtitle pushes its switch down), where
            // it is laid out: the text scrolled into view may leave it just off the screen.
            val at = switches.fetchSemanticsNodes().withIndex().filter { it.value.positionInRoot.y + it.value.size.height >= y }
                .minByOrNull { it.value.positionInRoot.y }?.index ?: throw AssertionError("no switch beside \"$text\"")
            switches[at].apply { runCatching { performScrollTo() } }.performClick()
        }
        rule.waitForIdle()
    }

    /** Types [value] into the field labelled [label] (see [field]). */
    fun type(rule: AndroidComposeTestRule<*, *>, label: String, value: String) {
        val field = field(rule, label)
        // A field that is still off (its page still reading) takes no words: it gets the same while as a button to come on.
        runCatching { rule.waitUntil(10_000) { SemanticsProperties.Disabled !in field.fetchSemanticsNode().config } }
        val before = field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text
        field.performTextReplacement(value)
        rule.waitForIdle()
        // A field that drops edits while its page works (the program builder's while it reads her programs) kept its
        // text: the words are typed again, as a person would, until the field takes them. It is cleared first, as the
        // text field passes on only a text that differs from the one last typed.
        if (before != value) runCatching {
            rule.waitUntil(10_000) {
                (field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text != before)
                    .also { if (!it) field.run { performTextClearance(); performTextReplacement(value) } }
            }
        }
    }

    /** The keyboard's action key (search, send, done, go) in the field labelled [label] (see [field]). */
    fun enter(rule: AndroidComposeTestRule<*, *>, label: String) {
        field(rule, label).performImeAction()
        rule.waitForIdle()
    }

    /** The field labelled [label]: its label, placeholder or text, else the first field under a text that says [label]. */
    private fun field(rule: AndroidComposeTestRule<*, *>, label: String): SemanticsNodeInteraction {
        val named = rule.onAllNodes((hasText(label) or hasContentDescription(label)) and hasSetTextAction())
        if (named.fetchSemanticsNodes().isNotEmpty()) return named[0]
        runCatching { rule.waitUntil(10_000) { rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        val again = rule.onAllNodes((hasText(label) or hasContentDescription(label)) and hasSetTextAction())
        if (again.fetchSemanticsNodes().isNotEmpty()) return again[0]
        val said = rule.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()
            ?: throw AssertionError("nothing shows \"$label\"")
        val fields = rule.onAllNodes(hasSetTextAction())
        val below = fields.fetchSemanticsNodes().withIndex()
            .filter { it.value.boundsInRoot.top >= said.boundsInRoot.top }
            .minByOrNull { it.value.boundsInRoot.top } ?: throw AssertionError("no field under \"$label\"")
        return fields[below.index]
    }

    /** Taps [phrase] inside the text that says it, where a finger would (a link in a message's text). */
    fun link(rule: AndroidComposeTestRule<*, *>, phrase: String) {
        waitFor(rule, phrase)
        val text = rule.onAllNodes(hasText(phrase, substring = true), useUnmergedTree = true)[0]
        val line = text.fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("") { it.text }
        val layout = mutableListOf<TextLayoutResult>()
        text.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        val box = layout[0].getBoundingBox(line.indexOf(phrase) + 2)
        text.performTouchInput { click(box.center) }
        rule.waitForIdle()
    }

    /** A key chord of a hardware keyboard, as "Ctrl+2" (Ctrl, Shift or Alt, then a digit, a letter, "." or "/"),
     *  handed to the activity's shortcuts. */
    fun chord(rule: AndroidComposeTestRule<*, *>, keys: String) {
        val named = keys.substringAfterLast('+').uppercase().let { mapOf("." to "PERIOD", "/" to "SLASH")[it] ?: it }
        val key = KeyEvent::class.java.getField("KEYCODE_$named").getInt(null)
        val meta = keys.split('+').dropLast(1).fold(0) { held, name ->
            held or KeyEvent::class.java.getField("META_${name.uppercase()}_ON").getInt(null) or KeyEvent::class.java.getField("META_${name.uppercase()}_LEFT_ON").getInt(null)
        }
        rule.runOnUiThread { rule.activity.onKeyShortcut(key, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta)) }
        rule.waitForIdle()
    }

    /** The process ends and starts again: what it held goes, what it stored stays. The app's start is made again
     *  from the stored preferences (its settings, the "chief.tokens" sign-in and the sign-in state), with no view
     *  model kept: ChiefApplication begins again on them, and the launcher opens MainActivity anew. */
    fun newProcess(rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
        val app = ApplicationProvider.getApplicationContext<ChiefApplication>()
        fun made(name: String, value: Any?) = ChiefApplication::class.java.getDeclaredField(name).apply { isAccessible = true }.set(app, value)
        rule.runOnUiThread {
            rule.activity.viewModelStore.clear()
            made("settings\$delegate", lazyOf(SettingsStore(app)))
            made("tokens\$delegate", lazyOf(TokenStore(app) { app.settings.server.origin }))
            made("currentSession", null)
            made("settled", false)
            app.begin()
            made("auth\$delegate", lazyOf(Auth(app)))
        }
        rule.activityRule.scenario.recreate()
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
