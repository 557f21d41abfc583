package ai.selrira.chief.app

import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.ScreenBreaks
import ai.selrira.chief.places.chat.VoiceRecordings
import ai.selrira.chief.theme.ChiefTheme
import ai.selrira.chief.theme.NoticeBar
import ai.selrira.chief.theme.Notices

import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.core.view.ViewCompat
import androidx.core.view.isGone

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

// Shows the Compose screens, and a plain page of system views when composing breaks.
//
// In the first mode the recomposer is built and the composition is set over a view.
// A break tears that view down and rebuilds it; a break that repeats soon after, or
// comes during a change, opens the second mode: a plain page of system views that
// are real and tappable, with a button to try Compose again.
internal class ScreenHost(
    val activity: ComponentActivity,
    val ready: () -> Boolean,
    val changing: () -> Boolean,
    val content: @Composable () -> Unit,
) {
    var view: ComposeView? = null
    var recomposer: Recomposer? = null

    /**
     * These outlive any one host, so a new host for the same process keeps the mode, the saved
     * state and the last break time.
     */
    companion object {
        // Set while the plain page stands in for Compose: show() goes straight to it.
        var plain = false

        // A rebuilt view gets a new recomposer and the saved state of the view before.
        var state: SaveableStateRegistry? = null
        var kept: Map<String, List<Any?>>? = null

        // A break within a minute of the last one switches to the plain page.
        var brokeAt = -60_000L
    }

    // The plain page: system views only, no Compose.
    fun showPlainPage() {
        // Set first, so every later show() comes back here until Try again or cameBack() clears
        // it.
        plain = true
        fun line(color: Int, pad: Int, text: String, size: Float): TextView {
            // Every caller passes 16 or 24 and a non-empty text.
            pre(text.isNotEmpty() && size >= 14f) { "readable words" }
            return TextView(activity).apply {
                this.text = text
                textSize = size
                setTextColor(color)
                setPadding(0, 0, 0, pad)
            }
        }
        val night = (activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val ink = if (night) Color.WHITE else Color.BLACK
        // 24dp in pixels; at density 2.0 it is 48, giving 96 above and below the column.
        val pad = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, activity.resources.displayMetrics).toInt()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad * 2, pad, pad * 2)
        }
        column.addView(line(ink, pad, "Something went wrong", 24f).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        })
        column.addView(line(ink, pad,
            "Chief couldn't show this screen. Check your last change before you try it again. " +
                "If this page keeps coming back, close Chief and open it again.", 16f))
        // The notices shown so far, except the reload notice, which this page replaces.
        for (notice in Notices.shown) {
            // Must match the text passed to Notices.say() in rebuild() exactly, or that notice
            // shows here twice.
            if (notice != "Something went wrong, so Chief reloaded this screen. Check your last change before you try it again.")
                column.addView(line(ink, pad, notice, 16f))
        }
        column.addView(Button(activity).apply {
            text = "Try again"
            isAllCaps = false
            setOnClickListener {
                // While a change runs the button does nothing, and the page stays.
                if (!changing()) {
                    plain = false
                    show()
                }
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        // A page too small for the screen must still reach both lines and the button,
        // never clip them off.
        activity.setContentView(ScrollView(activity).apply {
            // Lets a short column fill the screen, so CENTER_VERTICAL centres it.
            isFillViewport = true
            setBackgroundColor(if (night) Color.BLACK else Color.WHITE)
            addView(column, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    /** Put the Compose screens on the window, or the plain page when composing is off
       or the screens are not ready yet. */
    @OptIn(InternalComposeUiApi::class)
    fun show() {
        pre(this.view == null) { "one view at a time" }
        if (plain || !ready()) { showPlainPage(); return }
        val view = ComposeView(activity)
        // Failures inside the recomposer break this view instead of crashing, when the
        // boundary owns them.
        val broken = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                if (Boundary.contains(exception)) broke(view)
                else Boundary.crash(exception)
            }
        }
        val made = view.createLifecycleAwareWindowRecomposer(broken, activity.lifecycle)
        view.setParentCompositionContext(made)
        recomposer = made
        view.setContent { Screens() }
        this.view = view
        // Hooks set for an older view still call broke() with that view, which the identity check
        // turns away.
        ScreenBreaks.heard = { broke(view) }
        // A notice that asks for a reload rebuilds this view, unless a change is running.
        Notices.reload = {
            if (!changing())
                android.os.Handler(android.os.Looper.getMainLooper()).post { rebuild(view) }
        }
        activity.setContentView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** The screens under the theme, with their saved state kept across rebuilt views,
       and the notice bar on top. */
    @Composable
    fun Screens() {
        // Nothing is composed in the first frame; the screens start from the next one.
        var first by remember { mutableStateOf(true) }
        androidx.compose.runtime.LaunchedEffect(Unit) { first = false }
        if (first) return
        // The screens save into their own registry, so their state can outlive the view.
        val registry = LocalSaveableStateRegistry.current
        // Without a parent registry, every value is taken as savable.
        val check = remember(registry) { { token: Any -> registry?.canBeSaved(token) ?: true } }
        // Saving can throw; a break the boundary owns saves nothing instead.
        val saved = rememberSaveable(saver = Saver(
            save = { own: SaveableStateRegistry ->
                try { own.performSave() } catch (t: Throwable) {
                    if (!Boundary.contains(t)) throw t
                    // A null save leaves nothing saved, so a restore falls back to the block
                    // below.
                    null
                }
            },
            restore = { SaveableStateRegistry(it, check) })) {
            // kept holds what rebuild() saved from the previous view; it is used by one view only.
            SaveableStateRegistry(kept, check)
        }
        DisposableEffect(saved) {
            state = saved
            // Cleared so a later view does not start from state this one has since changed.
            kept = null
            // A newer registry may already have taken state; only our own is cleared.
            onDispose { if (state === saved) state = null }
        }
        ChiefTheme {
            Box(Modifier.fillMaxSize()) {
                CompositionLocalProvider(LocalSaveableStateRegistry provides saved) { content() }
                NoticeBar(Modifier.align(Alignment.BottomCenter).safeDrawingPadding())
            }
        }
    }

    /** Leave the plain page for Compose again on coming back, once nothing is changing
       and the screens are ready. */
    fun cameBack() {
        // show() requires no current view.
        if (plain && view == null && !changing() && ready()) { plain = false; show() }
    }

    fun end() {
        val view = this.view ?: return
        // Cleared first, so a second end() returns at once.
        this.view = null
        try { view.disposeComposition() } catch (t: Throwable) {
            if (!Boundary.contains(t)) throw t
        }
    }

    fun broke(view: ComposeView) {
        // Breaks heard for a view already replaced or already hidden are dropped, so one failure
        // reported twice starts one teardown.
        if (this.view != view || view.isGone) return
        // Hide the broken view at once; it is torn down later.
        view.isGone = true
        // No recording may outlive the broken view.
        try { VoiceRecordings.finishActive() }
        catch (t: Throwable) { if (!Boundary.contains(t)) throw t }
        // The teardown comes from a posted message, after the current pass is done. A
        // break within a minute of the last one, or during a change, opens the plain page.
        Boundary.lettingGo = true
        // Cancelling stops further recomposition of the broken view before the posted teardown
        // runs.
        recomposer?.cancel()
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            // The view may have been replaced since the break.
            if (this.view !== view) { Boundary.lettingGo = false; return@post }
            val moment = android.os.SystemClock.elapsedRealtime()
            // Example: with brokeAt at its start of -60_000 and a first break at 5_000, the gap is
            // 65_000, so the view is rebuilt; a second break at 40_000 gives 35_000 and opens the
            // plain page.
            plain = moment - brokeAt < 60_000L || changing()
            brokeAt = moment
            rebuild(view)
        }
    }

    fun rebuild(view: ComposeView) {
        // A posted reload can arrive after the view was replaced; it is ignored then.
        if (this.view !== view) return
        try { VoiceRecordings.finishActive() }
        catch (t: Throwable) { if (!Boundary.contains(t)) throw t }
        // Keep the screens' saved state for the next view.
        try { state?.performSave()?.let { kept = it } }
        catch (t: Throwable) { if (!Boundary.contains(t)) throw t }
        // Cleared before disposing, so breaks raised by disposal fail the identity check in
        // broke(), and show() finds no view.
        this.view = null
        // Dispose the old composition while the boundary lets its breaks go.
        Boundary.lettingGo = true
        try {
            try { view.disposeComposition() }
            catch (t: Throwable) { if (!Boundary.contains(t)) throw t }
        } finally { Boundary.lettingGo = false }
        // A finishing activity gets no new view; view stays null and end() then does nothing.
        if (activity.isFinishing || activity.isDestroyed) return
        Notices.say("Something went wrong, so Chief reloaded this screen. Check your last change before you try it again.")
        show()
    }
}
