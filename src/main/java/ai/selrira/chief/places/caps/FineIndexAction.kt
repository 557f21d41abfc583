/*
 * Suspend callback that runs checkFine on the item for one index, wrapped as a one-element list.
 */
package ai.selrira.chief.places.caps

internal class FineIndexAction(
    private val model: CapsModel,
    private val item: CapItem,
    private val index: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        model.checkFine(item, listOf(index))
    }
}
