package ai.selrira.chief.client

import ai.selrira.chief.contract.pre

/**
 * The device Chief registers: one install of the app on one Android device.
 */
class DeviceRegistration(
    /** The device's id. */
    val deviceId: String,
    /** The installation's id. */
    val installId: String,
    deviceName: String,
    /** Always "android" here. */
    val platform: String,
) {
    /** A friendly label for the install, cut to 200 characters. */
    val deviceName: String = deviceName.take(200)

    init {
        // Only emptiness is checked here.
        pre(deviceId.isNotEmpty() && installId.isNotEmpty()) {
            "a device and its installation are named (edge checks they are UUIDs)"
        }
        // The name as passed is checked, before it is cut to 200 characters.
        pre(deviceName.isNotBlank()) { "a device has a name" }
        // Any other platform value fails here.
        pre(platform == "android") { "the Chief app here runs on Android" }
    }

    /** The registration as named fields. */
    val fields: Map<String, String>
        get() = mapOf(
            "device_id" to deviceId,
            "install_id" to installId,
            "device_name" to deviceName,
            "platform" to platform,
        )
}
