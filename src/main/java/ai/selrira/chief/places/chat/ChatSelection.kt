/*
 * Keeps the selected message id as Compose state, so readers recompose when it changes, and its
 * bounds as a plain field.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** The selected message's id, and its bounds. */
class ChatSelection {
    var id by mutableStateOf<String?>(null)
    var bounds: Rect? = null

    fun select(message: String) {
        pre(message.isNotBlank()) { "a message, by its id" }
        id = message
        // A new id starts with no bounds until something sets them.
        bounds = null
    }

    fun end() {
        id = null
        bounds = null
    }
}
