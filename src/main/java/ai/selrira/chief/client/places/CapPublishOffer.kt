package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * What a publish can be offered: a name, the orgs it can go under, and a directory.
 */
data class CapPublishOffer(
    val name: String,
    val orgs: List<Org>,
    private val directory: String?,
) {
    init { pre(orgs.isNotEmpty() && orgs.map { it.id }.toSet().size == orgs.size) { "some orgs, each once" } }

    /** One org a cap can be published under. */
    data class Org(val id: String, val name: String, val publicName: String?, val admin: Boolean)

    companion object {
        /** Lowercase letters, digits and hyphens. */
        val NAME = Regex("^[a-z0-9-]+$")

        fun of(element: JsonElement?): CapPublishOffer? {
            val name = ChatJson.text(get(element, "name")) ?: return null
            // Keep each org once.
            val seen = mutableSetOf<String>()
            // Orgs without an id are dropped, and a repeated id keeps its first entry. Without
            // this, the constructor's check for distinct ids would fail instead of loading the
            // offer.
            val orgs = get(element, "orgs").array.orEmpty().mapNotNull { el ->
                val id = ChatJson.text(get(el, "id"))?.takeIf { seen.add(it) } ?: return@mapNotNull null
                // A missing org name shows as "Your org"; admin is true only when it is explicitly
                // true.
                Org(id, ChatJson.text(get(el, "name")) ?: "Your org",
                    ChatJson.text(get(el, "publicName")),
                    admin = get(el, "admin").bool == true)
            }
            // With no usable org there is no offer, since the constructor requires at least one.
            if (orgs.isEmpty()) return null
            return CapPublishOffer(name, orgs, ChatJson.text(get(element, "directory")))
        }

        /**
         * The regex fixes the characters and longest caps the length: 40 by default, 32 for public
         * names.
         */
        fun isName(text: String, longest: Int = 40): Boolean {
            pre(longest > 0) { "a longest name" }
            return text.isNotEmpty() && text.length <= longest && NAME.matches(text)
        }
    }
}
