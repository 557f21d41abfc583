/*
 * Page handler that ignores each message, installed when reads are disposed.
 */
package ai.selrira.chief.places.memory

internal object MemoryPageNoop : (MemoryPageMessage) -> Unit {
	override fun invoke(message: MemoryPageMessage) = Unit
}
