package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ImproveStep

/** Ask for a check of the cap with the given questions, on behalf of the given guest. */
suspend fun askCheckDone(api: CapsApi, capId: String, questions: List<String>, guest: String) =
    api.ask(capId, questions, guest)
