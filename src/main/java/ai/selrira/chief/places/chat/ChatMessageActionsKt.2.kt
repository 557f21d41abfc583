package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

// Read-only viewer for a recorded JSON value, pretty-printed in selectable
// monospace text.

@Composable
fun ChatRecordedJson(value: JsonElement) {
    // SelectionContainer lets the user select and copy the printed JSON.
    SelectionContainer {
        // Monospace keeps the pretty-printed indentation aligned.
        ChiefText(
            text = ChatJsonWords.pretty(value),
            style = ChiefType.mono.at(11.5f), color = Chief.colors.textSecondary
        )
    }
}
