package ai.selrira.chief.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Row content that draws nothing. */
internal val ManageNothing: @Composable RowScope.() -> Unit = {}

/**
 * Also draws nothing; as a top-level value it is one shared lambda instance, reused wherever it is
 * passed instead of being built anew.
 */
internal val ManageReticle: @Composable RowScope.() -> Unit = {}

/** The trailing chevron of a manage row. */
internal val ManageChevronSlot: @Composable () -> Unit = {
    ManageChevron()
}

/** One way to start, drawn as a manage row with its icon and a trailing chevron. */
internal val ManageAccessThere: @Composable (StartWay) -> Unit = { way ->
    ManageRow(
        title = way.title,
        caption = way.words,
        glyph = { Glyph(way.icon) },
        trailing = ManageChevronSlot,
        onClick = way.open
    )
}
