package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** An exact Chief mention, optionally naming exactly one Chief machine. */
class ChatChiefMention(val deviceId: String?) {
    init {
        pre(deviceId == null || ChatApi.isUuid(deviceId)) { "a Chief machine is an exact device UUID" }
    }

    /**
     * Both keys are always present; a null deviceId stays as a null entry.
     */
    fun json(): Map<String, String?> = mapOf("kind" to "own_chief", "deviceId" to deviceId)
}
