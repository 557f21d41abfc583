package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ServerAdd

import androidx.compose.runtime.MutableState

/**
 * Sends the URL and profile trimmed but the key exactly as typed.
 */
suspend fun connectSystem(
    model: AgentsModel,
    api: ChiefApi,
    system: String,
    approval: MutableState<ServerAdd.Approval?>,
    url: MutableState<String>,
    apiKey: MutableState<String>,
    profile: MutableState<String>,
    notYet: MutableState<Boolean>,
) {
    // Was this a first try (key in hand) or an approval round-trip?
    val firstTry = approval.value == null
    when (val outcome = model.addSystemServer(
        api,
        system,
        url.value.trim(),
        apiKey.value,
        profile.value.trim(),
    )) {
        is ServerAdd.Added -> {
            // Clear the key box so no field still holds the key.
            apiKey.value = ""
            // Dropping the approval makes the next call count as a first try again.
            approval.value = null
            // Open the new system's join page.
            model.push(AgentsRoute.SystemJoin(outcome.key.keyId))
        }
        is ServerAdd.Approval -> {
            notYet.value = !firstTry // nothing yet only after a resolve
            approval.value = outcome
        }
        // null means "nothing happened": only a first try drops the typed key.
        null -> if (firstTry) apiKey.value = ""
    }
}
