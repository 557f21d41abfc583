/*
 * Validates a tools.use scope of version 2 with empty resources and sources and 1 to 50 rules,
 * each parsed through ChiefToolRule.of. One failing rule or a duplicate id makes the whole scope
 * null, and the raw object is kept and shown verbatim as review text.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.array
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public data class ChiefToolScope(
    public val rules: List<ChiefToolRule>,
    public val value: JsonObject,
) {
    init {
        // Uses the same bounds as of, so direct construction keeps the invariant.
        pre(rules.size in 1..50 && rules.map { it.id }.distinct().size == rules.size) {
            "each bounded reviewed rule once"
        }
    }

    public val reviewText: String
        get() = value.toString()

    public companion object {
        public fun of(element: JsonElement?): ChiefToolScope? {
            val scope = element as? JsonObject ?: return null
            // resources must be present and empty; sources may be absent, but if present must also
            // be empty.
            if (!setOf("action", "version", "resources", "sources", "rules").containsAll(scope.keys) ||
                scope["action"].string != "tools.use" ||
                strictInt(scope["version"]) != 2 ||
                scope["resources"].array != emptyList<JsonElement>() ||
                "sources" in scope.keys && scope["sources"].array != emptyList<JsonElement>() ||
                scope.toString().encodeToByteArray().size > 256 * 1024 ||
                !boundedToolJson(scope)
            ) {
                return null
            }
            val ruleItems = scope["rules"].array ?: return null
            if (ruleItems.size !in 1..50) return null
            // The return inside map exits of, so one bad rule discards the entire scope.
            val rules = ruleItems.map { ChiefToolRule.of(it) ?: return null }
            if (rules.map { it.id }.distinct().size != rules.size) return null
            return ChiefToolScope(rules, scope)
        }
    }
}
