package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.Tokens
import androidx.compose.ui.unit.Dp

/**
 * Metrics for the chat mirror.
 */
object ChatMirrorLayout {
    /** The gap between [ChatMirrorGroup] rows. */
    val rowGap: Dp = Tokens.Space.s6

    /** How far a run of cards is indented. */
    val indent: Dp = Tokens.Space.s3
}
