package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.CountTone
import ai.selrira.chief.theme.Tokens.Space
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.CountBadge
import ai.selrira.chief.theme.chiefCard
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Lists the guests' suggestions for the item, each on its own card; shows nothing when there are none. */
@Composable
fun CapSuggestionsSection(model: CapsModel, item: CapItem, ideas: List<CapSuggestion>) {
    // Returning here emits nothing, so an empty list shows no heading or zero badge.
    if (ideas.isEmpty()) return
    val colors = Chief.colors
    // One flag locks every card. While the model is acting or working, no suggestion can be
    // accepted or dismissed, so a second tap cannot start another action.
    val locked = model.acting || model.working
    Column(verticalArrangement = Arrangement.spacedBy(Space.s2)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Space.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Eyebrow("Suggestions from guests")
            CountBadge(ideas.size, CountTone.WAITING, true)
        }
        for (suggestion in ideas) {
            Column(
                modifier = Modifier.fillMaxWidth().chiefCard(colors).padding(Space.s3),
                verticalArrangement = Arrangement.spacedBy(Space.s2),
            ) {
                ChiefText(
                    "${suggestion.guest ?: "A guest"} suggested",
                    ChiefType.uiStrong.at(13.5f), colors.text,
                )
                ChiefText(suggestion.words, ChiefType.body.at(15f), colors.textSecondary)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.s2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only a live item can take on a guest's suggestion.
                    if (item.state.isLive()) {
                        ChiefButton(
                            { model.scope.launch { improveCapWithSuggestion(model, item, suggestion) } },
                            kind = ButtonKind.SECONDARY, true, enabled = !locked,
                        ) { ChiefText("Use these") }
                    }
                    // Dismissing is offered whatever the item's state, so suggestions on an item
                    // that is not live can still be cleared.
                    ChiefButton(
                        { model.scope.launch { dismissSuggestion(model, suggestion) } },
                        kind = ButtonKind.QUIET, true, enabled = !locked,
                    ) { ChiefText("Leave them out") }
                }
            }
        }
    }
}

/** A guest's suggested words, shown as a quote beside a thin vertical rule. */
@Composable
fun GuestQuote(suggestion: CapSuggestion) {
    val colors = Chief.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The rule is 3dp wide and stays at 40dp. With top alignment it does not stretch, so a
        // longer quote runs past it.
        Box(Modifier.width(3.dp).heightIn(min = 40.dp).background(colors.lineStrong))
        // The weight gives the text the width left after the rule and spacing, so long words wrap
        // inside the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A missing guest name falls back to the same wording as the suggestions list.
            val guest = suggestion.guest ?: "A guest"
            ChiefText(
                "$guest, a guest you shared it with, suggested:",
                ChiefType.small, colors.textSecondary,
            )
            ChiefText(
                "“${suggestion.words}”", ChiefType.quote, colors.text,
            )
        }
    }
}
