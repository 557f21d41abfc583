package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/**
 * What a computer shares. shellState is "on", "off", or "unknown"
 * when it couldn't be read. shellWords are plain words about the shell.
 * caps are what it shares; folders are the caps that aren't the shell.
 */
class ComputerShared(
    val caps: List<SharedCap>,
    val shellState: String,
    val shellWords: String,
) {
    val folders: List<SharedCap> get() = caps.filter { it.kind != "shell" }

    companion object {
        fun of(el: JsonElement?): ComputerShared? {
            el.obj ?: return null
            val s = get(get(el, "shell"), "state").string
            // A missing shell, or any state but "on" or "off", reads as "unknown".
            val shellState = s?.takeIf { it == "on" || it == "off" } ?: "unknown"
            // At most 200 entries are parsed; unreadable ones are dropped.
            val caps = (get(el, "caps").array ?: emptyList()).take(200).mapNotNull { SharedCap.of(it) }
            // Missing shell words get fixed fallback text, so shellWords is never null.
            val shellWords = OverviewRead.words(get(get(el, "shell"), "words"), 500) ?: "Chief couldn't read this just now."
            return ComputerShared(caps, shellState, shellWords)
        }
    }
}
