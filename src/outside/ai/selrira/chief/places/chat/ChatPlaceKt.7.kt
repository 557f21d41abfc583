package ai.selrira.chief.places.chat

import androidx.compose.ui.unit.dp

// Left out of the build: repeats of GROUP_GAP and GROUPED_GAP (ChatPlaceKt.kt), cut from ChatPlaceKt.7.kt.
// Space between message groups, and between messages inside one group.
val GROUP_GAP = 12.dp
val GROUPED_GAP = 2.dp

