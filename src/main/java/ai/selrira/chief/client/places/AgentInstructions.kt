package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The text one agent is told, and the files it is told about. */
class AgentInstructions(
    val version: Int?,
    val source: String?,
    val readOnly: Boolean?,
    /** Every file the agent is told about; the skill is one of them. */
    val files: List<File>,
) {
    class File(val path: String, val content: String, val executable: Boolean?) {
        init {
            pre(path.isNotEmpty() && path.length <= 500) { "a file's path" }
            // The limit is in UTF-8 bytes, not characters: 400,000 three-byte characters make
            // 1,200,000 bytes and fail.
            pre(content.toByteArray(Charsets.UTF_8).size <= 1_000_000) { "a file of at most a megabyte" }
        }

        /** True for the skill itself: a file named SKILL.md. */
        val isSkill: Boolean get() = path == "SKILL.md" || path.endsWith("/SKILL.md")

        fun json(): JsonObject = ChiefJson.objectOf(
            "path" to path,
            "content" to content,
            "executable" to executable,
        )
    }

    /** The skill's text, or null when the agent has no skill. */
    val skill: String?
        get() = files.firstOrNull { it.isSkill }?.content

    /** Whether the instructions are read-only; unknown counts as no. */
    val isReadOnly: Boolean get() = readOnly ?: false

    /** Every file, with the skill's text replaced. Other files remain as they were. */
    fun replacingSkill(text: String): List<File> {
        // Every file that counts as a skill gets the new text, so several SKILL.md paths are all
        // replaced, while skill reads only the first.
        val updated = files.map { if (it.isSkill) File(it.path, text, it.executable) else it }
        // Holds only when at least one file is a skill; with no files, or no skill among them,
        // this check fails.
        post(updated.size == files.size && updated.isNotEmpty() &&
            updated.any { it.isSkill && it.content == text }) { "the same files, the skill's text replaced" }
        return updated
    }

    companion object {
        fun of(answer: JsonElement) = AgentInstructions(
            version = get(answer, "version").int,
            source = get(answer, "source").string,
            readOnly = get(answer, "readOnly").bool,
            files = get(answer, "files").array.orEmpty().mapNotNull { element ->
                val path = get(element, "path").string?.takeIf { it.isNotEmpty() && it.length <= 500 }
                    ?: return@mapNotNull null
                val content = get(element, "content").string ?: return@mapNotNull null
                // A save sends every file back, so an oversized file fails the read rather than
                // being left out and lost.
                if (content.toByteArray(Charsets.UTF_8).size > 1_000_000) throw ChiefError.unreadable("chief_agent_skill_show")
                File(path, content, get(element, "executable").bool)
            },
        )
    }
}
