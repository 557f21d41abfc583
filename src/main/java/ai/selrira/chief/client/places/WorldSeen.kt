package ai.selrira.chief.client.places

// When a scene was seen, whether that was stored, and how many positions were
// stored or dropped.
data class WorldSeen(
    val seenAt: String,
    val stored: Boolean,
    val positionsStored: Int,
    val positionsDropped: Int,
)
