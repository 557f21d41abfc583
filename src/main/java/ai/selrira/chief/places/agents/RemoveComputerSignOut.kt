package ai.selrira.chief.places.agents

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.agentsPlace
import ai.selrira.chief.client.places.signOutDevice

/**
 * Remove a computer with nothing connected: signs the device out.
 */
internal suspend fun removeComputerSignOut(api: ChiefApi, deviceId: String, name: String): String {
    // If the sign-out throws, no receipt is returned.
    api.agentsPlace.signOutDevice(deviceId)
    return "Removed $name."
}
