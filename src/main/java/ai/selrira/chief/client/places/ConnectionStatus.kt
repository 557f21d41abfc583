package ai.selrira.chief.client.places

import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** How a connection stands; [broken] ones offer a fix. */
enum class ConnectionStatus(val raw: String, val words: String, val tone: ConnectionTone, val broken: Boolean) {
    WORKS("works", "Works", ConnectionTone.OK, false),
    RUNNING("running", "Running", ConnectionTone.OK, false),
    READING("reading", "Reading", ConnectionTone.OK, false),
    NEEDS_SIGN_IN("needs_sign_in", "Needs sign-in", ConnectionTone.WARN, true),
    NOT_WORKING("not_working", "Not working", ConnectionTone.BAD, true),
    NOT_CHECKED("not_checked", "Not checked", ConnectionTone.MUTED, false),
    PAUSED("paused", "Paused", ConnectionTone.MUTED, true);

    companion object {
        fun of(raw: JsonElement?): ConnectionStatus? = entries.firstOrNull { it.raw == raw.string }
    }
}
