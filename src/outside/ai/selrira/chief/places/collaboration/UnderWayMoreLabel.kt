/*
 * Draws the load-more label as themed button text inside a row.
 */
package ai.selrira.chief.places.collaboration

import ai.selrira.chief.theme.ButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UnderWayMoreLabel(label: String) { ButtonText(label) }
