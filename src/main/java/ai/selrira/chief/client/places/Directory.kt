package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.JourneyAttempt
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.withContext

/** `chief_directory`: who lives in this place. */
suspend fun readDirectory(client: ToolClient, tag: String?, attempt: JourneyAttempt? = null): Directory {
    // The tag may be null, but an empty tag or one over 40 characters is rejected before any call.
    pre(tag == null || tag.length in 1..40) { "a tag of 1 to 40 characters" }
    val input = ChiefJson.objectOf("tag" to tag)
    // When the attempt carries a directory trace, the call runs inside that context.
    val trace = attempt?.directoryTrace
    val answer = if (trace != null) {
        withContext(trace) {
            client.call("chief_directory", input, attempt)
        }
    } else {
        client.call("chief_directory", input, attempt)
    }
    val directory = Directory.of(answer)
    // Ids must be distinct, so a directory that lists any person twice fails this check.
    post(directory.people.map { it.id }.toSet().size == directory.people.size) { "each person once" }
    return directory
}
