package ai.selrira.chief.client.places

/** Both halves — one shape, two visible sections. */
class FoundServers(
    val official: List<FoundServer>,
    val registry: List<FoundServer>,
    val note: String?,
    val registryStatus: String? = null,
) {
    /**
     * Only the exact status "pending" counts. Null or any other value gives false.
     */
    val registryPending: Boolean get() = registryStatus == "pending"

    /** The official one wins: `official` precedes `registry` and the first occurrence of a url is kept. */
    val all: List<FoundServer> get() = (official + registry).distinctBy { it.url }
}
