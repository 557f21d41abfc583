/*
 * Turns an analysis JSON object into display-ready strings: of returns null for non-objects,
 * formats each capability row and call row into one line, drops rows lacking a name or line
 * number, and keeps only string entries of the input and scope arrays.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * What the analysis of a draft program reported: its category, its
 * capabilities, the lines of its calls, the inputs it reads and the
 * scopes it is missing.
 */
data class DraftAnalysis(
    val category: String?,
    val capabilities: List<String>,
    val callLines: List<String>,
    val inputsRead: List<String>,
    val missingScopes: List<String>,
) {
    companion object {
        fun of(element: JsonElement?): DraftAnalysis? {
            if (element !is JsonObject) return null
            // Each row is named by call, else op, and title falls back to that name; e.g. call
            // send, title Mail, calls 1 yields "send: Mail, called 1 time in the program".
            val capabilities = element["capabilities"]?.array?.map { row ->
                val name = ChatJson.text(row["call"]) ?: ChatJson.text(row["op"])
                name?.let {
                    val uses = row["calls"]?.int
                    val app = row["title"]?.string ?: name
                    "$name: $app${uses?.let { ", called ${it} time${if (it == 1) "" else "s"} in the program" }.orEmpty()}"
                }
            }?.filterNotNull().orEmpty()
            val callLines = element["calls"]?.array?.map { row ->
                row["line"]?.int?.let { line ->
                    val repeats = row["mayRepeat"]?.bool ?: (row["inLoop"]?.bool == true || row["inFunction"]?.bool == true)
                    if (repeats) "$line (may repeat)" else line.toString()
                }
            }?.filterNotNull().orEmpty()
            val inputsRead = element["inputsRead"]?.array?.mapNotNull { it.string }.orEmpty()
            val missingScopes = element["missingScopes"]?.array?.mapNotNull { it.string }.orEmpty()
            val category = element["category"]?.string
            return DraftAnalysis(category, capabilities, callLines, inputsRead, missingScopes)
        }
    }
}
