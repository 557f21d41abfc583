/*
 * Holds one stored composable lambda that, run in a row scope, draws the label "Details" in small,
 * secondary-coloured text.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * As a top-level value, this same lambda instance is shared by every caller.
 */
internal val chatWorkProgressLambda: @Composable (RowScope.() -> Unit) = {
    ChiefText("Details", type = ChiefType.small, color = Chief.colors.textSecondary)
}
