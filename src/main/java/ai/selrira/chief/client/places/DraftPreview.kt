/*
 * Builds a DraftPreview from a JSON object, filling missing text fields with empty strings and
 * keeping the link only when it starts with https.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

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
            // Input whose obj reading is null gives null rather than an all-empty preview.
            if (element.obj == null) return null
            // Recipients given as an array are joined with comma and space, so ["a","b"] becomes
            // "a, b"; otherwise a plain string is used, else an empty string.
            return DraftPreview(
                to = element["to"].array?.mapNotNull { it.string }?.joinToString(", ")
                    ?: element["to"].string ?: "",
                subject = element["subject"].string ?: "",
                body = element["body"].string ?: "",
                version = ChatJson.text(element["version"]),
                gmailLink = element["gmailLink"].string?.takeIf { it.startsWith("https://") },
            )
        }
    }
}
