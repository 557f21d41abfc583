package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.WorkOrg
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.shell.OrgMarkView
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

// One tappable organization line: mark (or a blank placeholder), title, subtitle and chevron.
@Composable
public fun OrgRow(org: WorkOrg, subtitle: String, onClick: () -> Unit) {
    val colors = Chief.colors
    // The row merges its children into one button whose spoken label is title, comma, subtitle,
    // e.g. "Design, Owner". The minimum height of 56.dp keeps it at least that tall even when the
    // subtitle fits on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = org.title + ", " + subtitle }
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no mark, an empty 16.dp box still fills the leading slot, so the title keeps a
        // leading gap from spacedBy instead of starting at the padding edge.
        org.mark?.let { OrgMarkView(it, org.title) } ?: Box(Modifier.size(16.dp))
        // Weight 1f gives the text all leftover width, so the chevron stays at the far end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ChiefText(org.title, ChiefType.uiStrong, colors.text, maxLines = 1)
            ChiefText(subtitle, ChiefType.small.at(13f), colors.textMuted, maxLines = 2)
        }
        ChiefIconView(ChiefIcon.CHEVRON, colors.textMuted, Tokens.Size.iconSmall)
    }
}
