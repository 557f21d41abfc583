package ai.selrira.chief.places.collaboration

import ai.selrira.chief.places.chat.ChatProgress
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The progress line shown while the Work board is read. */
internal class WorkBoardProgressItem(
    private val padding: Modifier,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        // The label is fixed text, and only [padding] changes between uses.
        ChatProgress("Reading the Work board…", padding)
    }
}
