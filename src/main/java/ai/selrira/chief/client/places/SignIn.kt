package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

class SignIn(
  /** The device's identifier. */
  @JvmField val deviceId: String,
  /** Display name, when one has been assigned. */
  @JvmField val deviceName: String?,
  /** A name for the device, when one is sent. */
  @JvmField val name: String?,
  @JvmField val platform: String?,
  @JvmField val lastSeenAt: String?,
  /** The host's machine name. */
  @JvmField val machineName: String?,
) {
  companion object {
    fun of(value: JsonElement): SignIn? {
      // An empty deviceId does not fall back to id, so it rejects the sign-in even when id is
      // present.
      val id = (value["deviceId"].string ?: value["id"].string)?.takeIf { it.isNotEmpty() }
      return SignIn(
        deviceId = id ?: return null,
        deviceName = value["deviceName"].string,
        name = value["name"].string,
        platform = value["platform"].string,
        lastSeenAt = value["lastSeenAt"].string,
        machineName = value["machineName"].string,
      )
    }
  }
}
