/*
 * Holds one chip's id, icon, text, help text and optional click action.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon

class EvidenceChip(
    val id: String,
    val icon: ChiefIcon,
    val words: String,
    val help: String,
    val action: (() -> Unit)?,
)
