package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AgentReading
import ai.selrira.chief.client.places.AgentReadingChange
import ai.selrira.chief.client.places.AgentReadingChoice
import ai.selrira.chief.client.places.AgentReadingChoices
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.reading
import ai.selrira.chief.contract.post
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun MemoryReadingPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    learned: LearnedHolder,
    open: (AgentPane) -> Unit,
    openPage: (String) -> Unit,
) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    val reading = page.detail?.reading
    // Keyed on the agent id, so switching agents resets the count to null until the fetch lands.
    var selected by remember(agent.id) { mutableStateOf<Int?>(null) }
    // What "read only some" covers: the chosen rows plus the folder rows the reading
    // names that the host's list does not carry.
    LaunchedEffect(agent.id, reading?.mode) {
        // Other modes skip the fetch, so the count keeps whatever value it last held.
        if (reading?.mode != AgentReading.Mode.SOME) return@LaunchedEffect
        // A failed or non-Got read leaves the count as it was.
        val choices = (placeAttempt { memoryReadingChoices(api, agent) } as? PlaceRead.Got)?.got as AgentReadingChoices?
            ?: return@LaunchedEffect
        // Held folders already appear in the host's choices, so only folders the reading names
        // beyond that list are added. For example, 2 chosen rows plus 1 named folder missing from
        // the list gives 3.
        selected = choices.choices.count { it.chosen } +
                folderChoices(choices).count { f -> choices.choices.none { it.id == f.id } }
    }
    val read: (String, AgentReadingChange) -> Unit = { words, wanted ->
        scope.launch { memoryReadingSet(page, api, agent, model, words, wanted, openPage) }
    }
    // With no reading, this block is skipped, but the learned rows below still show.
    reading?.let { r ->
        ChiefText(AgentCardWords.canRead(agent.name), ChiefType.compact, c.text)
        if (r.offered) {
            val trio = listOf<Pair<String, AgentReading.Mode>>(
                "Nothing" to AgentReading.Mode.NONE,
                AgentCardWords.selected(selected) to AgentReading.Mode.SOME,
                "All memory" to AgentReading.Mode.ALL,
            )
            // The control is enabled only while "reading" is absent from page.busy.
            AgentsSegmented(trio, r.mode, "reading" !in page.busy) { mode ->
                when (mode) {
                    AgentReading.Mode.NONE -> read(
                        agent.handle + " reads nothing of your memory now: only its own.",
                        AgentReadingChange(agent.reference, AgentReading.Mode.NONE),
                    )
                    AgentReading.Mode.ALL -> read(
                        agent.handle + " reads all of your memory now.",
                        AgentReadingChange(agent.reference, AgentReading.Mode.ALL),
                    )
                    // Picking "some" sends no change from here; it opens the chooser instead.
                    AgentReading.Mode.SOME -> open(AgentPane.ChooseReading)
                }
            }
            // Once "read only some" is the mode, the folder pick stays one press away.
            if (r.mode == AgentReading.Mode.SOME) AgentsLink("Change") { open(AgentPane.ChooseReading) }
        }
        r.words.forEach { ChiefText(it, ChiefType.small, c.textSecondary) }
        r.reason?.let { ChiefText(it, ChiefType.small, c.warning) }
        if (r.offered && r.outside.isNotEmpty()) ChiefText(
            "It never reads: " + r.outside.joinToString(" · ") +
                    ". It reads only: nothing it does writes into your memory, and what it learns stays in its own memory.",
            ChiefType.small, c.textMuted,
        )
    }
    // The agent's learned memory, under a header naming the agent.
    ChiefText(LearnedWords.title(agent.name), ChiefType.compact, c.text, Modifier.padding(top = Tokens.Space.S2))
    LearnedRows(learned, model, api, agent)
    AgentsLink("Advanced: Edit raw memory files ›") { open(AgentPane.MemoryFiles) }
}

/** The folder rows of the Read screen: the host's folder choices, then a chosen row for each
 *  folder the "some" reading names that the host's list does not carry. Each folder appears once. */
fun folderChoices(choices: AgentReadingChoices): List<AgentReadingChoice> {
    val held = choices.choices.filter { it.kind == AgentReadingChoice.Kind.FOLDER }
    // Only a "some" reading contributes folders. Keys the host already holds are dropped, so a
    // folder is not listed twice.
    val naming = (choices.reading?.takeIf { it.mode == AgentReading.Mode.SOME }?.folders ?: emptyList())
        .filterNot { key -> held.any { it.key == key } }
        .map { AgentReadingChoice.chosenFolder(it) }
    val all = held + naming
    // Checks that ids are distinct across both lists, since the filter above matches on key rather
    // than id.
    post(all.map { it.id }.toSet().size == all.size) { "each folder once" }
    return all
}
