/*
 * Pairs a project id, which must pass FilingIds.isProject, with its FilingBasis.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

class BurstProject(val id: String, val basis: FilingBasis) {
    init {
        pre(FilingIds.isProject(id)) { "a project is named project:<key>" }
    }
}
