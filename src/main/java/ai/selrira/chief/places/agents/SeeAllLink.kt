package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ManageLink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "See all ›" when the thread has more messages than are shown. */
@Composable
internal fun RowScope.SeeAllLink(model: SessionMessagesModel, seeAll: MutableState<Boolean>) {
    // Hidden when every message is already shown; tapping only sets the caller's flag.
    if (model.canShowMore) {
        ManageLink("See all ›") { seeAll.value = true }
    }
}
