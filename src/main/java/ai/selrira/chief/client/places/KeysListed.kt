package ai.selrira.chief.client.places

/** The keys the viewer holds, and the computers, when they were sent. */
class KeysListed(
    val keys: List<KeySummary>,
    val computers: List<ComputerFacts>?,
)
