package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectKeys
import ai.selrira.chief.contract.pre

/** What Undo is offered for: the project, the heads it stands on (if any), and the key for the send. */
class UndoOffer(val project: MemoryProject, val heads: List<String>?, val key: String) {
    init {
        // Null heads pass; a given list must satisfy ProjectKeys.areHeads.
        pre(heads?.let(ProjectKeys::areHeads) ?: true) { "the heads it stands on, each once" }
        // The key must be a UUID.
        pre(ProjectKeys.isUuid(key)) { "one key per Undo" }
    }
}
