package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre

/**
 * How far a run is through a folder's sessions: [sent] of [total], for [folder].
 * [total] never falls below one.
 */
internal class FileAllProgress(
    val folder: String,
    val sent: Int,
    val total: Int,
) {
    init {
        // An empty folder name or a zero total is refused. Sent may be zero before the first
        // session goes out.
        pre(folder.isNotEmpty() && total >= 1 && sent in 0..total) {
            "a folder's sessions, counted"
        }
    }
}
