/*
 * Shows an agent's SKILL.md instructions: it loads them when the agent opens, renders them as
 * selectable markdown or as an editable field, and offers an edit-and-save flow unless they are
 * read-only. The per-agent state (loaded instructions, draft text, editing flag) feeds one `load`
 * lambda, which fills the instructions and draft or records an error. The initial effect, the
 * retry note and the save path all reuse that lambda. The save button hands the on-screen version,
 * a fixed slug and the same state holders to a scope extension that launches `instructionsSave`.
 */
package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentInstructions
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.guard.rememberCoroutineScope
import ai.selrira.chief.places.PlaceIcon
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.chat.ChatMarkdown
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefField
import ai.selrira.chief.theme.ChiefIcon
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import ai.selrira.chief.theme.Tokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

private val CadenceOptions = arrayOf(7, 14, 30)

private val ObjectiveTemplates = arrayOf(
    ObjectiveTemplate("Onboard to a codebase", "Enough understanding to review a real change with confidence."),
    ObjectiveTemplate("Write meeting prep briefs", "Brief before meetings only when context is present."),
    ObjectiveTemplate("Triage support tickets", "Classify and summarize without taking customer actions.")
)

@Composable
fun InstructionsPart(page: AgentPageModel, api: ChiefApi, agent: AgentSummary) {
    val c = Chief.colors
    val scope = rememberCoroutineScope()
    // The instructions, draft text and editing flag are keyed on agent.id, so switching agents
    // resets them. The loadError and saving holders are not keyed and carry over until load clears
    // the error or a save updates saving.
    val instructions = remember(agent.id) { mutableStateOf<AgentInstructions?>(null) }
    val loadError = remember { mutableStateOf<ChiefError?>(null) }
    val text = remember(agent.id) { mutableStateOf("") }
    val editing = remember(agent.id) { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Built once per composition as "instructions:" plus a lowercased random UUID. Every save from
    // this screen passes the same value as intentId.
    val slug = remember { "instructions:${UUID.randomUUID().toString().lowercase()}" }
    // Rebuilt whenever api or agent changes, so the closure always reads the current agent. The
    // effect below still reruns only when agent.id changes.
    val load = remember(api, agent) {
        suspend {
            loadError.value = null
            // The context is captured here so the catch blocks can check whether this loading
            // coroutine is still alive before writing state.
            val context = coroutineContext
            // A failure at the boundary still shows a generic error while the coroutine is alive.
            val answer = try {
                placeAttempt { instructionsAnswer(api, agent) }
            } catch (e: Throwable) {
                // Every throw is rethrown, so load never finishes normally after one. If
                // Boundary.fails(e) and the coroutine is active, a generic error is set first. If
                // e is a CancellationException, the inner catch sets the error again while still
                // active and rethrows. A throw while setting the error is swallowed only when
                // Boundary.contains it.
                try {
                    if (Boundary.fails(e)) {
                        try {
                            if (context.isActive) {
                                loadError.value = ChiefError.wentWrong()
                            }
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw e
                } catch (cancelled: CancellationException) {
                    if (context.isActive) {
                        try {
                            loadError.value = ChiefError.wentWrong()
                        } catch (inner: Throwable) {
                            if (!Boundary.contains(inner)) throw inner
                        }
                    }
                    throw cancelled
                }
            }
            // On success both holders are filled, and a null skill becomes an empty draft. A
            // Failed read leaves any earlier instructions and draft in place.
            when (answer) {
                is PlaceRead.Got -> {
                    instructions.value = answer.got
                    text.value = answer.got.skill ?: ""
                }
                is PlaceRead.Failed -> loadError.value = answer.error
            }
        }
    }

    // Reruns only when agent.id changes. Retries and post-save reloads call load directly.
    LaunchedEffect(agent.id) { load() }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChiefText("SKILL.md", ChiefType.compact, c.text, Modifier.weight(1f))
        // Read-only instructions offer no edit button.
        val current = instructions.value
        // Nothing is shown until instructions have loaded, and read-only instructions get no
        // button at all.
        if (current != null && !current.isReadOnly) {
            if (editing.value) {
                ChiefButton(
                    {
                        // The base passed is the version currently displayed, not a fresh read.
                        scope.save(page, current, slug, api, agent, load, saving, text, editing)
                    },
                    ButtonKind.PRIMARY,
                    true,
                    enabled = !saving.value && text.value != (current.skill ?: ""),
                ) {
                    ChiefText(
                        if (saving.value) "Saving\u2026" else "Save instructions",
                        ChiefType.compact,
                        Chief.colors.text,
                    )
                }
            } else {
                ChiefButton({ editing.value = true }, ButtonKind.SECONDARY, true) {
                    ChiefText("Edit instructions", ChiefType.compact, Chief.colors.text)
                }
            }
        }
    }

    val skill = instructions.value
    val failed = loadError.value
    // The error branch is checked first, so a failed reload hides content that instructions still
    // holds from an earlier success.
    when {
        failed != null -> AgentsNote(
            AgentsNoteTone.BAD,
            PlaceIcon.of(ChiefIcon.ALERT),
            failed.message,
            "Try again",
        ) { scope.launch { load() } }
        skill == null -> Row(
            horizontalArrangement = Arrangement.spacedBy(Tokens.Space.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = c.textMuted,
                strokeWidth = 2.dp,
            )
            ChiefText("Reading instructions\u2026", ChiefType.small, c.textSecondary)
        }
        else -> {
            if (skill.isReadOnly) {
                AgentsNote(
                    tone = AgentsNoteTone.INFO,
                    icon = PlaceIcon.of(ChiefIcon.LINK),
                    text = "These instructions are maintained in the linked repository. " +
                        "Edit there so Chief keeps the original source and its history.",
                )
            }
            // Both branches read the same draft, so leaving edit mode without saving still
            // displays the unsaved text.
            if (editing.value) {
                ChiefField(
                    text.value,
                    { text.value = it },
                    "Instructions",
                    Modifier.fillMaxWidth().heightIn(min = 280.dp),
                    false,
                    style = ChiefType.mono,
                )
            } else {
                SelectionContainer {
                    ChatMarkdown(text = text.value, style = ChiefType.body)
                }
            }
            // A null version prints "?", and the file count comes from skill.files.size.
            ChiefText(
                text = buildString {
                    append("Version")
                    append(' ')
                    append(skill.version?.toString() ?: "?")
                    append(" \u00b7 ")
                    append(AgentsWords.count(skill.files.size, "file"))
                    append(". ")
                    append("Saving keeps all other files and creates a new instruction version.")
                },
                style = ChiefType.small,
                color = c.textSecondary,
            )
        }
    }

    // A failing page notice appears only while still editing and not mid-save. A successful notice
    // or one raised outside edit mode stays hidden here.
    page.notice?.takeIf { !it.ok && !saving.value && editing.value }?.let {
        AgentsNote(AgentsNoteTone.BAD, PlaceIcon.of(ChiefIcon.ALERT), it.words)
    }
}

/** Saves the edited instructions under the shown version, then reads them again. */
private fun CoroutineScope.save(
    model: AgentPageModel,
    base: AgentInstructions,
    intentId: String,
    api: ChiefApi,
    summary: AgentSummary,
    reload: suspend () -> Unit,
    saving: MutableState<Boolean>,
    text: MutableState<String>,
    editing: MutableState<Boolean>,
) = launch { instructionsSave(model, base, intentId, api, summary, reload, saving, text, editing) }

// --- Objective ---------------------------------------------------------------

private data class ObjectiveTemplate(val title: String, val description: String)
