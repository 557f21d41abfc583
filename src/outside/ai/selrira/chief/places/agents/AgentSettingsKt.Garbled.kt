/*
 * Saves an agent's edited skill text in a coroutine. The save clears the page notice, marks
 * saving, and then hands model.command an UPDATE that carries the edited text and every non-skill
 * file from the given read. It also passes a builder for the recorded notice, along with callbacks
 * that end the saving state. When the result is not null, the caller's reload runs. AgentOperation
 * lets a suspending lambda stand for a call that takes an optional confirmation and returns agent
 * details.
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

/**
 * Returns the Job from launch, which runs in the receiver scope. intentId reaches model.command
 * unchanged. The non-skill files of base are resent exactly as they were read.
 */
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
) = launch {
    // An earlier notice is cleared first, so only this attempt's outcome can show.
    model.clearNotice()
    // This is set before the command starts. onDone, onDeclined and onFailed each set it back to
    // false.
    saving.value = true
    // Every file except the skill itself goes back unchanged from the latest read.
    val retained = base.files
        .filter { !it.isSkill }
        .map { file -> file.path to file.content }
    // The notice gets one reference per fact ref, labelled by its index. With agent name Helper
    // and two refs, the labels end in "Helper recorded0" and "Helper recorded1".
    model.command(
        verb = PlaceVerbNames.UPDATE,
        intentId = intentId,
        confirmation = null,
        spoke = { outcome ->
            val refs = outcome.factRefs.mapIndexed { i, ref ->
                "Agent skill version ${summary.name} recorded$i" to ref
            }
            AgentNotice(AgentNoticeKind.RECORDED, AgentsWords.INSTRUCTIONS_SAVED, refs = refs)
        },
        run = {
            placeAttempt {
                // text.value is read only when run is invoked. The result passes through spoke
                // unchanged as AgentInstructions?, and onDone checks it for null before reloading.
                // Editing closes even when the result is null.
                api.updateAgent(
                    agent = summary.id,
                    skillMd = text.value,
                    files = retained,
                    confirmation = null,
                )
            }.spoke<AgentInstructions?> { it }
        },
        onDone = { instructions ->
            saving.value = false
            editing.value = false
            if (instructions != null) reload()
        },
        onDeclined = { _ ->
            saving.value = false
        },
        onFailed = { _ ->
            saving.value = false
        },
    )
}

/**
 * A fun interface, so callers can pass a suspending lambda that takes the optional confirmation.
 */
fun interface AgentOperation {
    suspend fun invoke(confirmation: Confirmation?): ai.selrira.chief.client.places.AgentDetail
}
