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
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/** Acts at once on the node saying [text] in the top-most window, waiting for nothing: while a dialog's text field
 *  shows, it measures itself again on every frame (CoreTextField.notifyFocusedRect → requestRectangleOnScreen under
 *  Robolectric), so the app never falls idle until that dialog closes. */
internal fun now(text: String, needs: SemanticsPropertyKey<*>, act: (SemanticsNode) -> Unit) {
    fun walk(n: SemanticsNode): SemanticsNode? = n.takeIf { needs in it.config && (it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true) }
        ?: n.children.firstNotNullOfOrNull(::walk)
    fun find(v: View): SemanticsNode? = (v as? ViewRootForTest)?.semanticsOwner?.rootSemanticsNode?.let(::walk)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // A switched-off node (a button whose form is not yet filled) gets the same while to come on, else it is refused.
    var off = false
    val until = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < until) {
        val done = FutureTask { Shots.rootViews().reversed().firstNotNullOfOrNull(::find)?.let { n -> (SemanticsProperties.Disabled !in n.config).also { on -> off = !on; if (on) act(n) } } ?: false }
        Handler(Looper.getMainLooper()).postAtFrontOfQueue(done)
        if (done.get(10, TimeUnit.SECONDS)) return
        Thread.sleep(50)
    }
    throw AssertionError(if (off) "\"$text\" is not enabled" else "nothing shows \"$text\"")
}

/** Taps [text] in the top-most window at once (see [now]). */
internal fun press(text: String) = now(text, SemanticsActions.OnClick) { it.config[SemanticsActions.OnClick].action!!() }

/** Types [value] into the field saying [label] in the top-most window at once (see [now]). */
internal fun fill(label: String, value: String) = now(label, SemanticsActions.SetText) { it.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }
