/*
 * Two helpers that invalidate cached data after memory actions in a space. One only clears the
 * spaces, bootstrap and room memories entries. The other also calls shareTrailHere between those
 * clears, holds model.acting true for the whole run and turns any failure into a toast.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDetail
import ai.selrira.chief.places.chat.ChatProgress
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefSheet
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.SheetPrimary
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

// Members used here but declared elsewhere:
//   fun nameSheetText(state: MutableState<String>): String
//   fun nameSheetSetText(state: MutableState<String>, s: String)
//   fun nameSheetSave(function: () -> Unit, model: SpacesModel, state: MutableState<String>, s: String)
fun memoryUndoBlock(model: SpacesModel, room: String) {
    // Cache only, with no server call; the memories key is MEMORIES, a slash and the room.
    model.cache.clear("spaces")
    model.cache.clear("bootstrap")
    model.cache.clear(MEMORIES + "/" + room)
}

suspend fun memoryLaunchBlock(model: SpacesModel, room: String) {
    // Set before any work and reset in finally, so acting is false again on both success and
    // failure.
    model.acting = true
    try {
        model.cache.clear("spaces")
        model.cache.clear("bootstrap")
        // If this throws, spaces and bootstrap are already cleared but the room's memories entry
        // is not.
        model.client.shareTrailHere(room)
        model.cache.clear(MEMORIES + "/" + room)
    } catch (e: Exception) {
        // The failure is shown as a toast and not rethrown, so callers never see the exception.
        model.errors.presentToast(ErrorPolicy.message(e))
    } finally {
        model.acting = false
    }
}

