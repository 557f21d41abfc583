/*
 * Shows the add-capability picker for one space in a scrolling, padded column. When the picker
 * reports it is done, the sheet closes first and a reload of that space is then launched on the
 * model's scope.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import kotlinx.coroutines.launch

/** The Space sheet's content: the add-capability picker. When it is done
 *  the sheet closes and the Space is loaded again. */
@Composable
internal fun SpaceAddCap(
    spaces: SpacesModel,
    ref: SpaceDiscussionRef,
    close: () -> Unit,
) {
    // The column scrolls, so a picker taller than the sheet can still be reached.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Tokens.Space.s5)
            .padding(bottom = Tokens.Space.s6),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The reload runs on spaces.scope rather than in composition, so it does not depend on
        // this content staying shown after close().
        SpaceAddCapPicker(
            spaces = spaces,
            spaceId = ref.space,
            onDone = {
                close()
                spaces.scope.launch { spaces.loadSpace(ref.space) }
            },
        )
    }
}
