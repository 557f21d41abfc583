/*
 * Runs one device's revocation through the model under the devices area, passing the action's
 * invoke as a function reference.
 */
package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.SignedDevice
import kotlinx.coroutines.CoroutineScope

// Revoke one device within the devices area.
internal class RevokeDeviceScope(
    private val model: AccountModel,
    private val device: SignedDevice,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.act(AccountArea.DEVICES, action = RevokeDeviceAction(device)::invoke)
    }
}
