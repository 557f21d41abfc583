package ai.selrira.chief.thread

import ai.selrira.chief.Shots
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** A finger for menus and dialogs. While a popup or dialog shows here, it asks for a frame on every frame
 *  (Robolectric's clock races), so the app never settles: these act at once, on the main thread, waiting for nothing. */
object AtOnce {
    /** Runs [act] on the first node in any window whose text or description is [text] and that has [needs]. */
    private fun on(text: String, needs: androidx.compose.ui.semantics.SemanticsPropertyKey<*>, act: (SemanticsNode) -> Unit) {
        fun says(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        fun walk(n: SemanticsNode): SemanticsNode? = n.takeIf { says(it) && needs in it.config } ?: n.children.firstNotNullOfOrNull(::walk)
        fun find(v: View): SemanticsNode? = (v as? ViewRootForTest)?.semanticsOwner?.rootSemanticsNode?.let(::walk)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            val done = FutureTask { Shots.rootViews().reversed().firstNotNullOfOrNull(::find)?.let { act(it); true } ?: false }
            Handler(Looper.getMainLooper()).postAtFrontOfQueue(done)
            if (done.get(10, TimeUnit.SECONDS)) return
            Thread.sleep(50)
        }
        throw AssertionError("nothing shows \"$text\"")
    }

    fun tap(text: String) = on(text, SemanticsActions.OnClick) { it.config[SemanticsActions.OnClick].action!!() }
    fun type(label: String, value: String) = on(label, SemanticsActions.SetText) { it.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }
    fun hold(text: String) = on(text, SemanticsActions.OnLongClick) { it.config[SemanticsActions.OnLongClick].action!!() }
}
