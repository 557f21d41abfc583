/*
 * Wraps each builder tool behind one suspend method that follows the same path: it checks its
 * arguments with pre, sends them through tools.call as a JSON object, and reads the answer with
 * the matching type's of factory. An answer the factory rejects, or one naming a different version
 * or proxy than was asked for, becomes ChiefError.unreadable with the tool's name. Versions, caps
 * and proxies are named by ids of 1 to 40 characters, and operations by names of 1 to 80. No state
 * is kept between calls besides tools, so the methods may be called in any order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Typed calls to the `chief_*` tools. An answer that cannot be read
 * throws [ChiefError].
 */
class BuilderApi(val tools: ToolClient) {

    /** The program of one cap or of one version. */
    suspend fun program(capId: String? = null, versionId: String? = null): CapProgram {
        // Exactly one of the two ids must be given: passing both or neither fails here before any
        // call is made.
        pre((capId == null) != (versionId == null)) { "one cap or one version" }
        pre(capId == null || (capId.isNotEmpty() && capId.length <= 40)) { "a cap is named by its id" }
        pre(versionId == null || (versionId.isNotEmpty() && versionId.length <= 40)) { "a version is named by its id" }

        val result = tools.call("chief_cap_implementation", ChiefJson.objectOf("capId" to capId, "versionId" to versionId))
        val program = CapProgram.of(result) ?: throw ChiefError.unreadable("chief_cap_implementation")
        // the answer must be of the version asked for
        if (versionId != null && program.versionId != versionId) {
            throw ChiefError.unreadable("chief_cap_implementation")
        }
        // When only capId was given, any version in the answer is accepted.
        post(versionId == null || program.versionId == versionId) { "the version asked for" }
        return program
    }

    /** Every proxy, once each. */
    suspend fun proxies(): List<ProxyRow> {
        // A missing or non-array "proxies" field yields an empty list, and rows ProxyRow.of cannot
        // read are dropped. distinctBy keeps the first row for each name, so rows named a, b, a
        // come back as a, b.
        val rows = (tools.call("chief_list")["proxies"].array ?: emptyList<JsonElement>())
            .mapNotNull(ProxyRow.Companion::of).distinctBy { it.name }
        // This holds by construction, because distinctBy has already removed repeated names.
        check(ContractKind.POSTCONDITION, rows.map(ProxyRow::name).toSet().size == rows.size) {
            "each proxy once"
        }
        return rows
    }

    /** Submit a manifest and its source as a draft. */
    suspend fun draft(manifest: JsonObject, source: String): DraftOutcome {
        // The length limit is checked locally, before anything is sent to the tool.
        pre(source.length <= 200_000) { "a program of at most 200,000 characters" }
        val result = tools.call("chief_draft", ChiefJson.objectOf("manifest" to manifest, "source" to source))
        val outcome = DraftOutcome.of(result) ?: throw ChiefError.unreadable("chief_draft")
        // A successful draft must name its new version, or the answer is treated as unreadable. A
        // failed draft may leave versionId null.
        if (outcome.ok && outcome.versionId == null) {
            throw ChiefError.unreadable("chief_draft")
        }
        post(!outcome.ok || outcome.versionId != null) { "a clean draft names its version" }
        return outcome
    }

    /** Dry-run one case against a version. */
    suspend fun dryRun(versionId: String, operation: String?, input: JsonObject): DryRunCase {
        pre(versionId.isNotEmpty() && versionId.length <= 40) { "a version is named by its id" }
        pre(operation == null || (operation.isNotEmpty() && operation.length <= 80)) { "an operation, by its name" }

        val result = tools.call(
            "chief_dry_run",
            ChiefJson.objectOf("versionId" to versionId, "operation" to operation, "input" to input),
        )
        // Unlike verify, the case is not checked against the versionId that was asked for.
        return DryRunCase.of(result) ?: throw ChiefError.unreadable("chief_dry_run")
    }

    /** Verify a version against a suite. */
    suspend fun verify(versionId: String, suite: JsonObject): Verification {
        pre(versionId.isNotEmpty() && versionId.length <= 40) { "a version is named by its id" }
        val result = tools.call("chief_verify_cap", ChiefJson.objectOf("versionId" to versionId, "suite" to suite))
        val verification = Verification.of(result) ?: throw ChiefError.unreadable("chief_verify_cap")
        // a receipt that names a version must name the one asked for
        if (verification.versionId != null && verification.versionId != versionId) {
            throw ChiefError.unreadable("chief_verify_cap")
        }
        post(verification.versionId == null || verification.versionId == versionId) {
            "the receipt is of the version asked for"
        }
        return verification
    }

    /** Run one test case against a version. */
    suspend fun test(versionId: String, operation: String?, input: JsonObject): RealRun? {
        pre(versionId.isNotEmpty() && versionId.length <= 40) { "a version is named by its id" }
        pre(operation == null || (operation.isNotEmpty() && operation.length <= 80)) { "an operation, by its name" }
        val result = tools.call(
            "chief_version_test",
            ChiefJson.objectOf("versionId" to versionId, "operation" to operation, "input" to input),
        )
        // Whatever RealRun.of returns is passed back, including null, so an unreadable answer here
        // does not raise ChiefError.
        return RealRun.of(result)
    }

    /** Enable or disable a proxy. */
    suspend fun setProxy(proxyId: String, enabled: Boolean): ProxyState {
        pre(proxyId.isNotEmpty() && proxyId.length <= 40) { "a proxy is named by its id" }
        val result = tools.call(
            "chief_proxy_update",
            ChiefJson.objectOf("proxyId" to proxyId, "enabled" to enabled),
        )
        // The state is read from the answer's "proxy" field rather than from the answer as a
        // whole.
        val state = ProxyState.of(result["proxy"]) ?: throw ChiefError.unreadable("chief_proxy_update")
        if (state.id != proxyId) {
            throw ChiefError.unreadable("chief_proxy_update")
        }
        check(ContractKind.POSTCONDITION, state.id == proxyId) { "the proxy asked for" }
        return state
    }

    companion object

}
