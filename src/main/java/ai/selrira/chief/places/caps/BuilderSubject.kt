package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.Manifests
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/**
 * The subject this room acts on — a version with its manifest, the proxy it belongs to if any,
 * and where it came from.
 */
data class BuilderSubject(
    val versionId: String,
    val manifest: JsonElement,
    val proxyId: String?,
    val proxyName: String?,
    /** Where this version came from. */
    val of: String,
) {
    init {
        // Only emptiness is checked, so whitespace passes. proxyId and proxyName may each be null
        // on their own.
        pre(versionId.isNotEmpty() && of.isNotEmpty()) { "a version, and where it came from" }
    }

    /** The operations read off the manifest. */
    val operations get() = Manifests.operations(manifest)
}
