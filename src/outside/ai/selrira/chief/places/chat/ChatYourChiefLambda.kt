/*
 * Provides a stored row-scoped composable lambda that renders button text reading "Cancel".
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val chatYourChiefLambda: @Composable (RowScope.() -> Unit) = { ButtonText("Cancel") }
