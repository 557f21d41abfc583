package ai.selrira.chief.places.agents

import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.places.AgentSetupReview
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.ManageList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/* ---- Naming an agent's job ----
   The review's job and name stay editable; only what changed is saved. */

@Composable
fun JobSheet(
    review: AgentSetupReview,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    val nameId = review.fields["name"].string ?: ""
    val jobId = review.fields["job"].string ?: ""
    // Keyed on the review's hash, so a new review discards unsaved edits and starts again from its
    // stored name and job.
    val nameText = remember(review.hash) { mutableStateOf(nameId) }
    val jobText = remember(review.hash) { mutableStateOf(jobId) }
    val changed = buildMap {
        // A blank name is never sent, so clearing the field keeps the stored name. The name is
        // compared and saved trimmed.
        if (nameText.value.trim() != nameId && nameText.value.isNotBlank()) {
            put("name", JsonPrimitive(nameText.value.trim()))
        }
        // The job is compared untrimmed, so adding only trailing spaces still counts as a change.
        if (jobText.value != jobId) put("job", JsonPrimitive(jobText.value))
    }
    AgentsSheet(close) {
        AgentsSheetHeader("Job", "Cancel", close)
        ChiefText("Name", ChiefType.label, colors.textMuted)
        // Longer input, including a paste, is cut to its first 80 characters.
        ChiefField(
            nameText.value, { nameText.value = it.take(80) },
            "New agent", Modifier.fillMaxWidth(), label = "Name",
        )
        ChiefText("Job", ChiefType.label, colors.textMuted)
        // Job text is capped at 40000 characters the same way.
        ChiefField(
            jobText.value, { jobText.value = it.take(40000) },
            "Example: Every weekday at 6pm, summarize what happened today and post it in my space.",
            Modifier.fillMaxWidth().heightIn(min = 110.dp), label = "Job",
        )
        // A name-only edit still needs a non-blank job before Save is enabled.
        SaveCancel(
            saveEnabled = jobText.value.isNotBlank() && changed.isNotEmpty(),
            onCancel = close,
            onSave = { save(JsonObject(changed)) },
        )
    }
}

/* ---- Standing authority ----
   Each rung is a choice; picking a different one saves it. */

@Composable
fun AuthoritySheet(
    card: AgentSetupReview.Card,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    AgentsSheet(close) {
        AgentsSheetHeader("Standing authority", "Cancel", close)
        ChiefText(AgentCardWords.authority(card.name), ChiefType.small, Chief.colors.textSecondary)
        ManageList(AgentCardWords.RUNGS) { rung ->
            val picked = rung.first == card.authority
            PickLine(if (picked) "✓" else "○", rung.second, picked) {
                // Tapping the rung already in force just closes, so nothing is saved.
                if (picked) {
                    close()
                } else {
                    save(JsonObject(mapOf("authorityRung" to JsonPrimitive(rung.first))))
                }
            }
        }
    }
}

/* ---- Where it runs ----
   Shows where it runs and, when full computer access was chosen, lets the computer
   it is on be picked. */

@Composable
fun WhereSheet(
    shown: AgentSetupReview,
    card: AgentSetupReview.Card,
    close: () -> Unit,
    save: (JsonObject) -> Unit,
) {
    val colors = Chief.colors
    val access = shown.fields["computerAccess"].obj
    AgentsSheet(close) {
        // The picker shows only when there are computer choices and computerAccess is an object.
        // Otherwise the sheet is read-only and offers Close instead of Cancel.
        AgentsSheetHeader(
            "Where it runs",
            if (shown.computerChoices.isNotEmpty() && access != null) "Cancel" else "Close",
            close,
        )
        if (shown.computerChoices.isNotEmpty() && access != null) {
            // If no computer is stored, no row is marked as picked.
            val chosen = access["computer"].string
            ChiefText(
                "Choose the computer its full computer access is on.",
                ChiefType.small, colors.textSecondary,
            )
            ManageList(shown.computerChoices) { choice ->
                val picked = choice.id == chosen
                PickLine(if (picked) "✓" else "○", choice.name, picked) {
                    // Map plus replaces only the "computer" key, so every other computerAccess
                    // field is saved back unchanged.
                    save(
                        JsonObject(
                            mapOf("computerAccess" to JsonObject(access + ("computer" to JsonPrimitive(choice.id)))),
                        ),
                    )
                }
            }
        } else {
            ChiefText(card.where, ChiefType.ui, colors.text)
            ChiefText(
                "You can change where it runs on its page once it is on.",
                ChiefType.small, colors.textSecondary,
            )
            ChiefButton(close, ButtonKind.SECONDARY, fullWidth = true) {
                ChiefText("Close", ChiefType.ui, Chief.colors.text)
            }
        }
    }
}

/* ---- Pieces ---- */

@Composable
fun SaveCancel(saveEnabled: Boolean, onCancel: () -> Unit, onSave: () -> Unit) {
    ChiefButton(onSave, ButtonKind.PRIMARY, fullWidth = true, enabled = saveEnabled) {
        ChiefText("Save", ChiefType.ui, Chief.colors.text)
    }
    ChiefButton(onCancel, ButtonKind.QUIET, true) {
        ChiefText("Cancel", ChiefType.ui, Chief.colors.text)
    }
}

/**
 * One choice, as a row that TalkBack announces as selected or not rather than a bare label.
 */
@Composable
private fun PickLine(mark: String, text: String, selected: Boolean, onClick: () -> Unit) {
    // The mark only shows selection visually. The selected semantics carry that state to
    // accessibility services.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(vertical = 14.dp)
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ChiefText(mark, ChiefType.ui, if (selected) Chief.colors.text else Chief.colors.textMuted)
        ChiefText(text, ChiefType.body, Chief.colors.text)
    }
}
