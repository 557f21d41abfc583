/*
 * The activity hosts the app's composition through a ScreenHost and passes platform events into
 * the shared ChiefAppModel. Incoming VIEW intents, including notification taps, go through deliver
 * to the model. Each start refreshes conversations, counts, photo and push state, and each stop
 * pauses conversations. All of this only happens once the process reports begun. The restored flag
 * is set in onCreate and cleared in onResume, and tells deliver whether a link opened the screen
 * from scratch. Side work runs inside selriRaWork, so a failure the Boundary recognises ends that
 * step without crashing.
 */
package ai.selrira.chief

import ai.selrira.chief.app.ChiefAppModel
import ai.selrira.chief.app.ChiefRoot
import ai.selrira.chief.app.ScreenHost
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.places.chat.ChatTimings
import ai.selrira.chief.push.ChiefPush
import ai.selrira.chief.push.PushTap
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.KeyboardShortcuts
import ai.selrira.chief.shell.Place

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.io.IOException

import kotlinx.coroutines.launch

/**
 * The activity is a shell: it owns the platform lifecycle and defers
 * everything else to the composition.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same model instance outlives configuration-change
     * recreation of the activity.
     */
    private val model: ChiefAppModel by viewModels()

    private val process: ChiefApplication
        get() = (application as ChiefApplication)
    /**
     * Built on first use, which is host.show() in onCreate. The lambdas start the process, report
     * whether auth is changing once begun, and supply the root composable.
     */
    private val host: ScreenHost by lazy {
        ScreenHost(
            this,
            { process.begin() },
            { process.begun && process.auth.changing },
            {
                ChiefRoot(
                    model = model,
                    openGoogle = ::openGoogle,
                    openPhotoFlow = ::openPhotoFlow,
                    licences = ::licences,
                )
            },
        )
    }

    /**
     * Set while the screen is first built from a system-restored state,
     * cleared on resume.
     */
    private var restored: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val createStart = android.os.SystemClock.elapsedRealtime()
        // Set before super.onCreate and host.show(), so anything built during this create can
        // already see it.
        restored = savedInstanceState != null
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        host.show()

        // Only a cold create delivers the launch intent. A recreated activity carries the same
        // intent, and it has already been handled.
        if (savedInstanceState == null) {
            selriRaWork { deliver(intent, fresh = true) }
        }

        if (process.begun) {
            selriRaWork { PerfHooks.attach(this, model, intent) }
        }

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                selriRaWork { host.cameBack() }
                // The steps below all touch model state that exists only after the process has
                // begun.
                if (!process.begun) return
                selriRaWork { ChatTimings.shared.cameToFront() }
                // Each step has its own selriRaWork, so a failure the boundary absorbs in one
                // step never skips the steps after it.
                selriRaWork {
                    // Counts refresh only after conversations open, because both run in one
                    // coroutine; the photo refresh runs in its own coroutine alongside them.
                    model.scope.launch {
                        model.openConversations()
                        model.refreshCounts()
                    }
                    model.scope.launch { model.photo.refresh() }
                }
                selriRaWork { model.chat.askFacesAgain() }
                selriRaWork { model.reportOwnerZone() }
                selriRaWork { ChiefPush.reconcile(this@MainActivity) }
            }
            override fun onStop(owner: LifecycleOwner) {
                if (process.begun) selriRaWork { model.pauseConversations() }
            }
        })

        // Reports the wall time of the whole onCreate, including host.show(), measured on the
        // elapsed-realtime clock.
        HeroPerf.startupPart(
            "activity-create",
            android.os.SystemClock.elapsedRealtime() - createStart,
        )
    }

    override fun onDestroy() {
        host.end()
        super.onDestroy()
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        // Unknown chords and a process that has not begun fall through to the default handling.
        val chord = KeyboardShortcuts.answering(event) ?: return super.onKeyShortcut(keyCode, event)
        if (!process.begun) return super.onKeyShortcut(keyCode, event)
        selriRaWork {
            when (val action = chord.action) {
                is KeyboardShortcuts.Action.Show -> model.place = action.place
                KeyboardShortcuts.Action.Find ->
                    if (model.place == Place.CONVERSATIONS) model.chat.toggleFind()
                KeyboardShortcuts.Action.Thread ->
                    if (model.place == Place.CONVERSATIONS) model.chat.toggleSpaceThread()
                KeyboardShortcuts.Action.List -> requestShowKeyboardShortcuts()
            }
        }
        // The event is consumed even when the action did nothing, such as Find outside
        // Place.CONVERSATIONS, or when the boundary absorbed a failure.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent, such as PerfHooks or a
        // recreation, see the newest one.
        this.intent = intent
        // This is fresh only while a restored create has not yet reached onResume. Any later link
        // counts as arriving at an open screen.
        selriRaWork { deliver(intent, fresh = restored) }
    }

    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>?,
        menu: Menu?,
        deviceId: Int,
    ) {
        super.onProvideKeyboardShortcuts(data, menu, deviceId)
        // The app's groups are appended after whatever the superclass contributed.
        data?.addAll(KeyboardShortcuts.groups())
    }

    override fun onResume() {
        super.onResume()
        // After the first resume, later intents are no longer treated as opening a fresh screen.
        restored = false
    }

    private fun deliver(intent: Intent?, fresh: Boolean) {
        val url = intent?.data
        if (intent == null || url == null || !process.begun) return
        if (intent.action != Intent.ACTION_VIEW || url.scheme !in setOf("chief", "https")) return
        // A notification tap carries its owner; a tap the push layer refuses is dropped.
        val tap: PushTap?
        if (intent.hasExtra("ai.selrira.chief.push.OWNER")) {
            if (!ChiefPush.acceptsTap(this, intent)) return
            tap = ChiefPush.tapOf(intent)
            // Timing is recorded only when the link parses and carries a message id. The fresh
            // flag separates cold opens from taps on a running screen.
            ConversationLink.parse(url.toString())?.messageId?.let {
                ChatTimings.shared.pushTapped(it, fresh)
            }
        } else {
            tap = null
        }
        // Ordinary links reach the model with a null tap; only accepted notification taps carry
        // one.
        model.handleUrl(url.toString(), tap)
    }

    private fun openGoogle(url: String) {
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder()
                .setToolbarColor(0xFFF7F5F0.toInt()).build())
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xFF141311.toInt()).build())
            .setShowTitle(true)
            .build()
        // Thrown when no app can open the tab. The model then abandons the Google attempt and
        // shows a message pointing to email sign-in.
        try {
            tab.launchUrl(this, Uri.parse(url))
        } catch (_: android.content.ActivityNotFoundException) {
            model.googleAbandoned()
            model.signInError =
                "This phone has no browser to sign in with Google. Use your email and password."
        }
    }

    private fun openPhotoFlow(url: String) {
        try {
            // Uses the same light and dark toolbar colours as openGoogle. Without a browser, the
            // photo flow is refused with a message instead.
            customTab().launchUrl(this, Uri.parse(url))
        } catch (_: android.content.ActivityNotFoundException) {
            model.photo.refused("This phone has no browser to reach Google with. Choose a photo instead.")
        }
    }

    private fun customTab(): CustomTabsIntent =
        CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder()
                .setToolbarColor(0xFFF7F5F0.toInt()).build())
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(0xFF141311.toInt()).build())
            .setShowTitle(true)
            .build()

    /**
     * Pairs each font name with its licence text from the app assets. An asset that cannot be read
     * yields a placeholder sentence, so the list always has three entries.
     */
    private fun licences(): List<Pair<String, String>> =
        listOf(
            "Source Serif 4" to "licences/SourceSerif4-OFL.txt",
            "Inter" to "licences/Inter-OFL.txt",
            "JetBrains Mono" to "licences/JetBrainsMono-OFL.txt",
        ).map { (name, asset) ->
            name to try {
                assets.open(asset).bufferedReader().use { it.readText() }
            } catch (_: IOException) {
                "The licence text is missing from this build."
            }
        }

    // Failures the boundary recognises as its own end the work quietly; anything else propagates.
    private inline fun selriRaWork(work: () -> Unit) {
        try {
            work()
        } catch (e: Throwable) {
            // Anything the boundary does not claim is rethrown unchanged. A claimed failure is
            // reported to the boundary and then swallowed.
            if (!Boundary.contains(e)) throw e
            Boundary.workEnded()
        }
    }
}
