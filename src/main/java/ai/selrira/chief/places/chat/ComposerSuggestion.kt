package ai.selrira.chief.places.chat

import ai.selrira.chief.theme.ChiefIcon

/** A row in a composer menu. */
internal class ComposerSuggestion(
    val id: String,
    val title: String,
    val detail: String?,
    val icon: ChiefIcon,
)
