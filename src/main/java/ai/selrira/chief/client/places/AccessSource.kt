/*
 * Parses a connected source from JSON, accepting camelCase or snake_case keys for the key and
 * account ids, and returns null unless every field passes the checks the constructor enforces
 * through pre.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * Ties a key to an account and to between one and six operations, each in sourceOperations and
 * none repeated.
 */
data class AccessSource(
    val keyId: String,
    val accountId: String,
    val operations: List<String>,
) {
    init {
        pre(
            sourceKeyPattern.matches(keyId) &&
                accountId.isNotBlank() && accountId.length <= 254,
        ) { "an exact connected key and bounded account" }
        pre(
            operations.isNotEmpty() && operations.size <= 6 &&
                operations.all { it in sourceOperations } &&
                operations.distinct().size == operations.size,
        ) { "distinct known operations" }
    }

    companion object {
        fun of(value: JsonElement): AccessSource? {
            val keyId = ChatJson.text(value["keyId"]) ?: ChatJson.text(value["key_id"]) ?: return null
            if (!sourceKeyPattern.matches(keyId)) return null
            val accountId = ChatJson.text(value["accountId"]) ?: ChatJson.text(value["account_id"]) ?: return null
            if (accountId.isBlank() || accountId.length > 254) return null
            val operations = value["operations"].array ?: return null
            if (operations.isEmpty() || operations.size > 6) return null
            // The return inside this inline map exits of itself, so a single unknown or non-text
            // entry rejects the whole source instead of being skipped.
            val parsed = operations.map { ChatJson.text(it)?.takeIf { op -> op in sourceOperations } ?: return null }
            if (parsed.distinct().size != parsed.size) return null
            return AccessSource(keyId = keyId, accountId = accountId, operations = parsed)
        }
    }
}
