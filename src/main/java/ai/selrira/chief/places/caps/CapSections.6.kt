package ai.selrira.chief.places.caps

import ai.selrira.chief.R
import ai.selrira.chief.client.places.CapChangeView
import ai.selrira.chief.client.places.CapShareLink
import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.client.places.RunStatus
import ai.selrira.chief.places.spaces.GuestWords
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * Shows the change summary, who asked for it, the answers given and each guest suggestion,
 * skipping any part that is absent.
 */
@Composable
fun ReviewHead(view: CapChangeView) {
    val colors = Chief.colors
    // A described change takes precedence, so the "same as now" note appears only when there is no
    // description.
    if (view.changes != null) {
        CapsNote(NoteTone.INFO, "What changes: ${view.changes}")
    } else if (view.same) {
        CapsNote(NoteTone.INFO, "It says it does the same as now; the change is in how it does it.")
    }
    view.uses?.let { uses ->
        ChiefText(uses, ChiefType.small, colors.textSecondary)
    }
    val from = changeFrom(view.request, view.byAgent)
    val answered =
        view.answers
            .takeIf { it.isNotEmpty() }
            ?.joinToString("; ", "Answered: ", ".") { "\u201c$it\u201d" }
    // Empty when there is neither a requester nor answers, e.g. answers ["a","b"] alone give:
    // Answered: “a”; “b”.
    val said = listOfNotNull(from, answered).joinToString(" ")
    if (said.isNotEmpty()) {
        ChiefText(said, ChiefType.small, colors.textSecondary)
    }
    for (suggestion in view.suggestions) {
        GuestQuote(suggestion)
    }
}

/**
 * Order matters: a waiting or declined status wins even for a link that is no longer live.
 */
fun shareWords(person: CapShareLink.Person): String =
    when {
        person.status == "waiting" -> "Waiting to be let in"
        person.status == "declined" -> "Not let in"
        !person.live -> "Ended"
        person.lastVisitAt != null -> "Last here ${GuestWords.ago(person.lastVisitAt!!)}"
        else -> "Talking with you"
    }

/**
 * A suggestion with no guest name reads "a guest's suggestion".
 */
fun improveWithWords(idea: CapSuggestion): String =
    "Improve it with ${idea.guest ?: "a guest"}'s suggestion."

@Composable
fun ImproveEnd(
    runState: BuilderEntry.Worked,
    awake: Boolean,
    model: CapsModel,
    item: CapItem,
    onOpenUrl: (String) -> Unit,
) {
    val colors = Chief.colors
    val answer = runState.answer
    // With no answer only the stop or failure line shows and nothing else is drawn.
    if (answer == null) {
        ChiefText(
            if (runState.status == RunStatus.STOPPED) {
                "Stopped. Say it again to go on."
            } else {
                "Chief couldn't finish this. Say it again to try again."
            },
            ChiefType.voice,
            colors.text,
        )
        return
    }
    WriterNotes(answer)
    when (val step = ImproveStep.of(answer)) {
        is ImproveStep.Question -> {
            ChiefText(step.question, ChiefType.voice, colors.text)
            step.assumptions.forEach { note ->
                ChiefText(
                    "Meanwhile it assumes: $note",
                    ChiefType.small,
                    colors.textSecondary,
                )
            }
        }

        is ImproveStep.Refused -> ChiefText(step.why, ChiefType.voice, colors.text)

        is ImproveStep.NeedsKey -> {
            ChiefText(step.message, ChiefType.voice, colors.text)
            // Only web links get a button.
            val safeUrl = step.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            // Buttons appear only while awake.
            if (awake && safeUrl != null) {
                ChiefButton({ onOpenUrl(safeUrl) }, ButtonKind.SECONDARY, true) {
                    Text(stringResource(R.string.builder_add_key))
                }
            }
        }

        is ImproveStep.Written -> {
            ChiefText(
                "I wrote the change: ${step.change.title}. Nothing changes until you use it.",
                ChiefType.voice,
                colors.text,
            )
            // No review button for the change that is already under review.
            if (
                awake && model.reviewing?.versionId != step.change.versionId
            ) {
                // Disabled while the model is acting or working, so a second review cannot start
                // mid-action.
                ChiefButton(
                    { model.scope.launch { markReviewWritten(model, item) } },
                    ButtonKind.SECONDARY,
                    true,
                    enabled = !model.acting && !model.working,
                ) {
                    Text(stringResource(R.string.cap_review_change))
                }
            }
        }
    }
}
