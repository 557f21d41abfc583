package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One edit of a conversation's assistant settings, naming only what it
 * changes so the rest is never overwritten.
 */
class ConversationAssistantChange(
    private val follow: Boolean? = null,
    private val takeItOn: Boolean? = null,
    private val words: String? = null,
    private val device: AssistantSettingsChange.Device = AssistantSettingsChange.Device.Keep,
    val automaticReplies: Boolean? = null,
) {
    /**
     * Words only matter when the change takes the conversation on; other modes accept any words,
     * including none.
     */
    init {
        // Null words count as empty. Length is measured after trimming, so "  hi  " counts as 2
        // characters.
        pre(takeItOn != true || (words ?: "").trim().length in 1..4000) {
            "Take it on needs the person's words, up to 4000 characters"
        }
        (device as? AssistantSettingsChange.Device.Choose)?.let {
            // A chosen device id must be 1 to 200 characters long.
            pre(it.id.isNotEmpty() && it.id.length <= 200) { "a machine is named by its device id" }
        }
    }

    /** True when nothing here would change anything. */
    val isEmpty: Boolean
        get() = follow == null && takeItOn == null &&
            device == AssistantSettingsChange.Device.Keep && automaticReplies == null

    /** Name only what is set, so everything else stays as it is. */
    fun json(conversationId: String): JsonObject {
        // The conversation id is always sent, even when nothing else is.
        val body = mutableMapOf<String, JsonElement>("conversationId" to JsonPrimitive(conversationId))
        follow?.let { body.put("follow", JsonPrimitive(it)) }
        takeItOn?.let { body.put("mode", JsonPrimitive(if (it) "take_on" else "ask")) }
        // Instructions go out only with take on. Otherwise any words are dropped.
        if (takeItOn == true) words?.let { body.put("instructions", JsonPrimitive(it.trim())) }
        when (val picked = device) {
            AssistantSettingsChange.Device.Keep -> Unit
            // Clear sends an explicit null to remove the device. Keep leaves the key out, so the
            // device stays as it is.
            AssistantSettingsChange.Device.Clear -> body.put("deviceId", JsonNull)
            is AssistantSettingsChange.Device.Choose -> body.put("deviceId", JsonPrimitive(picked.id))
        }
        automaticReplies?.let { body.put("automaticReplies", JsonPrimitive(it)) }
        // Keys are sorted so the same change always serializes the same way.
        return JsonObject(body.toSortedMap())
    }
}
