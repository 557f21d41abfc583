/*
 * Builds the filing section for a Space subject: how its chat splits across projects, a comparison
 * score, and up to ten of its stretches, each with a button that opens the chooser sheet.
 * bridgeLines turns SpaceBridges into text lines, and WorldSpaceFiling loads the Space's filing
 * through a FilingModel connected to the api, then combines that with the world model's edition
 * and about data. Pressing File only records the chosen stretch; the sheet is drawn after the
 * section, and when it finishes it sets a note and calls reread so the caller refreshes.
 */
package ai.selrira.chief.places.world

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.BurstRow
import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.client.places.SpaceBridges
import ai.selrira.chief.client.places.filing
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.chat.ChatNote
import ai.selrira.chief.places.filing.FilingChooserSheet
import ai.selrira.chief.places.filing.FilingModel
import ai.selrira.chief.places.filing.FilingWords
import ai.selrira.chief.places.filing.SpaceFilingState
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Eyebrow
import ai.selrira.chief.theme.Tokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * A Space's chat as filed under projects, and the Space's stretches of the day, each of which
 * can be filed from here through the chooser sheet.
 */

/** One line per project the chat is filed under, then one line for what has no project. */
fun bridgeLines(
    bridges: SpaceBridges?,
    name: (String) -> String,
): List<String> {
    // Null bridges give no lines, which lets WorldSpaceFiling skip the projects block.
    if (bridges == null) return emptyList()
    // With nothing filed, one sentence replaces the per-project lines, so the size check below is
    // never reached.
    if (bridges.filed == 0) return listOf("None of its chat is filed yet.")
    val lines =
        bridges.projects.map { p ->
            FilingWords.bridge(p.weight, name(p.projectId), p.named)
        } + FilingWords.noProject(bridges.noProject)
    // For example, two projects give three lines, the last one from noProject.
    check(ContractKind.POSTCONDITION, lines.size == bridges.projects.size + 1) {
        "a line per project, then no project"
    }
    return lines
}

@Composable
fun WorldSpaceFiling(
    subject: String,
    model: WorldModel,
    api: ChiefApi,
    scope: CoroutineScope,
    reread: () -> Unit,
) {
    pre(WorldIds.space.matches(subject)) { "a Space's subject" }
    // A subject that FilingIds cannot turn into a space draws nothing.
    val space = FilingIds.space(subject) ?: return
    val colors = Chief.colors
    // One FilingModel is kept for each api and is connected once, when it is created.
    val filing = remember(api) { FilingModel().also { it.connect(api.filing) } }
    // The note and the chosen stretch start empty again whenever the subject changes.
    val note = remember(subject) { mutableStateOf<String?>(null) }
    val chosen = remember(subject) { mutableStateOf<BurstRow?>(null) }
    LaunchedEffect(subject) { filing.loadSpace(space) }
    // Any state other than Read leaves read null, which hides the score.
    val read = filing.spaces[space] as? SpaceFilingState.Read
    val edition = model.edition
    // Project names come from the edition's label first, then the filing model, then fixed
    // fallback text.
    val bridges = bridgeLines(SpaceBridges.of(edition?.wire, subject)) { id ->
        WorldBridge.label(model.edition?.wire, id) ?: filing.name(id) ?: "a project you no longer track"
    }
    // Only the first score is used, and only if it compared more than zero items.
    val score = read?.filing?.score?.firstOrNull()?.takeIf { it.compared > 0 }
    // About data for a different subject is ignored, so stretches from another Space never appear
    // here.
    val about = model.about?.takeIf { it.subject == subject }
    // Stretches stay hidden until projects have loaded, since the chooser sheet needs them, and at
    // most ten are shown.
    val stretches = if (filing.projects == null) emptyList() else about?.bursts.orEmpty().take(10)
    // A pending note keeps the section visible even when everything else is empty.
    if (bridges.isEmpty() && score == null && stretches.isEmpty() && note.value == null) return
    Column(
        Modifier.fillMaxWidth().padding(top = Tokens.Space.s2),
        verticalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        note.value?.let { ChatNote(it, action = "Done", onAction = { note.value = null }) }
        if (bridges.isNotEmpty() || score != null) {
            Eyebrow("Its chat, filed under projects")
            for (line in bridges) ChiefText(line, ChiefType.ui, colors.text)
            score?.let { ChiefText(FilingWords.score(it), ChiefType.small, colors.textSecondary) }
        }
        if (stretches.isNotEmpty()) {
            Eyebrow("Its stretches", Modifier.padding(top = Tokens.Space.s3))
            for (burst in stretches) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ChiefText(FilingWords.stretch(burst), ChiefType.ui, colors.text)
                        ChiefText(
                            FilingWords.label(burst, filing::name),
                            ChiefType.small,
                            colors.textSecondary,
                        )
                    }
                    // Setting chosen here is what makes the sheet below appear on the next
                    // recomposition.
                    ChiefButton({ chosen.value = burst }, ButtonKind.QUIET, true) {
                        ChiefText("File", ChiefType.ui, Chief.colors.text)
                    }
                }
            }
        }
    }
    val burst = chosen.value
    val projects = filing.projects
    // The sheet needs both a chosen stretch and the loaded project list; close clears the choice,
    // and done shows the sheet's words as a note before rereading.
    if (burst != null && projects != null) {
        FilingChooserSheet(
            burst = burst,
            projects = projects,
            scope = scope,
            send = filing::move,
            close = { chosen.value = null },
            done = { words ->
                note.value = words
                reread()
            },
        )
    }
}
