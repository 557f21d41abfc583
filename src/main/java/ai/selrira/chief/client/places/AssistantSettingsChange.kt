package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * One edit to the assistant's settings. Only the fields being changed are
 * sent; a field that is absent from this object keeps its current value.
 */
class AssistantSettingsChange(
    val follow: Boolean?,

    /** `true` means adopted work runs automatically. */
    val takeItOn: Boolean?,
    val device: Device,

    val instructions: String?,
) {
    /** What to do with the machine the assistant hands work to. */
    sealed class Device {
        /** Leave the machine as it is. */
        object Keep : Device()

        /** Stop handing work to any machine. Chief asks instead. */
        object Clear : Device()

        /** Hand new work to this machine from now on. */
        class Choose(val id: String) : Device()
    }

    /** Holds for any change; enforced here. */
    init {
        pre(instructions == null || instructions.length <= 4000) { "instructions of at most 4000 characters" }
        // Only Choose carries an id, and it must be 1 to 200 characters. Keep and Clear always
        // pass.
        pre((device as? Device.Choose)?.let { it.id.isNotEmpty() && it.id.length <= 200 } ?: true) { "a machine is named by its device id" }
    }

    /** The wire object the assistant-settings endpoint expects. */
    fun json(): JsonObject {
        val fields = LinkedHashMap<String, JsonElement>()
        if (follow != null) fields["follow"] = ChiefJson.element(follow)
        // The wire field is "mode": true sends "take_on" and false sends "ask". This matches what
        // AssistantSettings.takesItOn reads back.
        if (takeItOn != null) fields["mode"] = ChiefJson.element(if (takeItOn) "take_on" else "ask")
        when (device) {
            Device.Keep -> {}
            // An explicit JSON null clears the machine. Keep leaves the key out entirely, so the
            // current machine stays.
            Device.Clear -> fields["deviceId"] = JsonNull
            is Device.Choose -> fields["deviceId"] = ChiefJson.element(device.id)
        }
        if (instructions != null) fields["instructions"] = ChiefJson.element(instructions)
        // Sorting the keys makes the same change always produce the same object, whatever order
        // the fields were added in.
        return JsonObject(fields.toSortedMap()).also {
            // The object may be empty only when nothing changes. For example, a change holding
            // only Device.Clear yields {"deviceId": null}, which is not empty.
            check(ContractKind.POSTCONDITION, it.isNotEmpty() || isEmpty()) { "only what changes" }
        }
    }

    fun isEmpty(): Boolean =
        follow == null && takeItOn == null && device == Device.Keep && instructions == null
}
