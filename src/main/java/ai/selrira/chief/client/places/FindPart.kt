package ai.selrira.chief.client.places

/** Which part of the MCP search to read. */
enum class FindPart(val raw: String) {
    REGISTRY("registry");
}
