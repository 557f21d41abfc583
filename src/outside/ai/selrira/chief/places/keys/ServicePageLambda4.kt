/*
 * Holds composable row-scoped button content that renders the cancel label.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val servicePageLambda4: (@Composable RowScope.() -> Unit) = { ButtonText("Cancel") }
