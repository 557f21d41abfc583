package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectSession
import ai.selrira.chief.contract.pre

/** Unfiled sessions gathered under one folder, or those kept out, which belong to no folder. */
class UnfiledGroup(val folder: String?, val sessions: List<ProjectSession>, val keptOut: Boolean = false) {
    init {
        pre(sessions.isNotEmpty()) { "a group holds sessions" }
        // A kept-out group has no folder, though a folder-less group need not be kept out.
        pre(!keptOut || folder == null) { "those kept out are not one folder's" }
    }
}
