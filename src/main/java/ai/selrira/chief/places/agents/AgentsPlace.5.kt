package ai.selrira.chief.places.agents

import ai.selrira.chief.client.places.StatusWords
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefIconView
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** Page scaffold: back arrow plus title; optional subtitle and status pill. */
@Composable
internal fun AgentPageHeader(
    title: String,
    subtitle: String?,
    backTitle: String,
    status: StatusWords? = null,
    back: () -> Unit,
) {
    // The header needs both a title and a label for the back button.
    pre(title.isNotEmpty() && backTitle.isNotEmpty()) { "agent page header needs a title and a back label" }
    val c = Chief.colors

    // Start padding is smaller than end padding because the back box already leaves space around
    // its centered icon.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Tokens.Space.s1, end = Tokens.Space.s4)
            .padding(vertical = Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole target-sized box takes the tap, not just the icon, so the back label is set
        // here where the tap lands.
        Box(
            Modifier
                .size(Tokens.Size.target)
                .clickable(role = Role.Button, onClick = back)
                .semantics { contentDescription = backTitle },
            contentAlignment = Alignment.Center,
        ) {
            ChiefIconView(
                icon = ChiefIcon.BACK,
                tint = c.textSecondary,
            )
        }
        // The weight gives the text all the width that the back box and pill leave, which keeps
        // the pill at the end and lets long titles wrap to two lines.
        Column(
            Modifier
                .weight(1f)
                .padding(start = Tokens.Space.s2),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(title, style = ChiefType.heading.at(19f), color = c.text, maxLines = 2)
            // spacedBy only adds space between children, so a title with no subtitle gets no extra
            // gap.
            if (subtitle != null) {
                ChiefText(subtitle, style = ChiefType.small, color = c.textSecondary, maxLines = 2)
            }
        }
        if (status != null) StatusPill(status = status)
    }
}

/** Tappable agent link: accent colored and underlined. */
@Composable
internal fun AgentsLink(
    words: String,
    modifier: Modifier = Modifier,
    open: () -> Unit,
) {
    pre(words.isNotEmpty()) { "agent link needs a name to reach" }
    val c = Chief.colors

    // The minimum height gives a one-line link a full touch target while the text stays vertically
    // centered.
    Box(
        modifier
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = open),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            words,
            color = c.accentText,
            style = ChiefType.small.text,
            textDecoration = TextDecoration.Underline,
        )
    }
}
