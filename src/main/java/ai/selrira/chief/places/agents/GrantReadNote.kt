package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The heading for what the computer can reach, with a note when it reaches every connection. */
@Composable
internal fun ColumnScope.GrantReadNote(grantRead: Boolean, colors: Palette) {
    // Until grantRead is true the heading reads as still loading. It uses warning colour either
    // way.
    ChiefText(
        text = if (grantRead) "All your connections" else "Reading what it can reach…",
        style = ChiefType.compact,
        color = colors.warning,
    )
    // The longer note shows only when grantRead is true.
    if (grantRead)
        ChiefText(
            "Every connection you have, and any you add later. You can hold it to fewer once it has worked here.",
            ChiefType.small,
            colors.textSecondary,
        )
}
