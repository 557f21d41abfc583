package ai.selrira.chief.places.chat

import androidx.compose.ui.unit.dp

/**
 * Dp sizes scale with screen density, not raw pixels.
 */
val CARD_HEAD = 32.dp

val CARD_FACE = 20.dp

val ROW_BUTTON = 36.dp
