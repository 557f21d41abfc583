/*
 * Shows a Reading your spaces… placeholder line; the Unit argument is never read.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.theme.CardEmptyLine
import androidx.compose.runtime.Composable

@JvmField
val ComposableSingletonsChiefChange2: @Composable (Unit) -> Unit = {
    CardEmptyLine("Reading your spaces\u2026")
}
