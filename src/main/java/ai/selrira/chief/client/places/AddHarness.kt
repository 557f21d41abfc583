package ai.selrira.chief.client.places

/** A harness on a device, with the name of its computer. */
data class AddHarness(val id: String, val name: String, val deviceId: String, val computer: String)
