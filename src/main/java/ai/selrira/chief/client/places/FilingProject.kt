/*
 * Holds a project ref and its name, both checked when the object is built.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A project: `project:<key>`, with a name. */
class FilingProject(val id: String, val name: String) {
    init {
        // So project:a-1 passes, while a bare a-1 or an empty key after project: fails.
        pre(FilingIds.isProject(id)) { "a project is named project:<key>" }
        pre(name.isNotBlank()) { "a project has a name" }
    }
}
