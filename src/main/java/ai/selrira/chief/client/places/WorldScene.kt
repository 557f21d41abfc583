/*
 * A world scene read from a response: its scope, revision, timing, status and summary fields, the
 * contexts, items and links it holds, its coverage, and the raw JSON it was read from.
 */
package ai.selrira.chief.client.places

import kotlinx.serialization.json.JsonElement

data class WorldScene(
    val schemaVersion: Int,
    val scopeKind: String,
    val scopeId: String?,
    val scopeLabel: String,
    val revision: String,
    val observedAt: String,
    val expiresAt: String,
    val status: String,
    val summary: String,
    val contexts: List<WorldContext>,
    val items: List<WorldItem>,
    val links: List<WorldConnection>,
    val coverage: WorldCoverage,
    // The raw response the scene was read from.
    val wire: JsonElement,
)
