package ai.selrira.chief.places.spaces

import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.ChatModel
import ai.selrira.chief.shell.localOpenPlace
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Share-link lifetimes in seconds; 0 means the link never expires.
internal val lasting: List<Pair<String, Int>> = listOf(
    "Until you revoke it" to 0,
    "7 days" to 7 * 86_400,
    "24 hours" to 86_400,
    "1 hour" to 3_600,
)

@Composable
internal fun DiscussionRow(
    model: ChatModel,
    spaceId: String,
    discussionId: String,
    title: String,
    subtitle: String,
    count: Int,
) {
    val colors = Chief.colors
    // Read here because a CompositionLocal can only be read during composition, not inside the
    // click lambda.
    val openPlace = localOpenPlace.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button) { model.openDiscussion(spaceId, discussionId, openPlace) }
            .semantics {
                contentDescription = discussionRowSemantics(count, title, subtitle)
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
    ) {
        // The `#` channel mark.
        Box(Modifier.width(20.dp), contentAlignment = Alignment.TopStart) {
            ChiefText("#", ChiefType.ui.at(16f), colors.textMuted)
        }
        // The weight makes the text take the remaining width, which keeps the badge at the
        // trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // One line each keeps every row the same height.
            ChiefText(
                title,
                ChiefType.uiStrong.at(14.5f),
                colors.text,
                maxLines = 1,
            )
            ChiefText(
                subtitle,
                ChiefType.small.at(13f),
                colors.textSecondary,
                maxLines = 1,
            )
        }
        // Only positive counts show a badge, so zero or negative counts show nothing.
        if (count > 0) {
            CountBadge(count, CountTone.WAITING, true)
        }
    }
}

/**
 * Count 1 gives "1 pending approval. Discussion X. Last active: Y."; count 3 pluralises to
 * "approvals". Zero or negative counts drop the prefix, matching the missing badge.
 */
private fun discussionRowSemantics(count: Int, title: String, subtitle: String): String {
    val pending =
        if (count > 0) "$count pending approval${if (count == 1) "" else "s"}. " else ""
    return "${pending}Discussion $title. Last active: $subtitle."
}
