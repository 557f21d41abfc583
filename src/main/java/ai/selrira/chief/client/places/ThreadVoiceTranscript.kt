/*
 * Finds the first audio item in a JSON array and maps its transcription status to either the
 * transcript words or a skipped marker; line gives the text to display for either.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import kotlinx.serialization.json.JsonElement

sealed interface ThreadVoiceTranscript {
    data class Words(val text: String) : ThreadVoiceTranscript

    data object Skipped : ThreadVoiceTranscript

    /**
     * Words are trimmed only here; text keeps the exact transcript.
     */
    val line: String
        get() = when (this) {
            is Words -> text.trim()
            Skipped -> "No transcript · over 7 minutes or 4 MiB"
        }

    companion object {
        fun of(element: JsonElement?): ThreadVoiceTranscript? {
            // A missing array or one with no audio item gives null.
            val audio = element.array.orEmpty().firstOrNull { it["type"].string == "audio" } ?: return null
            // Any other status gives null, as does a transcript that is blank or at least 262144
            // UTF-8 bytes.
            return when (audio["transcription"]["status"].string) {
                "skipped" -> Skipped
                "transcribed" -> audio["transcript"].string
                    ?.takeIf { it.isNotBlank() && it.toByteArray(Charsets.UTF_8).size < 256 * 1024 }
                    ?.let { transcript ->
                        Words(transcript).also { words ->
                            post(words.text == transcript) { "the kept transcript, exactly" }
                        }
                    }
                else -> null
            }
        }
    }
}
