package ai.selrira.chief.places.collaboration

import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.pre

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The chosen view for the working page, and why it may not be drawn. The
 * choice is remembered in shared preferences; it defaults to the list.
 */
class WorkingViewChoice(val context: Context) {

    /**
     * What was asked for, restored from the saved choice. A word that is not
     * a view is no choice at all ([WorkingView.of]).
     */
    var view by mutableStateOf(
        WorkingView.of(
            context.getSharedPreferences("chief.working", Context.MODE_PRIVATE)
                .getString("view", null),
        ) ?: WorkingView.LIST,
    )

    /** Why [view] is not the drawn view. */
    var off: String? by mutableStateOf(null)

    /** What is drawn: the list, while the view cannot be. */
    val shown: WorkingView get() = if (off == null) view else WorkingView.LIST

    /**
     * You set the view; the choice is remembered.
     */
    fun choose(chosen: WorkingView) {
        view = chosen
        // Clearing the reason lets shown follow the new choice at once, and keeps the invariant
        // when the list is chosen.
        off = null
        // apply() saves in the background; the state above is already set.
        context.getSharedPreferences("chief.working", Context.MODE_PRIVATE)
            .edit().putString("view", chosen.raw).apply()
        checkInvariant()
    }

    /**
     * The view cannot be drawn: the reason is kept in [off]. Does not
     * overwrite the remembered choice.
     */
    fun unavailable(why: String) {
        pre(why.isNotEmpty()) { "words saying why" }
        // The list can always be drawn, so a reason given while it is chosen is dropped.
        if (view != WorkingView.LIST) off = why
        checkInvariant()
    }

    fun checkInvariant() {
        invariant(off == null || view != WorkingView.LIST) { "only a drawn view is ever off" }
    }
}
