package ai.selrira.chief.places.account

import ai.selrira.chief.client.places.AccountPageApi
import ai.selrira.chief.client.places.SignedDevice

// Revoking one device; the result is the message shown afterwards.
internal class RevokeDeviceAction(private val device: SignedDevice) {
    suspend operator fun invoke(api: AccountPageApi): String {
        api.revoke(device.id)
        // This is reached only if revoke returns; a throw gives no message.
        return "${device.name} is signed out."
    }
}
