package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.TryForm
import kotlinx.serialization.json.JsonObject

/** Runs the Try call for one capability with the form's operation and input. */
class CapsTryItDone(
    private val api: CapsApi,
    private val capId: String,
    private val form: TryForm,
    private val input: JsonObject,
    private val versionId: String?,
) {
    /**
     * Only form.operation is read from the form; versionId is passed on as given, null included.
     */
    suspend fun run() =
        api.tryRun(capId, form.operation, input, versionId)
}
