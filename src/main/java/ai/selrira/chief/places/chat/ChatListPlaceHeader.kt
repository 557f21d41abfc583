/*
 * Shows the shared place header for the conversations place as an item inside a lazy list.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.Place
import ai.selrira.chief.shell.PlaceHeader
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SheetHeader() {
    PlaceHeader(place = Place.CONVERSATIONS)
}
