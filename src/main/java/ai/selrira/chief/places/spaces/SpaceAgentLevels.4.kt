package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceLevelOffer
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.RadioButton
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** One selectable agent-level card. Unavailable offers stay visible but disabled. */
@Composable
fun LevelCard(
    offer: SpaceLevelOffer,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = Chief.colors
    val shape = RoundedCornerShape(Tokens.Radius.md)
    // Border and background share one shape so the highlight follows the rounded corners.
    // Clickable comes before padding, so the padded edge also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                Tokens.Border.hairline,
                if (selected) c.accent else c.line,
                shape,
            )
            .background(if (selected) c.accentSoft else c.surface, shape)
            .clickable(
                enabled = offer.available,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(Tokens.Space.s3),
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // onClick is null so the whole row is the only click target and carries the radio role;
        // the button itself just shows the state.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = offer.available,
            colors = RadioButtonDefaults.colors(
                selectedColor = c.accent,
            ),
        )
        // weight(1f) gives the text whatever width the radio leaves, so long text wraps instead of
        // pushing the radio out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            ChiefText(
                offer.name,
                ChiefType.UiStrong.at(14.5f),
                if (offer.available) c.text else c.textMuted,
            )
            ChiefText(
                SpaceLevelWords.words(offer),
                ChiefType.Small.at(13f),
                if (offer.available) c.textSecondary else c.textMuted,
            )
            // The reason only appears when the offer is unavailable, and the warning only when it
            // is available, so a card never shows both.
            if (!offer.available) {
                offer.why?.let { ChiefText(it, ChiefType.Small.at(13f), c.warning) }
            }
            if (offer.available) {
                offer.warning?.let { ChiefText(it, ChiefType.Small.at(13f), c.warning) }
            }
        }
    }
}

/** A labelled numeric limit field; [decimal] switches to a decimal keyboard. */
@Composable
fun LimitField(
    label: String,
    value: String,
    set: (String) -> Unit,
    decimal: Boolean,
    modifier: Modifier,
) {
    // The same label is used as the section heading, the field label and the placeholder, so an
    // empty one leaves the field unnamed.
    pre(label.isNotEmpty()) { "A limit field needs a visible label (§24 accessibility)" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SpaceSectionLabel(label)
        ChiefField(
            value = value,
            onValueChange = set,
            label = label,
            modifier = Modifier.fillMaxWidth(),
            placeholder = label,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
            ),
        )
    }
}
