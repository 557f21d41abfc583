/*
 * Small Compose pieces for the capabilities place: a labelled toggle row, label-and-value lines
 * for an offer, a quoted suggestion, a thin divider, and the two end-of-interview choices.
 * ImproveEnd reads the model's acting and working flags to disable both choices. Keeping the
 * current cap only passes text to onText, while remaking sets acting and launches improveEndRun in
 * the model's scope. improveEndRun appends a user entry and a Chief reply to the model's entries,
 * clears both flags, and then starts addAgentSpecSection as a separate coroutine.
 */
package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapOffer
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefInlineIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefToggle
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageSection
import ai.selrira.chief.theme.PillTone
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A surface card in which the label takes the width left beside the toggle, with the detail line
 * underneath.
 */
@Composable
internal fun SettingRow(label: String, detail: String, on: Boolean, onToggle: () -> Unit) {
    val c = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceAlt, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChiefText(
                label, ChiefType.body, color = c.text, modifier = Modifier.weight(1f),
            )
            // The toggle's spoken label names the action a tap performs: for a label Alerts that
            // is on, it reads "Turn Alerts off".
            ChiefToggle(on, onToggle, "Turn $label ${if (on) "off" else "on"}")
        }
        ChiefText(detail, ChiefType.caption, color = c.textMuted)
    }
}

@Composable
internal fun OfferLine(label: String, icon: ChiefIcon, text: String, tone: PillTone) {
    val c = Chief.colors
    Row(verticalAlignment = Alignment.Top) {
        // The label column is a fixed 120 dp, the same width OfferSection uses for its labels, so
        // the values line up in one column.
        Row(Modifier.width(120.dp), verticalAlignment = Alignment.CenterVertically) {
            ChiefInlineIcon(icon, 13, c.textMuted)
            Spacer(Modifier.width(Tokens.Space.s1))
            ChiefText(label, ChiefType.caption, color = c.textMuted)
        }
        ChiefText(
            text, ChiefType.body, color = c.text, modifier = Modifier.weight(1f),
        )
    }
}

@Composable
internal fun OfferSection(
    heading: String,
    offer: CapOffer,
    onApply: () -> Unit,
    title: String,
    editLabel: String,
) {
    val c = Chief.colors
    // At most five strengths are shown, and a longer list is cut without notice.
    val strengths = offer.strengths.take(5)
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
        ChiefText(title, ChiefType.h3, color = c.text)
        strengths.forEachIndexed { index, s ->
            Row(verticalAlignment = Alignment.Top) {
                // Numbering starts at one, so the first strength reads "Strength 1".
                ChiefText("Strength ${index + 1}", ChiefType.caption, color = c.textMuted, modifier = Modifier.width(120.dp))
                ChiefText(s, ChiefType.body, color = c.text, modifier = Modifier.weight(1f))
            }
        }
        // A null or blank audience leaves the row out entirely.
        offer.targetAudience?.takeIf { it.isNotBlank() }?.let {
            Row(verticalAlignment = Alignment.Top) {
                ChiefText(
                    "Audience", ChiefType.caption,
                    color = c.textMuted, modifier = Modifier.width(120.dp),
                )
                ChiefText(
                    it, ChiefType.body,
                    color = c.text, modifier = Modifier.weight(1f)
                )
            }
        }
        // The edit button is always enabled and only calls onApply.
        ChiefButton(onApply, ButtonKind.GHOST, true, leading = { ChiefInlineIcon(ChiefIcon.SPARKLE, 13, c.accentStrong) }) { ChiefText(editLabel, ChiefType.small, color = c.accentStrong) }
    }
}

@Composable
internal fun GuestQuote(s: CapSuggestion) {
    val c = Chief.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceAlt, RoundedCornerShape(Tokens.Radius.md))
            .padding(Tokens.Space.s3),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The line is the quoted text, a comma, the author name or else anonymous, then the handle
        // after an @ when present. For example, text Nice with name N and handle h gives "Nice", N
        // @h.
        ChiefText(
            "\"${s.text}\", ${s.authorName ?: anonymous}${s.authorHandle?.let { " @$it" }.orEmpty()}",
            ChiefType.body, color = c.text,
        )
        // The relationship line appears only when it is present.
        s.authorRelationship?.let { ChiefText(it, ChiefType.small, color = c.textMuted) }
    }
}

/**
 * A full-width rule 1 dp high in the border color.
 */
@Composable
internal fun Divider() = Box(Modifier.fillMaxWidth().height(1.dp).background(Chief.colors.border))

// MARK: - Improve end-of-interview controls
// Keep using the current cap, or remake it with the answers given.

@Composable
internal fun ImproveEnd(
    entry: BuilderEntry.Worked,
    default: Boolean,
    model: CapsModel,
    item: CapItem,
    onText: (String) -> Unit,
) {
    val c = Chief.colors
    // Either flag disables both choices, so a remake already running blocks another one.
    val busy = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1)) {
        ChiefText(
            "The interview keeps going, it's marked not yours", ChiefType.caption, color = c.textMuted,
        )
        // Both choices are disabled while the model is busy, so a second tap
        // cannot stack.
        ChiefButton(
            onClick = { onText(CapKitGlyphs.CHECK + " Still using the current cap") },
            kind = ButtonKind.GHOST,
            enabled = !busy,
            leading = { ChiefInlineIcon(ChiefIcon.CHECK, 13, c.textMuted) },
        ) { ChiefText("Still using the current cap", ChiefType.small, color = c.textMuted) }
        // acting is set in the click itself, before the coroutine that runs improveEndRun is
        // launched.
        ChiefButton(
            onClick = {
                model.acting = true
                model.scope.launch { improveEndRun(model, item) }
            },
            kind = if (default) ButtonKind.PRIMARY else ButtonKind.SECONDARY,
            enabled = !busy,
            leading = { ChiefInlineIcon(ChiefIcon.SPARKLE, 13) },
        ) { ChiefText("Remake it with my answers", ChiefType.smallStrong) }
    }
}

private suspend fun improveEndRun(model: CapsModel, item: CapItem) {
    val pendingEntry = model.entries.last()
    val satisfiedId = model.nextIds.next()
    // Each entry takes a fresh id from nextIds, so these two entries and any later ones stay
    // distinct.
    model.entries.add(BuilderEntry.Someone(satisfiedId, "Remake it with my answers"))
    model.entries.add(
        BuilderEntry.Chief(
            model.nextIds.next(),
            preview = "Fine, I'll remake the cap with your answers.",
        ),
    )
    // Both flags are cleared before the section is added, so the choices are enabled again while
    // addAgentSpecSection runs.
    model.working = false
    model.acting = false
    // Launched rather than called, so improveEndRun ends without waiting for the section.
    model.scope.launch { addAgentSpecSection(model) }
}

