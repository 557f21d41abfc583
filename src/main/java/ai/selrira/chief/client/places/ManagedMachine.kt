package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** Where an agent may run: anywhere, or on one machine. */
sealed class ManagedMachine {

    /** Any machine that can do the work. */
    object Anywhere : ManagedMachine()

    /** One chosen machine. */
    class On(
        /** The machine chosen. */
        val deviceId: String,
        /** Whether only this machine will do. */
        val required: Boolean,
    ) : ManagedMachine() {
        init {
            // An empty device id is refused; 200 characters is the longest accepted.
            pre(deviceId.length in 1..200) { "a machine by its device id" }
        }
    }
}
