package ai.selrira.chief.places.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Owns the bottom-sheet state for a chat message: the actions sheet, the reactions
 * sheet, the details sheet, and whether this message is the current selection.
 *
 * Each property is backed by its own [mutableStateOf] delegate, so reading it
 * subscribes the surrounding composition to that property's snapshot.
 */
class ChatMessageSheets(
    val id: String,
    val selection: ChatSelection,
) {
    var actions by mutableStateOf(false)
    var reactions by mutableStateOf<String?>(null)
    var details by mutableStateOf(false)

    /**
     * Computed on each read, not stored: true only while the shared selection's id equals this
     * message's id.
     */
    val selecting: Boolean
        get() = selection.id == id
}
