/*
 * Shows how many of the draft's settings differ from its preset, and lists each difference while
 * the caller-held toggle is on. Nothing is drawn when there are no differences.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceDraftView
import ai.selrira.chief.guard.clickable
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Palette
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The "N settings differ" line; tapping it shows or hides the differences. */
@Composable
fun SpaceReviewDiffs(draft: SpaceDraftView, colors: Palette, showDiff: MutableState<Boolean>) {
    // The whole line sits behind this guard because SpaceReview.differ requires a positive count,
    // so an empty difference list must never reach it.
    if (draft.how.differences.isNotEmpty()) {
        val count = draft.how.differences.size
        // With two differences this reads "2 settings differ from the preset · Show"; a tap flips
        // showDiff for the list below.
        ChiefText(
            SpaceReview.differ(count),
            style = ChiefType.small.at(13f),
            color = colors.textMuted,
            modifier =
                Modifier
                    .clickable(role = Role.Button) { showDiff.value = !showDiff.value }
                    .padding(vertical = 4.dp),
        )
        // The list reads the shared state, so a tap on the line above redraws it.
        if (showDiff.value) {
            // One line per difference, prefixed with "Not: " when the setting is off.
            draft.how.differences.forEach { setting ->
                ChiefText(
                    "• " + (if (setting.on) "" else "Not: ") + setting.label,
                    style = ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )
            }
        }
    }
}
