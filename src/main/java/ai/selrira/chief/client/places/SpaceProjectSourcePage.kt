/*
 * Reads one page of shared project source out of a JSON reply and checks every length limit before
 * building the page. A page that was not found keeps its state and message, but it is stored with
 * empty text and no cursor, so the init rule holds.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

public data class SpaceProjectSourcePage(
    val handle: String,
    val found: Boolean,
    private val state: String?,
    val message: String?,
    val text: String,
    val cursor: String?,
    val machine: String?,
    val path: String?,
    val version: String?,
) {
    init {
        // Text is counted in code points, not chars. A found page may be empty, but a page that
        // was not found must carry no text and no cursor.
        pre(handle.isNotEmpty() && text.codePointCount(0, text.length) <= 8_000 &&
            (found || (text.isEmpty() && cursor == null))) { "one bounded page, or none with why" }
    }

    /**
     * Only a page that was not found can report the changed state.
     */
    val changed: Boolean get() = !found && state == "changed"

    public companion object {
        public fun of(value: JsonElement, handle: String): SpaceProjectSourcePage {
            pre(handle.isNotEmpty() && handle.length <= 600) { "the handle that was read" }
            val found = value["found"].bool
                ?: throw ChiefError.unreadable("shared source page")
            val state = value["state"].string
            val message = value["message"].string
                ?.takeIf { it.isNotBlank() }
            val text = value["text"].string
            val machine = value["machine"].string
            val path = value["path"].string?.takeIf { it.isNotEmpty() }
            val cursor = value["cursor"].string
            // The artifact version is used first, and the capture reference is read only when the
            // artifact gives none.
            val version = value["artifact"]["version_id"].string
                ?: value["capture_ref"]["artifact_version_id"].string
            // Any breached bound or inconsistent text fails the whole page. For example, a reply
            // that was not found but carries text "abc" is rejected. A null text is allowed only
            // when nothing was found.
            if ((state?.length ?: 0) > 40 ||
                (message?.codePointCount(0, message.length) ?: 0) > 2_000 ||
                (path?.codePointCount(0, path.length) ?: 0) > 1_024 ||
                (found && text == null) || (text != null &&
                    (text.codePointCount(0, text.length) > 8_000 ||
                        (!found && text.isNotEmpty())))) {
                throw ChiefError.unreadable("shared source page")
            }
            // A machine value that is present and not null must read as a non-empty name of at
            // most 200 chars.
            value["machine"]?.takeUnless { it.isNull }?.let {
                val name = it.string
                if (name.isNullOrEmpty() || name.length > 200) {
                    throw ChiefError.unreadable("shared source page")
                }
            }
            return SpaceProjectSourcePage(
                handle = handle,
                found = found,
                state = state,
                message = message,
                text = text.orEmpty(),
                cursor = cursor.takeIf { found },
                machine = machine,
                path = path,
                version = version,
            )
        }
    }
}
