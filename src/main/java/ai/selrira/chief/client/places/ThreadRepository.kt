package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

// A repository the context touches, by the remote it is cloned from.
data class ThreadRepository(
    val remote: String,
    val commit: String?,
) {
    init { pre(remote.isNotEmpty()) { "a repository has a remote" } }

    /** The name, read off the remote's final path segment. */
    val name: String get() {
        // Query and fragment are cut first so they never end up in the name.
        val cleaned = remote.substringBefore("?").substringBefore("#")
        // Splitting on ':' as well covers scp-style remotes: "git@host:app.git" gives "app". A
        // trailing slash is skipped.
        val segment = cleaned.split("/").lastOrNull { it.isNotEmpty() }.orEmpty()
            .split(":").lastOrNull().orEmpty()
            .removeSuffix(".git")
        return segment.ifEmpty { "Repository context" }
    }
}
