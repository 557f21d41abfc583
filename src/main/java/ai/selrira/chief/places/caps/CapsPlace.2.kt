package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.DirectoryGuest
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.places.chat.guestLine
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.PersonAvatar
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

@Composable
fun CapGuestRow(guest: DirectoryGuest, onClick: () -> Unit) {
    val colors = Chief.colors
    // Computed once so the spoken description and the visible second line always say the same
    // thing.
    val s = guestLine(guest)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "${guest.name}, $s" }
            .padding(vertical = Tokens.Space.s2)
            // Start inset: row padding, the 40.dp leading slot and its gap
            .padding(start = Tokens.Space.s4 + 40.dp + Tokens.Space.s3, end = Tokens.Space.s4),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(guest.name, null, size = 22.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            ChiefText(
                guest.name,
                (if (guest.unread > 0) ChiefType.uiStrong else ChiefType.ui).at(14f),
                colors.text,
                maxLines = 1,
            )
            ChiefText(s, ChiefType.small, colors.textSecondary, maxLines = 1)
        }
        // The dot and the bold name both key off unread > 0, so they always appear together.
        if (guest.unread > 0) {
            Box(Modifier.size(8.dp).background(colors.info, CircleShape))
        }
    }
}

@Composable
fun CapsDetailTitle(item: CapItem, model: CapsModel) {
    val colors = Chief.colors
    // A null uses list counts as empty, so madeAt gets nothing to date and the " on …" suffix is
    // left off.
    val uses = model.uses.value ?: emptyList()
    val list = mutableListOf<String>()
    when (item.kind) {
        CapItem.Kind.HELD -> {
            val who = item.who?.let { " · $it" } ?: ""
            list.add("Made by someone else$who")
        }
        CapItem.Kind.MADE -> {
            item.who?.let { list.add("For $it") }
            val on = CapsModel.madeAt(uses)?.let { " on " + CapsTime.day(it) } ?: ""
            // Lowercase when a "For …" part comes first, e.g. "For Ann · made by you", otherwise
            // "Made by you on …".
            val made = if (list.isEmpty()) "Made" else "made"
            list.add(made + " by " + (item.madeBy ?: "you") + on)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                item.title,
                ChiefType.heading.at(18f),
                colors.text,
                Modifier.semantics { heading() },
                maxLines = 2,
            )
            ChiefText(
                if (list.isEmpty()) "A cap" else list.joinToString(" · "),
                ChiefType.small.at(13f),
                colors.textSecondary,
                maxLines = 2,
            )
        }
        // The star only shows for caps made here that have a capId, the case toggleFavorite is
        // reached from.
        if (item.kind == CapItem.Kind.MADE && item.capId != null) {
            // The star is disabled while the model is acting or working, so a tap cannot start a
            // toggle during another operation.
            val enabled = !model.acting && !model.working
            Box(
                modifier = Modifier
                    .size(Tokens.Size.target)
                    .clickable(enabled = enabled, role = Role.Button) { model.toggleFavorite(item) }
                    .semantics {
                        // Describes the action a tap performs, since the star glyph itself carries
                        // no spoken meaning.
                        contentDescription = if (item.favorite) "Remove from favorites" else "Add to favorites"
                    },
                contentAlignment = Alignment.Center,
            ) {
                ChiefText(
                    if (item.favorite) "★" else "☆",
                    ChiefType.ui.at(20f),
                    if (item.favorite) colors.accentText else colors.textMuted,
                )
            }
        }
    }
}
