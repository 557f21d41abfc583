package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get

import java.time.Instant

import kotlinx.serialization.json.JsonElement

data class SignedDevice(
  /** The device's identifier. */
  val id: String,
  /** Name to show for the device. */
  val name: String,
  /** Device category, when reported. */
  val kind: String?,
  /** When the device was last seen, if known. */
  val lastSeen: Instant?,
  /** Whether the account is still on it. */
  val signedIn: Boolean,
  /** Whether this is the current device. */
  val isThis: Boolean,
) {
  companion object {
    /** Returns null when the identifier is absent; the display name has a fallback label. */
    fun of(value: JsonElement): SignedDevice? {
      // Only the identifier is required, so every other field may be absent.
      val id = ChatJson.text(value["id"]) ?: return null
      val kind = ChatJson.text(value["kind"])
      // signedIn counts as true unless it is explicitly false, while isThis holds only when it is
      // explicitly true. A missing name shows the kind, or else the fixed label.
      return SignedDevice(
        id = id,
        name = ChatJson.text(value["name"]) ?: kind ?: "A device",
        kind = kind,
        lastSeen = ChatJson.date(value["lastSeen"]),
        signedIn = value["signedIn"].bool != false,
        isThis = value["this"].bool == true,
      )
    }
  }
}
