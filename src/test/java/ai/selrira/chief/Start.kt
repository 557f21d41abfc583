package ai.selrira.chief

import ai.selrira.chief.app.firebaseProject
import ai.selrira.chief.app.follow
import ai.selrira.chief.app.open
import ai.selrira.chief.memory.pagePosts
import ai.selrira.chief.memory.webView
import ai.selrira.chief.places.chat.ChatPdfPreviewService
import ai.selrira.chief.push.ChiefMessagingService
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.spaces.ScreenLock
import ai.selrira.chief.thread.Documents
import ai.selrira.chief.thread.ScriptPage
import ai.selrira.chief.thread.ScriptedWebView
import ai.selrira.chief.thread.fill
import ai.selrira.chief.thread.press
import ai.selrira.chief.widget.WaitingWidget
import ai.selrira.chief.widget.WaitingWidgetJob
import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.pdf.PdfRenderer
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import stubs.Party
import stubs.chiefConversation
import stubs.draftElsewhere
import stubs.messagesOf
import stubs.shellOf
import stubs.spacesState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Not a test: `mvn -q test -Dtest=Start -Dscript=FILE` starts the stand-in server (stubs/), points the app's
 *  server setting at it, launches MainActivity under Robolectric and plays a plain text script of a person's
 *  actions, printing the screen after each step. Actions, one a line (# = comment):
 *    tap "text" [N] | hold "text" [N] | toggle "text" | type "label" "value" | enter "label" | back | wait MS
 *    shot file.png | dump | mail (prints what the server mailed) | open "url" | page "bridge" {json}
 *    push key=value… | notices | tap-notice "text" | slow "tool" … release (its answers wait until then)
 *    act "notice" "button" ["reply words"] | as "who" verb words… (what another party does: stubs' `others`)
 *    link "words" | key "Ctrl+1" | restart | leave | return | pick "file" | record "file" | screen-lock on|off
 *    unlock [fails] | follow | token "fcm-token" | widget | https (first: the app starts on the https side)
 *  In a value, \$code stands for the last word the server mailed (a sign-in code, a join link; it and `mail` wait
 *  for the mail the step before asked for), \$server for the stand-in's origin, \$conversation and \$message for
 *  the newest message in the signed-in person's conversations, \$card for their newest card, \$agentlink and
 *  \$agentcode for the link and code of the agent that asked to connect last, \$revision for the map revision the
 *  app last handed its map page, \$handoff for the last hand-off code, \$user for the signed-in person's id,
 *  \$testkey for the test notification's key, \$space(Name) for the id of their space of that name. After each step
 *  it prints each activity the app started outside itself, and runs the scripts the app handed its WebViews (the
 *  draft engine's) as a browser page would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScriptedWebView::class, FcmService::class, NoPdfRenderer::class], instrumentedPackages = ["com.google.firebase.messaging"])
class Start {
    private val script = System.getProperty("script").orEmpty()
    private val server = ChiefAtHand.server().apply {
        https = script.isNotBlank() && File(script).readLines().map(String::trim).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } == "https"
    }
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val started = ChiefAtHand.started(server, rule)
    private val app get() = ApplicationProvider.getApplicationContext<ChiefApplication>()
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private var fcm: ChiefMessagingService? = null
    private val slowed = java.util.concurrent.CountDownLatch(1)
    /** The web page the app opened last (a browser or Custom Tab), for `follow`. */
    private var browsed: String? = null
    /** The waiting widget on the home screen, once placed. */
    private var widget = 0
    /** The browser page that runs the scripts the app hands its WebViews. */
    private val page = lazy { ScriptPage() }

    init {
        // Another device (a browser) leaves a draft unsent in my Chief conversation: its draft engine makes the update,
        // run as the tests run it.
        server.others["leaves-draft"] = { p ->
            val generation = UUID.randomUUID().toString()
            draftElsewhere(p.me, (chiefConversation(p.me)["id"] as JsonPrimitive).content, generation, ScriptPage().use { it.draft(generation, p.words.joinToString(" ")) })
            "${p.who} left a draft for Chief unsent: ${p.words.joinToString(" ")}"
        }
    }

    @Test fun run() {
        assumeTrue("no -Dscript=FILE", script.isNotBlank())
        println("stand-in server at ${server.origin}")
        server.log = true
        // The app's own PDF preview service, bound as Android binds it: made, and its binder handed to the app's bind.
        // It runs in its own process (":pdf"), where each descriptor the app sends arrives as one of its own on the same
        // file: opened so as the app sends it, before the app closes its own.
        val pdf = Intent(app, ChatPdfPreviewService::class.java)
        rule.runOnUiThread {
            val service = Messenger(Robolectric.setupService(ChatPdfPreviewService::class.java).onBind(pdf))
            val process = object : Handler(Looper.getMainLooper()) {
                override fun sendMessageAtTime(sent: Message, uptimeMillis: Long): Boolean {
                    service.send(Message.obtain(sent).apply {
                        data.getParcelable("source", ParcelFileDescriptor::class.java)?.let { its ->
                            data.putParcelable("source", ParcelFileDescriptor.open(File("/dev/fd/" + ReflectionHelpers.getField<Int>(its.fileDescriptor, "fd")), ParcelFileDescriptor.MODE_READ_ONLY))
                        }
                    })
                    return true
                }
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(pdf, pdf.component, Messenger(process).binder)
        }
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
                    // The keyboard's action key (search, send, done, go) in the field showing [label].
                    "enter" -> ChiefAtHand.enter(rule, args[1])
                    "toggle" -> ChiefAtHand.toggle(rule, args[1])
                    "type" -> if (busy) fill(args[1], args[2]) else ChiefAtHand.type(rule, args[1], args[2])
                    "back" -> ChiefAtHand.back(rule)
                    // The app's own clock moves too, as for a person: a held publish's countdown, an undo's window.
                    // The app's clocks pass together, as a phone's do: its timers on real time (Compose's delays) and its looper's.
                    "wait" -> if (busy) Thread.sleep(args[1].toLong()) else generateSequence(args[1].toLong()) { it - 500 }.takeWhile { it > 0 }.forEach {
                        ChiefAtHand.wait(rule, minOf(it, 500)); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(minOf(it, 500)))
                    }
                    // On the main thread, as the screen draws: a sheet's window starts animators while it is drawn.
                    "shot" -> println("   (wrote " + atOnce { Shots.write(args[1]) } + ")")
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
                    "link" -> ChiefAtHand.link(rule, args[1])
                    "key" -> ChiefAtHand.chord(rule, args[1])
                    "restart" -> ChiefAtHand.newProcess(rule)
                    // The app goes to the background and comes back, as app/ShellTest moves it.
                    "leave" -> rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
                    "return" -> rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
                    "pick" -> pick(File(args[1]).absoluteFile)
                    "record" -> record(File(args[1]).readBytes())
                    "screen-lock" -> ScreenLock.set(args[1] == "on")
                    "unlock" -> unlock(args.getOrNull(1) != "fails")
                    "follow" -> follow(rule, browsed ?: throw AssertionError("the app opened no web page"))
                    "token" -> {
                        FcmService.given = args[1]
                        fcm().onNewToken(args[1])
                        runBlocking { ChiefPush.reconcileNow(app) } // what Android does with the job reconcile scheduled
                        println("   the server holds the push token ${server.pushTokens[server.lastSignedIn?.id]}")
                    }
                    "widget" -> widget()
                    "https" -> if (!server.https) println("?? https goes first in the script")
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
            runCatching { outside() }.onFailure { println("!! $line -> ${it.javaClass.simpleName}: ${it.message?.lineSequence()?.first()}") }
            screen(line)
        }
        if (page.isInitialized()) page.value.close()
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
            // The map revision the app last handed its map page.
            .replace("\$revision", runCatching { Regex("[0-9a-f]{64}").findAll(shadowOf(webView(rule)!!).lastEvaluatedJavascript).last().value }.getOrDefault(""))
            // The hand-off code made last (the phone's QR code, a computer's `shows-code`).
            .replace("\$handoff", server.lastHandoff.orEmpty())
            .replace("\$user", me?.id.orEmpty())
            // The key of the test notification the app last asked the server for.
            .replace("\$testkey", me?.let { shellOf(it).tests.keys.lastOrNull() }.orEmpty())
            .replace(Regex("\\\$space\\(([^)]*)\\)")) { m -> spacesState(server).spaces.firstOrNull { me != null && it.name == m.groupValues[1] && me.id in it.members }?.id.orEmpty() }
    }

    /** What the phone does around the app after a step: the scripts the app handed its WebViews run as a browser page
     *  would run them, and each activity the app started outside itself is printed (a browser page or Custom Tab,
     *  kept for `follow`; the share sheet; system settings). */
    private fun outside() {
        repeat(5) { if (ScriptedWebView.handed.isNotEmpty()) { page.value.serve(rule); idle() } }
        val shown = shadowOf(app)
        while (true) {
            val intent = shown.nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) continue
            if (intent.data?.scheme in setOf("http", "https")) browsed = intent.dataString
            val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("   the app opened " + listOfNotNull(intent.action, intent.dataString, "in a Custom Tab".takeIf { intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) },
                shared?.let { "sharing ${it.type} \"${it.getCharSequenceExtra(Intent.EXTRA_TEXT) ?: it.clipData?.getItemAt(0)?.uri}\"" }).joinToString(" "))
        }
    }

    /** Answers the system picker (a document, a photo) or save dialog the app opened with [file], as thread/FilesTest
     *  answers it: the picked document is read from the file, a saved one written to it. */
    private fun pick(file: File) {
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult?.intent ?: throw AssertionError("no picker is open")
        val uri = Uri.parse("content://documents${file.path}")
        if (asked.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(rule.activity.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        else {
            Robolectric.setupContentProvider(Documents::class.java, "documents")
            shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
        rule.runOnUiThread { shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** A voice memo recorded with the microphone's accessible action (which locks the recording), the microphone
     *  allowed, as thread/FilesTest records it: Robolectric's MediaRecorder captures nothing, so [heard], what the
     *  microphone's encoder would write, goes into the file the app records to. */
    private fun record(heard: ByteArray) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onAllNodes(hasContentDescription("Record voice memo"))[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        File(app.cacheDir, "voice-recordings").walk().filter { it.isFile && it.length() == 0L }.forEach { it.writeBytes(heard) }
    }

    /** The person answers the screen lock's prompt the app asked the device for: the biometric prompt (as
     *  spaces/UnlockTest) or the credential screen (as thread/AccessUnlockTest), confirmed or cancelled. */
    private fun unlock(confirmed: Boolean) {
        val shadow = shadowOf(rule.activity)
        runCatching { rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null || shadow.peekNextStartedActivityForResult() != null } }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            if (confirmed) ScreenLock.unlock(rule) else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel")
            return
        }
        val asked = shadow.nextStartedActivityForResult?.intent ?: throw AssertionError("nothing asks to unlock")
        rule.runOnUiThread { shadow.receiveResult(asked, if (confirmed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
    }

    /** The waiting widget, placed on the home screen as a launcher places it (once); the read it scheduled runs as
     *  JobScheduler would run it, and what the widget shows then is printed. */
    private fun widget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        if (widget == 0) rule.runOnUiThread { widget = widgets.createWidget(WaitingWidget::class.java, R.layout.widget_waiting) }
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.lastOrNull { it.service.className == WaitingWidgetJob::class.java.name }
            ?: throw AssertionError("the widget scheduled no read")
        lateinit var ran: WaitingWidgetJob
        rule.runOnUiThread {
            ran = Robolectric.setupService(WaitingWidgetJob::class.java)
            ran.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
        }
        rule.waitUntil(60_000) { shadowOf(ran).isJobFinished }
        fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else (v as? TextView)?.let { listOf("\"${it.text}\"") }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        rule.runOnUiThread { println("   the widget shows " + texts(widgets.getViewFor(widget)).joinToString(" ")) }
    }

    /** FCM's data message [data], handed to the app as app/PushTest does: the first time, with the project's
     *  settings put in and FCM's token registered. Who it is for, from where and how it shows default as a push
     *  of the signed-in person's server would have them. */
    private fun push(data: Map<String, String>) {
        val service = fcm()
        val me = server.lastSignedIn ?: throw AssertionError("no one has signed in")
        val defaults = mapOf("user_id" to me.id, "server_origin" to server.origin, "notification" to """{"banner":true,"sound":true}""")
        service.onMessageReceived(RemoteMessage.Builder("chief@fcm.googleapis.com").setData(defaults + data).build())
        println("   pushed ${defaults + data}")
    }

    /** FCM's service in the app, made the first time as app/PushTest makes it, with the project's settings put in
     *  and FCM's first token registered. */
    private fun fcm(): ChiefMessagingService = fcm ?: run {
        firebaseProject(app) // as app/PushTest has it
        // The activity's pages read the activity's resources (kept from its first read), on a phone the same settings: the application's.
        ContextThemeWrapper::class.java.getDeclaredField("mResources").apply { isAccessible = true }.set(rule.activity, app.resources)
        lateinit var made: ChiefMessagingService
        rule.runOnUiThread { made = Robolectric.setupService(ChiefMessagingService::class.java) }
        made.onNewToken("fcm-token-of-this-phone")
        runBlocking { ChiefPush.reconcileNow(app) }
        made.also { fcm = it }
    }

    /** The notification shown whose title or text says [text]. */
    private fun notice(text: String): Notification = notices.lastOrNull { n ->
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.extras.getCharSequence(it)?.contains(text) == true }
    } ?: throw AssertionError("no notice says \"$text\"")

    /** Runs [read] on the main thread ahead of what waits there, for at most 10 s: it needs no idle app. */
    private fun <T> atOnce(read: () -> T): T =
        FutureTask(read).also { Handler(Looper.getMainLooper()).postAtFrontOfQueue(it) }.get(10, TimeUnit.SECONDS)

    /** [read] of the compose roots of every window, bottom first, as the screen shows them (merged), on the main thread
     *  as the app reads its tree. */
    private fun <T> roots(read: (List<SemanticsNode>) -> T): T = atOnce {
        fun find(v: View): List<ViewRootForTest> = (v as? ViewRootForTest)?.let(::listOf)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
        read(Shots.rootViews().flatMap(::find).map { it.semanticsOwner.rootSemanticsNode })
    }

    /** Whether a window over the activity's holds a text field (a dialog's: the app doesn't fall idle then). */
    private fun fieldInDialog(): Boolean {
        fun field(n: SemanticsNode): Boolean = SemanticsActions.SetText in n.config || n.children.any(::field)
        return runCatching { roots { it.drop(1).any(::field) } }.getOrDefault(false)
    }

    private fun screen(title: String) {
        println("=== $title")
        runCatching { roots { it.flatMapIndexed { i, r -> listOf(" [window $i]") + walk(r, 1) } } }.onFailure { println("   (the screen could not be read in 10 s)") }
            .getOrNull()?.forEach(::println)
    }

    private fun walk(n: SemanticsNode, depth: Int): List<String> {
        val c = n.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "<$it>" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" ") { "\"$it\"" } }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "field=\"$it\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "desc=" + it.joinToString() }
        c.getOrNull(SemanticsProperties.StateDescription)?.let { parts += "state=$it" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "toggle=$it" }
        c.getOrNull(SemanticsProperties.PaneTitle)?.let { parts += "pane=\"$it\"" }
        return listOfNotNull(("  ".repeat(depth) + parts.joinToString(" ")).takeIf { parts.isNotEmpty() }) + n.children.flatMap { walk(it, depth + 1) }
    }
}

/** FCM's client in the app, answered as Google's service would answer it (Robolectric's phone reaches none): a token it
 *  is asked to retire goes and a new one is made, and the token it hands out is the one it made or gave the app (`token`) last. */
@Implements(FirebaseMessaging::class)
class FcmService {
    @Implementation fun deleteToken(): Task<Void> = Tasks.forResult<Void>(null).also { given = "fcm-token-${UUID.randomUUID()}" }
    @Implementation fun getToken(): Task<String> = Tasks.forResult(given)

    companion object {
        @Volatile var given = "fcm-token-of-this-phone"
    }
}

/** Android's PDF renderer, which Robolectric lacks (its own fails inside the platform with an error that ends the service's
 *  thread): it opens no document, as for one it cannot read. */
@Implements(PdfRenderer::class)
class NoPdfRenderer {
    @Implementation fun __constructor__(input: ParcelFileDescriptor) { throw IOException("Robolectric draws no PDF") }
}
