package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** The work a Space's stuff created, rolled up to one project: that project's share of the filed stretches. */
class SpaceBridge(val projectId: String, val weight: Double, val named: Boolean) {
    init {
        pre(FilingIds.isProject(projectId)) { "a project is named project:<key>" }
        // Both ends are allowed. NaN fails this range.
        pre(weight in 0.0..1.0) { "a share of the filed stretches" }
    }
}
