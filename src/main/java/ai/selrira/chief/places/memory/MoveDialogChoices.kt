/*
 * Draws the choice area of a dialog that moves a session to a project: the session's prompt and
 * facts, one choice per project plus a "No project" choice, then a pick between this day and the
 * whole session. Every pick is written straight into the chosen and whole states that the caller
 * passes in, so the confirm button can read them later. The current project is listed but cannot
 * be picked.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Palette
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MoveDialogChoices(
    private val session: ProjectSession,
    private val colors: Palette,
    private val names: Map<String, String>,
    private val projects: List<Pair<String, String>>,
    private val current: String,
    private val chosen: MutableState<String>,
    private val whole: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Capped in height and scrolling inside the cap, so a long
        // project list does not grow the dialog without limit.
        Column(
            Modifier
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Tokens.Space.s1),
        ) {
            // The prompt is kept to three lines so that a long one does not push the choices down.
            ChiefText(
                ProjectDisplay.promptOf(session),
                ChiefType.ui.at(14f),
                colors.text,
                maxLines = 3,
            )
            ProjectDisplay.facts(session, names).forEach { fact ->
                ChiefText(fact, ChiefType.small, colors.textSecondary)
            }
            // The project guess for this session, when there is one.
            ProjectDisplay.guess(session, names)?.let { says ->
                ChiefText(says, ChiefType.small, colors.textSecondary)
            }

            Eyebrow("Project", Modifier.padding(top = Tokens.Space.s3))
            // Each pair is read as id then display name; only the id is stored in chosen, and the
            // name is only shown.
            projects.forEach { (id, name) ->
                val label = if (id == current) "$name (here now)" else name
                // The current project's row is disabled, so it cannot be picked again, but it
                // still shows as selected if chosen already equals it.
                Choice(
                    label,
                    chosen.value == id,
                    enabled = id != current,
                ) { chosen.value = id }
            }
            // "\u0000none" marks the "No project" choice.
            Choice("No project", chosen.value == "\u0000none") {
                chosen.value = "\u0000none"
            }

            Eyebrow("What moves", Modifier.padding(top = Tokens.Space.s3))
            // With a day set, the first scope choice reads "This day (…)" with the text from
            // dayWords; with no day the suffix is empty and it reads just "This day".
            val dayWords = session.day?.let { " (${ProjectDisplay.dayWords(it)})" }
                .orEmpty()
            // Both scope choices read and set one boolean: false means this day only and true
            // means the whole session.
            Choice("This day$dayWords", !whole.value) {
                whole.value = false
            }
            Choice("The whole session, from now on", whole.value) {
                whole.value = true
            }
            ChiefText(
                "A day you filed on its own keeps its choice.",
                ChiefType.small,
                colors.textSecondary,
            )
        }
    }
}
