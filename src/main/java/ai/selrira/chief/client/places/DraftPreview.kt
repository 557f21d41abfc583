package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.getArray
import ai.selrira.chief.client.getObj
import ai.selrira.chief.client.getString

import kotlinx.serialization.json.JsonElement

/** A drafted message: recipients, subject and body, with an optional https link. */
data class DraftPreview(
    val to: String,
    val subject: String,
    val body: String,
    val version: String?,
    val gmailLink: String?,
) {
    companion object {
        fun of(element: JsonElement?): DraftPreview? {
            // Input that is not an object yields null. Missing text fields become empty strings,
            // not null.
            if (getObj(element) == null) return null
            return DraftPreview(
                to = getArray(element["to"])?.mapNotNull(::getString)?.joinToString(", ")
                    ?: getString(element["to"]) ?: "",
                subject = getString(element["subject"]) ?: "",
                body = getString(element["body"]) ?: "",
                version = ChatJson.text(element["version"]),
                gmailLink = getString(element["gmailLink"])?.takeIf { it.startsWith("https://") },
            )
        }
    }
}
