package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi

import androidx.compose.runtime.MutableState

/**
 * The "Check again" action: ask [lookForSystems] for its verdict and
 * write that into [lookResult].
 */
suspend fun runSystemLookup(
    model: AgentsModel,
    api: ChiefApi,
    lookResult: MutableState<String?>,
) {
    // Without a verdict of its own, the lookup shows the model's current notice, if any.
    val verdict = model.lookForSystems(api)
    // With neither a verdict nor a notice, this writes null and replaces any earlier result.
    lookResult.value = verdict ?: model.notice?.words
}
