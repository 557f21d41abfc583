package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What the account says this assistant is called, and its time zone.
 *
 * @property name The assistant's name, if the answer gives one.
 * @property aliases Every other name given, in order, none repeated.
 * @property timeZone The account's time zone, if given.
 */
data class AccountSelf(
    val name: String?,
    val aliases: List<String>,
    val timeZone: String?,
) {
    init {
        // Repeated aliases fail here; of() calls distinct() first, so folded answers always pass.
        pre(aliases.toSet().size == aliases.size) { "each alias once" }
    }

    companion object {
        /**
         * Folded from the account answer; a reading it doesn't give stays
         * absent.
         */
        fun of(answer: JsonElement): AccountSelf {
            val self = answer["self"]
            // An alias may be a bare string or an object read from value, then name, then alias;
            // entries matching none are dropped.
            val aliases =
                answer["aliases"].array.orEmpty()
                    .mapNotNull { alias ->
                        alias.string
                            ?: ChatJson.text(alias["value"])
                            ?: ChatJson.text(alias["name"])
                            ?: ChatJson.text(alias["alias"])
                    }
                    .distinct() // First occurrence of each alias kept.
            // name falls back to display_name when self gives no name.
            return AccountSelf(
                name = ChatJson.text(self["name"]) ?: ChatJson.text(self["display_name"]),
                aliases = aliases,
                // A blank or overlong zone reads as none.
                timeZone = answer["timeZone"].string?.takeIf { it.isNotBlank() && it.length <= 64 },
            )
        }
    }
}
