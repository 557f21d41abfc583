package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/**
 * One way of working a space that is offered, available or not.
 *
 * modes is non-empty only on full_computer, and then always offers Sandboxed among them, kept in
 * the order of [SpaceFullMode.MODES]. When available is false, [why] may say why.
 */
data class SpaceLevelOffer(
    val level: String,
    val name: String,
    val words: String,
    val available: Boolean,
    val why: String?,
    val ownHands: Boolean,
    val current: Boolean,
    val modes: List<SpaceFullMode>,
    val warning: String?,
) {
    init {
        pre(level in LEVELS && name.isNotEmpty()) { "an offered level, named" }
        pre(level == "full_computer" || modes.isEmpty()) { "only Full computer has ways" }
        pre(level != "full_computer" || modes.isEmpty() || modes.any { it.mode == "sandboxed" }) {
            "Full computer offers Sandboxed, or no way at all"
        }
    }

    /**
     * Gives the first match. Offers built by of hold each mode once.
     */
    fun mode(mode: String): SpaceFullMode? = modes.firstOrNull { it.mode == mode }

    companion object {
        val LEVELS = listOf("here", "memory", "folders", "full_computer")

        /** a malformed offer is no offer. */
        fun of(value: JsonElement): SpaceLevelOffer? {
            val level = ChatJson.text(value["level"]) ?: return null
            if (level !in LEVELS) return null
            // The name is cut to 40 characters, and a missing or empty one rejects the offer here
            // so that init never throws on wire data.
            val name = ChatJson.text(value["levelName"])?.take(40)?.ifEmpty { null } ?: return null
            // Modes sent for any other level are dropped, which keeps init's second rule true.
            val modes = if (level != "full_computer") {
                emptyList()
            } else {
                (value["modes"].array ?: emptyList())
                    .take(10)
                    .mapNotNull { SpaceFullMode.of(it) }
                    .distinctBy { it.mode }
                    .sortedBy { SpaceFullMode.MODES.indexOf(it.mode) }
            }
            // full_computer with ways must offer Sandboxed among them
            if (level == "full_computer" && modes.isNotEmpty() && modes.none { it.mode == "sandboxed" }) return null
            // Anything but an explicit false counts as available, while ownHands and current need
            // an explicit true.
            return SpaceLevelOffer(
                level = level,
                name = name,
                words = ChatJson.text(value["words"])?.take(400) ?: "",
                available = value["available"].bool != false,
                why = ChatJson.text(value["why"])?.take(400),
                ownHands = value["ownHands"].bool == true,
                current = value["current"].bool == true,
                modes = modes,
                warning = ChatJson.text(value["warning"])?.take(400),
            )
        }
    }
}
