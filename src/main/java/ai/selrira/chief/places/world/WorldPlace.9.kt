package ai.selrira.chief.places.world

import ai.selrira.chief.client.places.WorldItem
import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.Glyph
import ai.selrira.chief.theme.PageRow
import ai.selrira.chief.theme.PersonAvatar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun WorldRow(item: WorldItem, z: Boolean, onClick: () -> Unit) {
    PageRow(
        title = item.title,
        subtitle = item.summary,
        leading = {
            if (item.role == "person") {
                PersonAvatar(item.title, null, size = 32.dp)
            } else {
                Glyph(icon = worldIcon(item.role), size = 32.dp)
            }
        },
        bordered = z,
        onClick = onClick,
    )
}

/**
 * Any value other than "stated" or "recorded", including an empty or unknown one, falls back to
 * the suggestion label.
 */
fun basis(value: String): String {
    return when (value) {
        "stated" -> "You stated"
        "recorded" -> "Recorded evidence"
        else -> "Chief suggests"
    }
}

@Composable
fun WorldButton(
    title: String,
    kind: ButtonKind = ButtonKind.QUIET,
    onClick: () -> Unit,
) {
    // An empty title is rejected.
    pre(title.isNotEmpty()) { "an action has words" }
    ChiefButton(
        onClick = onClick,
        kind = kind,
    ) {
        Text(title)
    }
}
