package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefTime
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import java.time.Instant

/// A command somebody is waiting on one of your caps to run: who asked, the cap, the command and
/// its folder, and the hash of the command shown.
class CommandUse(
    val id: String,
    val who: String,
    val cap: String,
    val command: String,
    val folder: String,
    val shown: String,
    val question: String?,
    val expiresAt: Instant?,
) {
    init {
        pre(id.isNotEmpty() && who.isNotEmpty() && cap.isNotEmpty() && command.isNotEmpty() && folder.isNotEmpty()) {
            "a use, who asks, its cap, its command and its folder"
        }
        // Shown must be exactly sixty-four lowercase hex characters. Uppercase is rejected.
        pre(SHA256.matches(shown)) { "the hash of the command shown" }
    }

    companion object {
        @JvmField
        val SHA256 = Regex("^[a-f0-9]{64}$")

        /// Null when the element is not a use, or one of its required fields does not read.
        fun of(
            id: String,
            element: JsonElement?,
        ): CommandUse? {
            // Any kind other than "use" gives null, even if the command fields read.
            if (get(element, "kind").string != "use") return null
            val shell = get(element, "command")
            // Command text is kept as sent, not trimmed. Only emptiness and the 200,000-character
            // cap are checked.
            val text = get(shell, "text").string?.takeIf { it.isNotEmpty() && it.length <= 200_000 } ?: return null
            // A folder of only whitespace is refused, unlike the command text.
            val folder = get(shell, "folder").string?.takeIf { it.isNotBlank() && it.length <= 4096 } ?: return null
            val shown = get(shell, "sha256").string?.takeIf { SHA256.matches(it) } ?: return null
            // Who and cap are trimmed before the checks, so padding never counts toward the 200
            // limit.
            val who = get(element, "who").string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            val cap = get(get(element, "cap"), "title").string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 200 } ?: return null
            // Question and expiresAt are optional. A value that does not read becomes null and
            // does not drop the use.
            return CommandUse(
                id = id,
                who = who,
                cap = cap,
                command = text,
                folder = folder,
                shown = shown,
                question =
                    get(element, "question").string?.trim()?.takeIf { it.isNotEmpty() && it.length <= 2000 },
                expiresAt = get(element, "expiresAt").string?.takeIf { it.length <= 64 }?.let(ChiefTime::date),
            )
        }
    }
}
