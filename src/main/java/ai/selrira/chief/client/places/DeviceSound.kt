/*
 * Reads this device's sound setting and its revision from a settings answer and throws instead of
 * guessing when either value is missing.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement

/** Whether notification sound is on for this device, with the revision of that setting. */
data class DeviceSound(val on: Boolean, val revision: Int) {
    init {
        pre(revision >= 0) { "a revision counts edits" }
    }

    companion object {
        fun of(answer: JsonElement): DeviceSound {
            val device = answer.get("device")
            // A missing or negative revision throws here, so the init check is reached only by
            // direct construction.
            val revision = device.get("revision").int?.takeIf { it >= 0 }
                ?: throw ChiefError.unreadable("chief_notification_settings")
            // The sound value comes from device.effective.sound, and when it is absent the same
            // error is thrown rather than treating sound as off.
            val on = device.get("effective").get("sound").bool
                ?: throw ChiefError.unreadable("chief_notification_settings")
            return DeviceSound(on = on, revision = revision)
        }
    }
}
