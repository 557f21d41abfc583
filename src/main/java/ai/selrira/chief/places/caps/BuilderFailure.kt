package ai.selrira.chief.places.caps

import ai.selrira.chief.contract.pre

/**
 * A failure, said as a person would: which tool, why it failed, and optionally a link to open
 * and the proxy it concerns. Only a proxy failure names its proxy.
 */
data class BuilderFailure(
    val tool: BuilderTool,
    val message: String,
    val openUrl: String? = null,
    val proxyId: String? = null,
) {
    init {
        // Whitespace-only messages fail too, because the check is isNotBlank.
        pre(message.isNotBlank()) { "a failure says why" }
        // The rule holds both ways: a PROXY failure must carry a proxyId, and any other tool must
        // leave it null.
        pre((tool == BuilderTool.PROXY) == (proxyId != null)) { "only a switch's failure names its proxy" }
    }
}
