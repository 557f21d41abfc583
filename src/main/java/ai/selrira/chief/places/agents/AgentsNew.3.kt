package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.AgentMark
import ai.selrira.chief.theme.AgentSquareMark
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp

/** The moment heading above the review list: the name, said big, in place. */
@Composable
fun ReviewHeading(name: String) {
    pre(name.isNotBlank()) { "heading the review needs a name to say" }
    val colors = Chief.colors
    Row(horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3), verticalAlignment = Alignment.CenterVertically) {
        AgentSquareMark(AgentMark.Own(null, name), size = 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Marking the name as a heading lets screen-reader users jump straight to it.
            ChiefText(name, ChiefType.heading, colors.text, Modifier.semantics { heading() })
            ChiefText("Tap any row to tweak before turning on.", ChiefType.small, colors.textSecondary)
        }
    }
}

/** One review row: a quiet tap-target line; [tappable] decides whether it opens via [open]. */
@Composable
fun ReviewRow(label: String, value: String, sub: String? = null, tappable: Boolean, open: () -> Unit) {
    pre(label.isNotEmpty() && value.isNotEmpty()) { "every review row says what it reviews" }
    val colors = Chief.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Tokens.Size.target)
            .clickable(tappable, role = Role.Button, onClick = open)
            .padding(horizontal = Tokens.Space.s4, vertical = Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all leftover width, which keeps the chevron pinned to
        // the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ChiefText(label, ChiefType.label, colors.textMuted)
            ChiefText(value, ChiefType.ui, colors.text)
            if (sub != null) ChiefText(sub, ChiefType.small, colors.textSecondary)
        }
        // The chevron appears only when the row is tappable, so rows that cannot open show no hint
        // that they can.
        if (tappable) ChiefText("›", ChiefType.ui, colors.textMuted)
    }
}
