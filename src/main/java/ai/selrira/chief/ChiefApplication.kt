package ai.selrira.chief

import ai.selrira.chief.client.ActiveOrg
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.client.JourneyHeaders
import ai.selrira.chief.client.JourneyReporter
import ai.selrira.chief.client.PictureStore
import ai.selrira.chief.client.places.ChatFileStorage
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.diagnostics.FailureReports
import ai.selrira.chief.diagnostics.HeroPerf
import ai.selrira.chief.diagnostics.MainLoop
import ai.selrira.chief.places.chat.ChatSavedHistory
import ai.selrira.chief.places.chat.ChatTimings
import ai.selrira.chief.places.chat.VoiceRecordings
import ai.selrira.chief.session.Auth
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.session.SettingsStore
import ai.selrira.chief.session.TokenStore
import ai.selrira.chief.theme.Notices

import android.app.Application
import android.content.Context
import android.os.Process
import android.os.SystemClock

import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/** Per-process app state.
 *  Everything heavier waits to be built until it is first asked for. */
class ChiefApplication : Application() {
    /**
     * Volatile because the background opening thread and callers of begun may read this from
     * threads other than the one that sets it.
     */
    @Volatile private lateinit var currentSession: SessionClient

    var session: SessionClient
        get() = currentSession
        internal set(value) {
            currentSession = value
            // The check reads settings.server, so begin() aligns the settings before assigning.
            checkInvariant()
        }

    val begun: Boolean
        get() = this::currentSession.isInitialized

    /** Set once begin() has run its whole sequence, recovery and report sending included. */
    @Volatile private var settled = false

    val auth by lazy { Auth(this) }
    val pictures by lazy { PictureStore(cacheDir) }
    val settings by lazy { SettingsStore(this) }
    /**
     * A FutureTask runs at most once, whether the background thread or opened() gets to it first.
     */
    private val opening = FutureTask<TokenStore> {
        TokenStore(this) { settings.server.origin }
    }
    val tokens by lazy {
        val started = SystemClock.elapsedRealtime()
        val store = opened()
        // Includes any wait for a background opening still in progress.
        HeroPerf.startupPart("tokens", SystemClock.elapsedRealtime() - started)
        store
    }
    val activeOrg by lazy { ActiveOrg(getSharedPreferences("chief.app", MODE_PRIVATE)) }

    /** Opens the token store here unless that already happened, and rethrows
     *  the cause of a failed opening. */
    fun opened(): TokenStore {
        // If another thread is mid-run, this returns at once and get() blocks until that run
        // finishes.
        opening.run()
        try {
            return opening.get()!!
        } catch (e: ExecutionException) {
            // Unwraps so callers see the original failure, not the ExecutionException wrapper.
            throw e.cause ?: e
        }
    }

    /** Checked whenever the session changes hands. */
    fun checkInvariant() {
        invariant(currentSession.server == settings.server) {
            "the shared session belongs to the configured server"
        }
    }

    /** Opens the token store on a background thread, waiting at most a second
     *  for the application context to be available first. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Processes running under a different uid skip the early opening.
        if (Process.myUid() != base.applicationInfo.uid) return
        Thread({
            // Gives the application context up to 1000 ms to appear.
            val deadline = SystemClock.elapsedRealtime() + 1_000
            while (applicationContext == null && SystemClock.elapsedRealtime() < deadline) {
                Thread.yield()
            }
            // If the context never appeared, the first opened() call opens the store on its own
            // thread.
            if (applicationContext != null) opening.run()
        }, "chief-tokens").start()
    }

    override fun onCreate() {
        super.onCreate()
        if (Process.myUid() != applicationInfo.uid) return
        val createStarted = SystemClock.elapsedRealtime()
        HeroPerf.startupPart(
            "before-app",
            (createStarted - Process.getStartElapsedRealtime()).coerceAtLeast(0)
        )
        val reportsStarted = SystemClock.elapsedRealtime()
        FailureReports.install(this)
        HeroPerf.startupPart("reports", SystemClock.elapsedRealtime() - reportsStarted)
        Notices.install(this)
        MainLoop.install()
        ChatTimings.watchLaunch(this)
        val beginStarted = SystemClock.elapsedRealtime()
        begin()
        HeroPerf.startupPart("begin", SystemClock.elapsedRealtime() - beginStarted)
        HeroPerf.startupPart("app-create", SystemClock.elapsedRealtime() - createStarted)
    }

    /** Builds the shared session once; returns whether it is begun. */
    fun begin(): Boolean {
        // After a boundary failure this stays unsettled, so a later call retries the sequence.
        if (!settled) {
            try {
                JourneyHeaders.setInstallId { tokens.stableInstallId() }
                JourneyReporter.install(this,
                    { settings.server }) { to -> tokens.credential?.takeIf { it.server == to.origin }?.report }
                JourneyReporter.launch()
                ChatFileStorage.configure(File(filesDir, "chat-files"))
                ChatSavedHistory.signedIn = { user, server ->
                    tokens.credential?.let { it.userId == user && it.server == server } ?: false
                }
                // A stored credential names its server: the settings agree with it
                // before the session takes its base.
                tokens.credential?.let { ChiefServer.parse(it.server) }
                    ?.takeIf { it != settings.server }?.let { settings.server = it }
                // The setter checks this session's server against settings.server.
                if (!begun) session = SessionClient(settings.server, tokens, activeOrg = activeOrg)
                VoiceRecordings.recoverAll(this)
                FailureReports.startSending()
                settled = true
            } catch (thrown: Throwable) {
                // Failures inside the boundary leave the app not begun.
                if (!Boundary.contains(thrown)) throw thrown
            }
        }
        // False when a boundary failure was caught above.
        return settled
    }
}
