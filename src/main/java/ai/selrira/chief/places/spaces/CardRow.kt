package ai.selrira.chief.places.spaces

import androidx.compose.runtime.Composable

/** One row on a card: its ref and how it is drawn. */
class CardRow(val ref: String, val draw: @Composable () -> Unit)
