package ai.selrira.chief

import ai.selrira.chief.app.firebaseProject
import ai.selrira.chief.app.open
import ai.selrira.chief.memory.pagePosts
import ai.selrira.chief.memory.webView
import ai.selrira.chief.push.ChiefMessagingService
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.thread.fill
import ai.selrira.chief.thread.press
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Party
import stubs.messagesOf
import stubs.shellOf
import java.io.File
import java.time.Instant
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Not a test: `mvn -q test -Dtest=Start -Dscript=FILE` starts the stand-in server (stubs/), points the app's
 *  server setting at it, launches MainActivity under Robolectric and plays a plain text script of a person's
 *  actions, printing the screen after each step. Actions, one a line (# = comment):
 *    tap "text" [N] | hold "text" [N] | toggle "text" | type "label" "value" | enter "label" | back | wait MS
 *    shot file.png | dump | mail (prints what the server mailed) | open "url" | page "bridge" {json}
 *    push key=value… | notices | tap-notice "text" | slow "tool" … release (its answers wait until then)
 *    act "notice" "button" ["reply words"] | as "who" verb words… (what another party does: stubs' `others`)
 *  In a value, \$code stands for the sign-in code the server mailed last (it and `mail` wait for the mail the step
 *  before asked for), \$server for the stand-in's origin, \$conversation and \$message for the newest message in
 *  the signed-in person's conversations, \$card for their newest card, \$agentlink and \$agentcode for the link and
 *  code of the agent that asked to connect last, \$test for the key of the test notification the app asked for last,
 *  \$revision for the map revision the app last handed its map page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val server = ChiefAtHand.server()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val app get() = rule.activity.application as ChiefApplication
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private var fcm: ChiefMessagingService? = null
    private val slowed = java.util.concurrent.CountDownLatch(1)

    @Test fun run() {
        val script = System.getProperty("script")
        assumeTrue("no -Dscript=FILE", !script.isNullOrBlank())
        println("stand-in server at ${server.origin}")
        server.log = true
        // A dialog's text field keeps the app from falling idle (thread/Finger.kt): a step gives up waiting after 10 s.
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        rule.waitForIdle()
        screen("start")
        var mailed = 0 // mails before the last step that read none
        var busy = false // a dialog's text field shows: the next steps act at once
        for (raw in File(script).readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            if (words[0] == "mail" || "\$code" in line) {
                val until = System.currentTimeMillis() + 10_000
                while (server.mail.size <= mailed && System.currentTimeMillis() < until) Thread.sleep(50)
            } else mailed = server.mail.size
            val args = words.map(::values)
            // The dialog may have closed since (it goes a moment after its button).
            if (busy) { Thread.sleep(300); if (!fieldInDialog()) busy = !idle() }
            busy = try {
                when (args[0]) {
                    "tap" -> if (busy) press(args[1]) else ChiefAtHand.tap(rule, args[1], args.getOrNull(2)?.toInt() ?: 1)
                    "hold" -> ChiefAtHand.hold(rule, args[1], args.getOrNull(2)?.toInt() ?: 1)
                    // The keyboard's action key (search, send, done) in the field showing [label].
                    "enter" -> rule.onAllNodes((hasText(args[1]) or hasContentDescription(args[1])) and hasSetTextAction())[0].performImeAction()
                    "toggle" -> ChiefAtHand.toggle(rule, args[1])
                    "type" -> if (busy) fill(args[1], args[2]) else ChiefAtHand.type(rule, args[1], args[2])
                    "back" -> ChiefAtHand.back(rule)
                    // The app's own clock moves too, as for a person: a held publish's countdown, an undo's window.
                    "wait" -> if (busy) Thread.sleep(args[1].toLong()) else {
                        ChiefAtHand.wait(rule, args[1].toLong()); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(args[1].toLong()))
                    }
                    "shot" -> println("   (wrote " + Shots.write(args[1]) + ")")
                    "mail" -> server.mail.forEach { println("   mail $it") }
                    "open" -> open(rule, args[1])
                    // A slow network: the server's answers to that tool wait until `release` (a send still on its way).
                    "slow" -> server.tools.getValue(args[1]).let { answer -> server.tools[args[1]] = { call -> slowed.await(30, TimeUnit.SECONDS); answer(call) } }
                    "release" -> slowed.countDown()
                    // A map page's message to the app on its bridge: a WebView would run the page, Robolectric's runs none.
                    "page" -> {
                        pagePosts(rule, args[1], args[2])
                        webView(rule)?.let { println("   the app told the page: " + shadowOf(it).lastEvaluatedJavascript.orEmpty().take(300)) }
                    }
                    "push" -> push(args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
                    "notices" -> notices.forEach { n ->
                        println("   notice \"${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\"" +
                            n.actions.orEmpty().joinToString("") { " [${it.title}]" })
                    }
                    "tap-notice" -> open(rule, shadowOf(notice(args[1]).contentIntent).savedIntent)
                    "act" -> {
                        val button = notice(args[1]).actions.orEmpty().firstOrNull { it.title == args[2] } ?: throw AssertionError("no button \"${args[2]}\"")
                        val filled = Intent().also { intent ->
                            args.getOrNull(3)?.let { RemoteInput.addResultsToIntent(button.remoteInputs, intent, Bundle().apply { putCharSequence(button.remoteInputs!!.first().resultKey, it) }) }
                        }
                        button.actionIntent.send(app, 0, filled)
                    }
                    "as" -> {
                        val me = server.lastSignedIn ?: throw AssertionError("no one has signed in")
                        val act = server.others[args[2]] ?: throw AssertionError("no verb \"${args[2]}\"; known: ${server.others.keys.sorted().joinToString()}")
                        println("   ${act(Party(server, me, args[1], args.drop(3)))}")
                    }
                    "dump" -> {}
                    else -> println("?? unknown action: $line")
                }
                if (busy && fieldInDialog()) true else !idle()
            } catch (e: AppNotIdleException) {
                if (!fieldInDialog()) println("!! $line -> the app did not fall idle in 10 s")
                true
            } catch (e: Throwable) {
                println("!! $line -> ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.first()}")
                busy && fieldInDialog()
            }
            screen(line)
        }
    }

    private fun idle(): Boolean = try { rule.waitForIdle(); true } catch (e: AppNotIdleException) { false }

    /** [word] with the script's \$-values put in. */
    private fun values(word: String): String {
        if ('$' !in word) return word
        val me = server.lastSignedIn
        val newest by lazy {
            me?.list("conversations").orEmpty().flatMap { c -> messagesOf(server, (c["id"] as JsonPrimitive).content) }
                .maxByOrNull { Instant.parse((it["created_at"] as JsonPrimitive).content) }
        }
        return word.replace("\$code", server.mail.lastOrNull()?.substringAfterLast(' ').orEmpty())
            .replace("\$server", server.origin)
            .replace("\$conversation", newest?.get("conversation_id")?.let { (it as JsonPrimitive).content }.orEmpty())
            .replace("\$message", newest?.get("id")?.let { (it as JsonPrimitive).content }.orEmpty())
            .replace("\$card", me?.list("cards")?.lastOrNull()?.get("id")?.let { (it as JsonPrimitive).content }.orEmpty())
            // What the agent that asked to connect last gives the person: its allow link, and the code it shows.
            .replace("\$agentlink", me?.list("agentRequests")?.lastOrNull()?.get("id")?.let { "${server.origin}/agents/allow/${(it as JsonPrimitive).content}" }.orEmpty())
            .replace("\$agentcode", me?.list("agentRequests")?.lastOrNull()?.get("code")?.let { (it as JsonPrimitive).content }.orEmpty())
            // The key of the test notification the app asked for last.
            .replace("\$test", me?.let { shellOf(it).tests.keys.lastOrNull() }.orEmpty())
            // The map revision the app last handed its map page.
            .replace("\$revision", runCatching { Regex("[0-9a-f]{64}").findAll(shadowOf(webView(rule)!!).lastEvaluatedJavascript).last().value }.getOrDefault(""))
    }

    /** FCM's data message [data], handed to the app as app/PushTest does: the first time, with the project's
     *  settings put in and FCM's token registered. Who it is for, from where and how it shows default as a push
     *  of the signed-in person's server would have them. */
    private fun push(data: Map<String, String>) {
        val service = fcm ?: run {
            firebaseProject(app) // as app/PushTest has it
            lateinit var made: ChiefMessagingService
            rule.runOnUiThread { made = Robolectric.setupService(ChiefMessagingService::class.java) }
            made.onNewToken("fcm-token-of-this-phone")
            runBlocking { ChiefPush.reconcileNow(app) }
            made.also { fcm = it }
        }
        val me = server.lastSignedIn ?: throw AssertionError("no one has signed in")
        val defaults = mapOf("user_id" to me.id, "server_origin" to server.origin, "notification" to """{"banner":true,"sound":true}""")
        service.onMessageReceived(RemoteMessage.Builder("chief@fcm.googleapis.com").setData(defaults + data).build())
        println("   pushed ${defaults + data}")
    }

    /** The notification shown whose title or text says [text]. */
    private fun notice(text: String): Notification = notices.lastOrNull { n ->
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.contains(text) == true }
    } ?: throw AssertionError("no notice says \"$text\"")

    /** Runs [read] on the main thread ahead of what waits there, for at most 10 s: it needs no idle app. */
    private fun <T> atOnce(read: () -> T): T =
        FutureTask(read).also { Handler(Looper.getMainLooper()).postAtFrontOfQueue(it) }.get(10, TimeUnit.SECONDS)

    /** The compose roots of every window, bottom first, as the screen shows them (merged). */
    private fun roots(): List<SemanticsNode> = atOnce {
        fun find(v: View): List<ViewRootForTest> = (v as? ViewRootForTest)?.let(::listOf)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        Shots.rootViews().flatMap(::find).map { it.semanticsOwner.rootSemanticsNode }
    }

    /** Whether a window over the activity's holds a text field (a dialog's: the app doesn't fall idle then). */
    private fun fieldInDialog(): Boolean {
        fun field(n: SemanticsNode): Boolean = SemanticsActions.SetText in n.config || n.children.any(::field)
        return runCatching { roots().drop(1).any(::field) }.getOrDefault(false)
    }

    private fun screen(title: String) {
        println("=== $title")
        runCatching { roots() }.onFailure { println("   (the screen could not be read in 10 s)") }
            .getOrNull()?.forEachIndexed { i, r -> println(" [window $i]"); walk(r, 1) }
    }

    private fun walk(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "<$it>" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" ") { "\"$it\"" } }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"$it\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=" + it.joinToString() }
        c.getOrNull(SemanticsProperties.StateDescription)?.let { parts += "state=$it" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "toggle=$it" }
        c.getOrNull(SemanticsProperties.PaneTitle)?.let { parts += "pane=\"$it\"" }
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { walk(it, depth + 1) }
    }
}
