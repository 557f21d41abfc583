/*
 * Holds composable row-scoped button content that renders the label for removing a connector.
 */
package ai.selrira.chief.places.keys

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val servicePageLambda3: (@Composable RowScope.() -> Unit) = { ButtonText("Remove this connector") }
