/*
 * Keeps the editable Compose state for how my Chief acts in one conversation, and saves it either
 * for this conversation or as the default for all conversations. load must succeed first: it fills
 * follow, automatic, takeOn, words and deviceId from the server and remembers the loaded record
 * and device id. The UI then edits these fields. save builds a change request from them, and
 * canSave blocks it until loading has finished and while a save runs. Load failures end up in
 * state and save failures in error, each as words to show.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.AssistantSettingsChange
import ai.selrira.chief.client.places.ConversationAssistant
import ai.selrira.chief.client.places.ConversationAssistantChange
import ai.selrira.chief.client.places.Machine
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.assistantHere
import ai.selrira.chief.client.places.setAssistantHere
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * How my Chief takes part in one shared conversation with [counterpart]: following along,
 * answering automatically from a computer, and taking on handed-over work; here or everywhere.
 */
class ChatYourChief(val conversationId: String, val counterpart: String) {
    /**
     * Failed carries the message shown to the user.
     */
    sealed class LoadState {
        object Idle : LoadState()
        object Loading : LoadState()
        object Loaded : LoadState()
        class Failed(val words: String) : LoadState()
    }

    /** Where a save applies. */
    enum class Scope { CONVERSATION, ALL }

    var state: LoadState by mutableStateOf(LoadState.Idle)
        private set
    var follow: Boolean by mutableStateOf(false)
    var automatic: Boolean by mutableStateOf(false)
    var takeOn: Boolean by mutableStateOf(false)
    var words: String by mutableStateOf("")
    var deviceId: String? by mutableStateOf(null)
    var scope: Scope by mutableStateOf(Scope.CONVERSATION)
    var saving: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set
    private var loaded: ConversationAssistant? = null
    /**
     * The device id as last loaded or saved for this conversation; save compares deviceId with it
     * to send Keep instead of Choose.
     */
    private var savedDeviceId: String? = null

    /** Saving needs loaded settings, words for Take it on, and no save running. */
    val canSave: Boolean
        get() = state is LoadState.Loaded && !saving && (!takeOn || words.trim().length in 1..4000)

    /** Where the choice is recorded, in words. */
    val recorded: String
        get() = when (scope) {
            Scope.CONVERSATION -> "Saved for this conversation only."
            Scope.ALL -> "Saved as the default for all your conversations."
        }

    /** Whether a computer can answer automatically now. */
    fun readiness(machines: List<Machine>): String {
        if (!automatic) return "Automatic answers are off."
        val chosen = deviceId?.let { id -> machines.firstOrNull { it.deviceId == id } }
        // With no device chosen, the first machine speaks for all. Only an explicit online ==
        // false counts as offline, so [Laptop, online null] with deviceId null gives "Laptop
        // answers."
        return when {
            machines.isEmpty() -> "No computer of yours is connected, so nothing answers yet."
            deviceId != null && chosen == null -> "The chosen computer isn't connected."
            (chosen ?: machines.first()).online == false -> "${(chosen ?: machines.first()).title} is offline; answers wait until it is back."
            else -> "${(chosen ?: machines.first()).title} answers."
        }
    }

    suspend fun load(api: ChiefApi?) {
        // A call made while a load is running is ignored.
        if (state is LoadState.Loading) return
        if (api == null) {
            state = LoadState.Failed("Sign in to read your Chief's settings.")
            return
        }
        state = LoadState.Loading
        // The fields change only after assistantHere returns, so a failed read leaves earlier
        // values in place and sets only Failed.
        state = try {
            val here = api.chat.assistantHere(conversationId)
            loaded = here
            follow = here.followAlong
            automatic = here.automaticReplies
            takeOn = here.takesItOn
            words = here.words.orEmpty()
            deviceId = here.deviceId
            savedDeviceId = here.deviceId
            LoadState.Loaded
        } catch (e: ChiefError) {
            LoadState.Failed("Your Chief's settings here couldn't be read. ${e.message}")
        }
    }

    /** Saves the choices where [scope] says; true once they are saved. */
    suspend fun save(api: ChiefApi?): Boolean {
        // Returns false without touching saving or error, so an earlier error message stays.
        if (!canSave || api == null) return false
        saving = true
        error = null
        val id = deviceId
        // With saved "d1" in this conversation, "d1" gives Keep, null gives Clear and "d2" gives
        // Choose("d2"). For ALL, the takeIf gives null, so a null id gives Keep and never Clear.
        val device = when {
            // For all conversations, the default computer keeps the one already chosen there.
            loaded != null && id == savedDeviceId.takeIf { scope == Scope.CONVERSATION } -> AssistantSettingsChange.Device.Keep
            id == null -> AssistantSettingsChange.Device.Clear
            else -> AssistantSettingsChange.Device.Choose(id)
        }
        return try {
            when (scope) {
                // savedDeviceId moves only after the conversation save returns, so a failed save
                // still compares against the old id.
                Scope.CONVERSATION -> api.chat.setAssistantHere(
                    conversationId,
                    ConversationAssistantChange(follow, takeOn, words.takeIf { takeOn }, device, automatic),
                ).also { savedDeviceId = id }
                Scope.ALL -> api.agentsPlace.setAssistantSettings(
                    AssistantSettingsChange(follow, takeOn, device, words.takeIf { takeOn }),
                )
            }
            true
        } catch (e: ChiefError) {
            error = e.message
            false
        } finally {
            // Runs on success and failure alike, so canSave can become true again.
            saving = false
        }
    }
}
