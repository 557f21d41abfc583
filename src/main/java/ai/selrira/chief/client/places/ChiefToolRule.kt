/*
 * Validates one tool permission rule from JSON and renders it as a display name and review text.
 * of checks the allowed keys, id, tool, definition hash, bounded fixed input, call limit and
 * effect, then the optional identifiers and hashes. It requires the connection fields exactly when
 * the tool is chief_key_call, and that tool's fixed input must repeat the key and operation. Any
 * failed check returns null, and on success the whole JSON object is kept as value, which
 * reviewText reads later.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

public data class ChiefToolRule(
    public val id: String,
    public val tool: String,
    public val operation: String?,
    public val accountId: String?,
    public val value: JsonObject,
) {
    init {
        // Direct construction still requires a non-empty id and a tool matching chiefToolName; of
        // also tests id against ruleName before getting here.
        pre(id.length > 0 && chiefToolName.matches(tool)) { "an exact operation rule" }
    }

    /**
     * Looks up operation when present, otherwise tool; an unmapped tool chief_web_fetch with no
     * operation falls back to "Use web fetch".
     */
    public val displayName: String
        get() = mapOf(
            "chief_search" to "Search your notes",
            "chief_recall" to "Search your memory",
            "chief_show" to "Read selected notes",
            "gmail.search" to "Search email",
            "gmail.getMessage" to "Read selected email",
            "gmail.getThread" to "Read selected email thread",
            "gmail.readAttachment" to "Read selected email attachment",
            "mail.search" to "Search email",
            "mail.read" to "Read selected email",
            "calendar.listEvents" to "Read calendar events",
            "calendar.searchEvents" to "Search calendar events",
            "calendar.getEvent" to "Read a calendar event",
            "calendar.freeBusy" to "Check availability",
            "calendar.createEvent" to "Create a calendar event",
            "calendar.updateEvent" to "Update a calendar event",
        )[operation ?: tool] ?: "Use ${tool.removePrefix("chief_").replace('_', ' ')}"

    public val reviewText: String
        get() {
            // Each optional line starts with its own newline and collapses to empty when the field
            // is absent or not a string.
            val connection = value["key_id"].string
                ?.let { "\nConnection: $it" }
                .orEmpty()
            val credential = value["credential_id"].string
                ?.let { "\nCredential: $it" }
                .orEmpty()
            val resource = value["resource_hash"].string
                ?.let { "\nApproved resource version: $it" }
                .orEmpty()
            // Inserted as raw JSON text; of guarantees it is present.
            val maximum = value["max_calls_per_task"]
            // Only an explicit true counts as changing data; of rejects rules without a boolean
            // effect.
            val effect = if (value["effect"].bool == true) {
                "May change data or send messages"
            } else {
                "Reads selected information"
            }
            // Printed as its JSON text, followed by the variable schema only when one exists.
            val fixed = value["fixed_input"]
            val variable = value["variable_input_schema"]?.let {
                "\nPermitted input and variation:\n$it"
            }.orEmpty()
            return "Tool: $tool$connection$credential$resource\nMaximum calls for this request: " +
                "$maximum\n$effect\nExact input:\n$fixed$variable"
        }

    public companion object {
        public fun of(value: JsonElement): ChiefToolRule? {
            val rule = value as? JsonObject ?: return null
            val allowed = setOf(
                "id", "tool", "definition_hash", "resource_hash", "fixed_input",
                "variable_input_schema", "key_id", "account_id", "credential_id",
                "operation", "capability_hash", "max_calls_per_task", "effect",
            )
            // Unknown keys reject the rule, while required keys are checked one by one below.
            if (!allowed.containsAll(rule.keys)) return null
            val id = rule["id"].string ?: return null
            if (!ruleName.matches(id)) return null
            val tool = rule["tool"].string ?: return null
            // Caps tool at 100 characters beyond the name pattern.
            if (!chiefToolName.matches(tool) || tool.length > 100) return null
            val input = rule["fixed_input"]
            // definition_hash must match toolHash, and fixed_input must be an object that passes
            // boundedToolJson.
            if (!toolHash.matches(rule["definition_hash"].string.orEmpty()) ||
                input !is JsonObject ||
                !boundedToolJson(input)
            ) {
                return null
            }
            val maximum = strictInt(rule["max_calls_per_task"]) ?: return null
            // Allows a limit of 1 to 1000 inclusive, so 0 or 1001 fails; effect must be present as
            // a boolean.
            if (maximum !in 1..1000 || rule["effect"].bool == null) return null
            if (rule.containsKey("key_id") &&
                rule["key_id"].string?.let { recordId.matches(it) } != true
            ) {
                return null
            }
            // credential_id may be JSON null, but key_id gets no such allowance.
            if (rule.containsKey("credential_id") && rule["credential_id"] != JsonNull &&
                rule["credential_id"].string?.let { recordId.matches(it) } != true
            ) {
                return null
            }
            // account_id needs non-whitespace content and at most 254 characters, so "   " is
            // rejected.
            if (rule.containsKey("account_id") && rule["account_id"].string?.let {
                    it.trim().isNotEmpty() && it.length <= 254
                } != true
            ) {
                return null
            }
            if (rule.containsKey("operation") && rule["operation"].string?.let {
                    it.isNotEmpty() && it.length <= 100
                } != true
            ) {
                return null
            }
            // A present hash must match toolHash, and an absent key skips the check.
            if (rule.containsKey("capability_hash") &&
                !toolHash.matches(rule["capability_hash"].string.orEmpty())
            ) {
                return null
            }
            if (rule.containsKey("resource_hash") &&
                !toolHash.matches(rule["resource_hash"].string.orEmpty())
            ) {
                return null
            }
            // Only key calls carry the connection fields, and then all of them
            val portable = listOf(
                "key_id", "account_id", "operation", "capability_hash",
            )
            // Other tools may carry none of the four fields, while key calls need all four plus
            // credential_id, which may still be null.
            if (tool != "chief_key_call") {
                if (portable.any { rule.containsKey(it) }) return null
            } else {
                if (!portable.all { rule.containsKey(it) } || !rule.containsKey("credential_id")) return null
                val wrapper = input
                // The fixed call must name the same key and operation as the rule and wrap its
                // arguments in an input object, so the reviewed fields match what is invoked.
                if (wrapper["key"] != rule["key_id"] ||
                    wrapper["operation"] != rule["operation"] ||
                    wrapper["input"] !is JsonObject
                ) {
                    return null
                }
            }
            // The optional variable schema must pass supportedToolSchema when present.
            val variable = rule["variable_input_schema"]
            if (variable != null && !supportedToolSchema(variable)) return null
            // Stores the full original object as value, not only the parsed fields.
            return ChiefToolRule(
                id,
                tool,
                rule["operation"].string,
                rule["account_id"].string,
                rule,
            )
        }
    }
}
