package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * One problem the builder reports: where it is, its code, what is wrong,
 * and an optional hint.
 */
data class BuildProblem(val path: String, val code: String, val message: String, val hint: String?) {

    /** One line, path first. */
    val words: String
        get() = listOfNotNull(path.takeIf { it.isNotEmpty() }?.let { "$it:" }, message, hint?.let { "($it)" })
            .joinToString(" ")

    companion object {
        fun of(value: JsonElement): BuildProblem? {
            // A problem without a readable message is dropped as null; path and code fall back to
            // empty, and an empty path is left out of words.
            val message = ChatJson.text(value["message"]) ?: return null
            return BuildProblem(
                value["path"].string ?: "",
                value["code"].string ?: "",
                message,
                value["hint"].string,
            )
        }
    }
}
