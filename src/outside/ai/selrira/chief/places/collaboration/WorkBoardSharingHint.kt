/*
 * Renders a small text row in a lazy list telling the user their agents are not sharing work and
 * where to turn it on.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Takes its colour from the given Palette's textSecondary and its spacing from the padding
 * modifier passed in.
 */
internal class WorkBoardSharingHint(
    private val colors: Palette,
    private val padding: Modifier,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        // Points at the toggle it belongs to (the ⋯ menu).
        ChiefText(
            text = "Your agents aren't sharing their work. You can turn this on from the ⋯ menu.",
            style = ChiefType.small,
            color = colors.textSecondary,
            modifier = padding,
        )
    }
}
