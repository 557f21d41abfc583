package ai.selrira.chief.places.filing

import ai.selrira.chief.client.places.FilingIds
import ai.selrira.chief.contract.pre

/** The call made for a scope: [File] files it under the ticked projects; [NoProject]
 *  files it as Not project work. */
sealed class FilingCall(val scope: String) {
    /**
     * The base init runs for both kinds, so every call's scope is checked before any subclass
     * rule.
     */
    init {
        pre(FilingIds.isScope(scope)) { "a stretch's key or a conversation" }
    }

    /** A project call: the ticked projects. */
    class File(
        scope: String,
        val projects: List<String>,
    ) : FilingCall(scope) {
        /**
         * An empty list is refused; filing under no project is NoProject instead.
         */
        init {
            pre(projects.size in 1..10 && projects.toSet().size == projects.size) {
                "one to ten projects, each once"
            }
        }
    }

    /** Not project work: the scope is filed under no project. */
    class NoProject(scope: String) : FilingCall(scope)
}
