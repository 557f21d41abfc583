package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AgentAccessReview
import ai.selrira.chief.client.places.ComputerAccessChange
import ai.selrira.chief.client.places.AgentSummary
import ai.selrira.chief.client.places.managed
import ai.selrira.chief.guard.LaunchedEffect
import ai.selrira.chief.places.PlaceRead
import ai.selrira.chief.places.placeAttempt
import ai.selrira.chief.theme.ButtonKind
import ai.selrira.chief.theme.Chief
import ai.selrira.chief.theme.ChiefButton
import ai.selrira.chief.theme.ChiefText
import ai.selrira.chief.theme.ChiefType
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Loads the agent's computer access review and shows the access sheet, either plain or with the
// reviewed computers and the save status.
@Composable
fun ComputerAccessPane(
    page: AgentPageModel,
    model: AgentsModel,
    api: ChiefApi,
    agent: AgentSummary,
    scope: CoroutineScope,
    openPage: (String) -> Unit,
    done: () -> Unit,
) {
    // Without a managed section in the detail this pane renders nothing.
    val managed = page.detail?.managed ?: return
    var review by remember { mutableStateOf<AgentAccessReview?>(null) }
    var reviewLoading by remember { mutableStateOf(true) }
    var reviewError by remember { mutableStateOf<String?>(null) }
    // A state of its own, so a save that meets a conflict can ask for the review again.
    val reviewAttemptState = remember { mutableStateOf(0) }
    var reviewAttempt by reviewAttemptState
    // One timing instance per api and scope is shared by refresh, invalidation and save.
    val timing = remember(api, scope) { AgentAccessTiming(api, scope) }
    // Reloads whenever the agent reference changes or a retry bumps the attempt counter.
    LaunchedEffect(agent.reference, reviewAttempt) {
        reviewLoading = true
        reviewError = null
        // Set only once the read returns, so the finally block can tell an escaped exception from
        // a handled result.
        var settled = false
        try {
            when (
                val read = ai.selrira.chief.places.placeAttempt {
                    computerAccessPaneRead(api, agent)
                }
            ) {
                is PlaceRead.Got -> review = read.got
                is PlaceRead.Failed -> reviewError = read.error.message
            }
            settled = true
        } finally {
            // A failure that escaped the read still reports a generic error, unless the effect was cancelled.
            if (isActive) {
                if (!settled) {
                    // Gives the user a retry message even when the failure carried no message of
                    // its own.
                    reviewError = ChiefError.wentWrong().message
                }
                reviewLoading = false
            }
        }
    }
    val saveAccess = remember(scope, page, api, agent, model, openPage) {
        { access: ComputerAccessChange ->
            computerAccessSaveLambda(scope, page, api, agent, model, openPage, access)
        }
    }
    val editReview = review
    // With no review and nothing pending, show the load progress or error, or the plain sheet once
    // loading ended without a review.
    if (editReview == null && page.pendingComputerAccess == null) {
        if (reviewLoading || reviewError != null) {
            ChiefText(reviewError ?: "Loading computer access…", ChiefType.body, color = Chief.colors.text)
            if (reviewError != null) {
                ChiefButton(
                    onClick = { reviewAttempt++ },
                    kind = ButtonKind.SECONDARY,
                ) { ChiefText("Try again", ChiefType.body, color = Chief.colors.text) }
            }
        } else {
            AgentComputerAccessSheet(
                agent = agent.name,
                access = page.currentComputerAccess ?: managed.access,
                computers = AccessComputer.of(model.machines),
                fallbackDeviceId = managed.machine?.deviceId,
                dismiss = done,
                inPlace = true,
                save = saveAccess,
            )
        }
        // Stops here so the reviewed sheet below is not drawn as well.
        return
    }
    val reviewComputers = editReview?.computers
    // Reviewed computers are used only when the review lists them; otherwise every known machine
    // is offered.
    val pickerComputers = if (editReview != null && reviewComputers != null) {
        reviewComputers.map { computer ->
            AccessComputer(
                id = computer.id,
                name = computer.name,
                harnesses = computer.choices.keys.toList(),
            )
        }
    } else {
        AccessComputer.of(model.machines)
    }
    val status = AccessSaveStatus(
        saving = page.savingComputerAccess,
        ready = editReview != null &&
            !reviewLoading &&
            reviewError == null,
        unsettled = page.pendingComputerAccess != null,
        failure = reviewError ?: page.computerAccessFailure?.message,
        retry = page.pendingComputerAccess?.let {
            // Keyed on the pending value, so a new pending change gets its own retry, which resends
            // the same write.
            remember(scope, page, timing, api, done, model, agent, it) {
                { computerAccessWriteLambda(it, scope, page, timing, api, done, model, agent, reviewAttemptState) }
            }
        } ?: if (reviewError != null) {
            remember<() -> Unit> { { reviewAttempt++ } }
        } else {
            null
        },
    )
    // The access shown prefers the review, then the page's current access, then the managed
    // default.
    AgentComputerAccessSheet(
        agent = editReview?.agentName ?: agent.name,
        access = editReview?.access ?: page.currentComputerAccess ?: managed.access,
        computers = pickerComputers,
        fallbackDeviceId = editReview?.machine,
        dismiss = done,
        status = status,
        inPlace = true,
        reviewedWords = remember(editReview) {
            { deviceId: String, harness: String -> computerChoiceWords(editReview, deviceId, harness) }
        },
        onReview = remember(timing) {
            { stage: String, cycle: Long -> timing.recordComputerAccessPhase(stage, cycle) }
        },
        save = remember(editReview, status, timing, scope, page, api, done, model, agent) {
            { change: ComputerAccessChange ->
                computerAccessReviewLambda(editReview, status, timing, scope, page, api, done, model, agent, reviewAttemptState, change)
            }
        },
    )
}
