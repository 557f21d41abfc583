package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.HeldAllow
import kotlinx.serialization.json.JsonElement

/**
 * The held allow in [answer], but only if it is the one for publishing [capId].
 */
fun heldPublishOf(answer: JsonElement, capId: String): HeldAllow? =
    HeldAllow.of(answer)?.takeIf {
        // A held allow for another tool or another cap gives null.
        it.undoTool == "chief_cap_publish" &&
            ChatJson.text(it.undoInput["capId"]) == capId
    }
