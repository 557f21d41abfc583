package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.Card
import androidx.compose.runtime.Composable

/**
 * One thing in a conversation that needs the person, as the attention strip and sheet show it:
 * what it is, why, and the one or two actions it offers.
 */
class ChatAttention(
    val key: String,
    val kind: Kind,
    val title: String,
    val detail: String? = null,
    val actionTitle: String? = null,
    val action: (() -> Unit)? = null,
    /** The card this row stands for, when it is one. */
    val card: Card? = null,
    /** Whether the row is one of Chief's questions. */
    val question: Boolean = false,
    val secondTitle: String? = null,
    val second: (() -> Unit)? = null,
    /** Whether the action only puts the row away. */
    val dismisses: Boolean = false,
    /** What the sheet shows under the row. */
    val body: (@Composable () -> Unit)? = null,
) {
    /** The kinds, in the order the strip lists them. */
    enum class Kind { NEEDS, CONNECTION, PROBLEM, NOTE }

    /** A quiet notice with one action, as a space's filing names it. */
    constructor(
        id: String,
        kind: Kind,
        text: String,
        actionLabel: String?,
        onAction: (() -> Unit)?,
        quiet: Boolean,
    ) : this(key = id, kind = kind, title = text, actionTitle = actionLabel, action = onAction, dismisses = quiet)
}
