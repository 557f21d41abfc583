package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A paperclip icon followed by "1 photo" / "N photos" (or the given noun). */
@Composable
fun ChatPhotoCount(count: Int, noun: String = "photo") {
    // Zero or negative counts fail this precondition instead of rendering "0 photos".
    pre(count > 0) { "count must be positive" }
    val colors = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ChiefIconView(ChiefIcon.PAPERCLIP, colors.textSecondary, Tokens.Size.iconSmall)
        // The plural just appends "s" to the noun, so 3 gives "3 photos".
        ChiefText(if (count == 1) "1 $noun" else "$count ${noun}s", ChiefType.small, colors.textSecondary)
    }
}

/**
 * An inline progress row: a small spinner followed by the given words.
 */
@Composable
fun ChatProgress(words: String, modifier: Modifier = Modifier) {
    val colors = Chief.colors
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = colors.textMuted,
            strokeWidth = 2.dp,
        )
        ChiefText(words, ChiefType.small, colors.textSecondary)
    }
}

/** The quiet-state row: one status icon and a word-status string. */
@Composable
fun ChatQuietState(words: String, isDanger: Boolean, isPending: Boolean, isRead: Boolean, isDelivered: Boolean) {
    val colors = Chief.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // Pending outranks danger, and danger outranks read or delivered, so a pending message
        // always shows the clock whatever its other flags.
        val icon = when {
            isPending -> ChiefIcon.CLOCK
            isDanger -> ChiefIcon.ALERT
            isRead || isDelivered -> ChiefIcon.CHECKS
            else -> ChiefIcon.CHECK
        }
        // Colour checks read before danger, unlike the icon, so a read message with danger set
        // shows the alert icon in the read colour.
        val iconColor = when {
            isRead -> colors.read
            isDanger -> colors.danger
            else -> colors.textMuted
        }
        ChiefIconView(icon, iconColor, 14.dp)
        // Text takes the danger colour whenever isDanger is set, even when the icon colour is the
        // read colour.
        ChiefText(words, ChiefType.small.at(12f), if (isDanger) colors.danger else colors.textMuted, maxLines = 2)
    }
}
