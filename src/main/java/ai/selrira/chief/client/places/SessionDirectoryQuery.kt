/*
 * Holds one directory request: view, optional search text, machine and repo filters, and page
 * size, defaulting to the observed view and 40 rows.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class SessionDirectoryQuery(
    val view: SessionDirectoryView = SessionDirectoryView.OBSERVED,
    val query: String? = null,
    val machine: String? = null,
    val repo: String? = null,
    val limit: Int = 40,
) {
    init {
        // Null text counts as length 0, so omitted filters always pass.
        pre((1..200).contains(limit) &&
            (query?.length ?: 0) <= 200) { "a bounded directory page and search" }
        pre(listOf(machine, repo).all { (it?.length ?: 0) <= 1000 }) {
            "bounded directory filters"
        }
    }
}
