package ai.selrira.chief.app

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/**
 * What the Gemini screen says, kept out of any composable so it can be tested on its own.
 */
internal object GeminiWords {

    /** Her Chief's own MCP address, derived from [ChiefServer.origin]: the origin without a
     * trailing slash, plus `/mcp`. */
    fun address(server: ChiefServer): String {
        // Every trailing slash is trimmed first, so origins ending in "/" or "//" give the same
        // address, with one slash before mcp.
        val addr = "${server.origin.trimEnd('/')}/mcp"
        check(
            ContractKind.POSTCONDITION,
            addr.startsWith(server.origin.trimEnd('/')) &&
                addr.endsWith("/mcp") &&
                !addr.contains("//mcp"),
        ) { "the server's own MCP address" }
        return addr
    }
}
