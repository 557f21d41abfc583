package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SecurityEntry
import ai.selrira.chief.client.places.SecurityView
import ai.selrira.chief.guard.semantics
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// One security preset in the space's catalog, with the action that fits it.
@Composable
fun SecurityPresetCard(
    spaces: SpacesModel,
    space: String,
    view: SecurityView?,
    entry: SecurityEntry,
    kept: Boolean,
    query: String?,
    kind: String?,
    openAccess: (String) -> Unit,
) {
    val colors = Chief.colors
    val security = spaces.security
    val closestId = view?.match?.closestId
    val best = closestId == entry.id
    // Matches needs both: this entry is the closest one and the match is exact. Closest but
    // inexact leaves best true and matches false.
    val matches = best && view?.match?.exact == true
    // A preset that sets more than the ceiling can't be used on a space that
    // can't switch beyond it.
    val cantHere = entry.setsBeyond && view != null && !view.beyondSwitchable
    PresetCard(
        entry = entry,
        leading = {
            if (kept) {
                ChiefButton(
                    onClick = {
                        spaces.scope.launch {
                            // Runs on spaces.scope and carries the current query and kind along
                            // with the removal.
                            removeKeptPresetAndRefresh(
                                security,
                                space,
                                entry,
                                query,
                                kind,
                            )
                        }
                    },
                    kind = ButtonKind.QUIET,
                    true,
                    enabled = !security.acting,
                    modifier =
                        Modifier.semantics {
                            contentDescription = "Remove ${entry.name} from your catalog"
                        },
                ) { ChiefText("Remove") }
            }
            if (best && !matches && view != null && view.match.closestDifferences > 0) {
                val differences = view.match.closestDifferences
                Box(
                    Modifier.heightIn(min = Tokens.Size.target),
                    contentAlignment = Alignment.Center,
                ) {
                    // For example, 1 gives "Closest, 1 difference" and 3 gives "Closest, 3
                    // differences".
                    ChiefText(
                        "Closest, $differences difference" + (if (differences == 1) "" else "s"),
                        style = ChiefType.small.at(12.5f),
                        color = colors.warning,
                    )
                }
            }
        },
        action = {
            when {
                // The branches are checked in order, so a preset that offers full-computer-access
                // always gets "Open access", even when it matches or can't be used here.
                entry.offers.contains("full-computer-access") -> ChiefButton(
                    onClick = { openAccess(space) },
                    kind = ButtonKind.SECONDARY,
                    true,
                ) { ChiefText("Open access") }

                // Checked before cantHere, so a preset that already matches says so rather than
                // showing the open-link notice.
                matches -> Box(
                    Modifier.heightIn(min = Tokens.Size.target),
                    contentAlignment = Alignment.Center,
                ) {
                    ChiefText("Matches now", style = ChiefType.uiStrong.at(13f), color = colors.success)
                }

                cantHere -> ChiefText(
                    "Not for a space you came into by an open link",
                    style = ChiefType.small.at(13f),
                    color = colors.textSecondary,
                )

                else -> {
                    // Disabled while security.acting is set, like Remove, so a new action can't
                    // start during one in progress.
                    ChiefButton(
                        onClick = { security.launchUse(space, entry.id) },
                        kind = ButtonKind.SECONDARY,
                        true,
                        enabled = !security.acting,
                        modifier =
                            Modifier
                                .widthIn(min = 88.dp)
                                .semantics { contentDescription = "Use this: ${entry.name}" },
                    ) { ChiefText("Use this") }
                }
            }
        },
    )
}
