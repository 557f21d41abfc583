package ai.selrira.chief.client.places

import ai.selrira.chief.client.HeldAllow
import ai.selrira.chief.contract.pre

/**
 * The answer to a level grant: exactly one of the two is there.
 *
 * @param set the level moved.
 * @param held the grant was held, waiting for the person to allow it.
 */
data class SpaceLevelAnswer(
    val set: SpaceLevelSet?,
    val held: HeldAllow?,
) {
    init {
        // Exactly one is present; both null or both present fails.
        pre((set == null) != (held == null)) { "done, or held" }
    }
}
