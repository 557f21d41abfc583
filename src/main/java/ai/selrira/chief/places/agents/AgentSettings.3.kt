package ai.selrira.chief.places.agents

import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription

@Composable
internal fun StepButton(
    label: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Both strings must be non-empty; the description becomes the screen-reader name, which a bare
    // +/− glyph can't supply.
    pre(label.isNotEmpty() && description.isNotEmpty()) { "+/− need a label and a description" }
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // Background and border share one shape so their corners match; padding is not applied, so the
    // tap area is the full target size.
    Box(
        modifier = Modifier.size(Tokens.Size.target).background(c.surface, shape)
            .border(Tokens.Border.hairline, c.lineStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button stays drawn but ignores taps; only its label dims.
        ChiefText(label, ChiefType.subheading, color = if (enabled) c.text else c.textMuted)
    }
}

@Composable
fun FormSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    pre(title.isNotEmpty()) { "a form section needs a title" }
    Tokens.Space.let { s ->
        Column(verticalArrangement = Arrangement.spacedBy(s.s2)) {
            Eyebrow(title)
            // Padding comes after chiefCard, so fields sit inset inside the card.
            Column(
                verticalArrangement = Arrangement.spacedBy(s.s3),
                modifier = Modifier.fillMaxWidth().chiefCard(Chief.colors).padding(s.s4),
            ) { content() }
        }
    }
}
