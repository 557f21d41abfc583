package ai.selrira.chief.places.spaces

import ai.selrira.chief.theme.MenuAction
import androidx.compose.runtime.Composable

/**
 * What the Work board hands to the frame of its space: its live status, the way to the space's
 * chat, its own menu entries, the space's settings, the conversations, and the space's memory.
 */
class SpaceFrameBoard(
    val status: @Composable () -> Unit,
    val chat: () -> Unit,
    val more: List<MenuAction>,
    val settings: () -> Unit,
    val chatShows: () -> Unit,
    val memory: () -> Unit,
)
