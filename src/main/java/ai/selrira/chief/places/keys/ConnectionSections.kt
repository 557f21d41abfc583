package ai.selrira.chief.places.keys

/** The listed keys split into accounts, agents and computers. */
internal class ConnectionSections(
    val accounts: List<KeyRow>,
    val agents: List<KeyRow>,
    val computers: List<ComputerRow>,
) {
    /**
     * Computers counts only machines shown with at least one key.
     */
    val isEmpty: Boolean
        get() = accounts.isEmpty() && agents.isEmpty() && computers.isEmpty()
}
