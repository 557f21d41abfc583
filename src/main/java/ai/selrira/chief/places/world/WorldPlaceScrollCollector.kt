/*
 * Acts as a flow collector that records each emitted scroll offset on the model.
 */
package ai.selrira.chief.places.world

import kotlinx.coroutines.flow.FlowCollector

internal class WorldPlaceScrollCollector(
    private val model: WorldModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = model.recordScroll(value)
}
