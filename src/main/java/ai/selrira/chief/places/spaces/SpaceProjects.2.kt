/*
 * Shows the space projects panel in a full-height bottom sheet that calls close on dismissal, and
 * builds a one-line source label for a JSON element.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.isProjectCodeHandle
import ai.selrira.chief.guard.ModalBottomSheet
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.theme.Chief
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable

/** The space projects panel, shown in a fully expanded bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpaceProjectsSheet(
    chat: ChatModel,
    space: String,
    chatShows: () -> Unit = {},
    close: () -> Unit,
) {
    // Skipping the partial state opens the sheet straight to full height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        containerColor = Chief.colors.bg,
    ) {
        SpaceProjectsPanel(chat, space, chatShows, close)
    }
}

internal fun sourceKind(element: kotlinx.serialization.json.JsonElement): kotlin.String? {
    // Only a "code" source whose handle passes isProjectCodeHandle is swapped for a fixed label,
    // and a missing handle is tested as empty.
    val source = if (element.get("source").string == "code") {
        if (isProjectCodeHandle(element.get("handle").string.orEmpty()))
            "Code · read live on its owner’s machine"
        else
            element.get("source").string
    } else {
        element.get("source").string
    }?.takeIf { it.isNotEmpty() }
    val at = element.get("at").string?.takeIf { it.isNotEmpty() }
    // Empty values count as absent, so source "code" with a non-project handle and at "x" gives
    // "code · x", while both absent gives null.
    return when {
        source == null -> at
        at == null -> source
        else -> "$source · $at"
    }
}
