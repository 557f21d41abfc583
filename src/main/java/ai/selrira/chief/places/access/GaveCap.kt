/*
 * Renders one granted access cap as a manage row with its label and note, adding a muted small
 * "Until …" text in the trailing slot, formatted by ChatTimes.friendly, only when the cap has an
 * expiry.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.places.AccessCap
import ai.selrira.chief.places.chat.ChatTimes
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageRow
import ai.selrira.chief.theme.Palette

import androidx.compose.runtime.Composable

// One row per granted cap.
@Composable
internal fun GaveCap(cap: AccessCap, colors: Palette) {
    ManageRow(
        title = cap.label,
        subtitle = cap.note,
        // Show the expiry when the cap has one.
        trailing = cap.expiresAt?.let { until ->
            {
                // The let returns this lambda instead of drawing the text, so a null expiry passes
                // null as trailing.
                ChiefText(
                    text = "Until ${ChatTimes.friendly(until)}",
                    style = ChiefType.small,
                    color = colors.textMuted,
                )
            }
        },
    )
}
