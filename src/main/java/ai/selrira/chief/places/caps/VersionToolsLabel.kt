/*
 * Renders the version tools button label in a row by passing the name to ButtonText.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VersionToolsLabel(
    name: String,
) { ButtonText(name) }
