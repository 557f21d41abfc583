package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre
import java.time.Instant

/**
 * An account export ready to fetch.
 *
 * @property downloadUrl Where the export may be fetched.
 * @property expiresAt When the link stops working, if it does.
 */
data class AccountExport(
    val downloadUrl: String,
    val expiresAt: Instant?,
) {
    init {
        // An empty address fails at construction, so every export has one.
        pre(downloadUrl.isNotEmpty()) { "a download has an address" }
    }
}
