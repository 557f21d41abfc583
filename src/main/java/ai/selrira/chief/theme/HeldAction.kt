package ai.selrira.chief.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One held action: its id, its words, an optional second choice, how to send it and what to do
 *  once it is undone. */
class HeldAction(val id: Long, val words: String, val second: UndoSecond?,
                 internal val send: suspend (Boolean) -> Unit,
                 internal val undone: (() -> Unit)?) {
    /** Whether the second choice was picked; when it was, [shown] adds its words. */
    var secondChosen by mutableStateOf(false)
        /**
         * Only code in this module may mark the second choice; others read it.
         */
        internal set
    /**
     * Words "Paused" with second chosen "Keep" shows "Paused · Keep"; with no second, always words
     * alone.
     */
    val shown: String get() = if (secondChosen && second != null) "$words \u00b7 ${second.chosenWords}" else words
}
