/*
 * Forwards the chosen on or off value straight to the model's mail-learning setting.
 */
package ai.selrira.chief.places.account

import kotlinx.coroutines.CoroutineScope

// Toggling mail learning.
internal class SetMailLearningScope(
    private val model: AccountModel,
    private val on: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.setMailLearning(on)
    }
}
