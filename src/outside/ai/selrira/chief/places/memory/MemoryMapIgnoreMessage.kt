package ai.selrira.chief.places.memory

/**
 * Returns Unit for every message without touching it or any state.
 */
class MemoryMapIgnoreMessage : Function1<MemoryPageMessage, Unit> {
    // Messages are dropped here.
    override fun invoke(message: MemoryPageMessage) {
    }
}
