package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post

import kotlinx.serialization.json.JsonElement

/**
 * The evidence attached to a THREAD MESSAGE: the message's own evidence or a memory-of
 * overlay.
 *
 * @property references reference keys the message carried beyond project records.
 * @property projects Task presentation facts derived from project-record sources.
 * @property workspace the carried report's workspace label (label or name).
 * @property repositories repository facts the message CARRIED in its report.
 * @property report message-owned identity for the structured carried report.
 * @property originalMessageId the owner message this reply cites, when the directed
 * result names this same conversation.
 * @property agentSlug the carried report's slug, else the said-by slug.
 * @property fromCloud whether the message is marked as from the cloud.
 * @property memoryOf the author's first name when the sources are private.
 */
public data class ThreadMessageEvidence(
    public val references: List<ThreadReference> = emptyList(),
    public val projects: List<ThreadReference> = emptyList(),
    public val workspace: String? = null,
    public val repositories: List<ThreadRepository> = emptyList(),
    public val report: ThreadReportIdentity? = null,
    public val originalMessageId: String? = null,
    public val agentSlug: String? = null,
    public val fromCloud: Boolean = false,
    public val memoryOf: String? = null,
) {
    /** True when there is no evidence at all. */
    public val isEmpty: Boolean get() = this == NONE

    /**
     * NONE is all defaults, and isEmpty is data-class equality with it, so any non-default field
     * makes evidence non-empty.
     */
    public companion object {
        public val NONE: ThreadMessageEvidence = ThreadMessageEvidence()

        /**
         * The owner's evidence from its OWN OWNER UPDATE row payload.
         */
        public fun own(value: JsonElement, conversationId: String?): ThreadMessageEvidence {
            // Every field is read under either its camelCase or snake_case key.
            val tool = ThreadJson.field(value, "toolTrace", "tool_trace")
            // A missing artifact list or source list counts as empty, so references can be built
            // from either one alone.
            val artifacts = get(
                ThreadJson.field(value, "referencedArtifacts", "referenced_artifacts"),
                "artifacts",
            ).array.orEmpty()
            val sources =
                if (tool != null) ThreadJson.field(tool, "sourceReferences", "source_references").array.orEmpty()
                else emptyList()
            // Artifacts come before tool sources in the combined list handed to
            // ThreadReference.all.
            val references = ThreadReference.all(artifacts + sources)
            var workspace: String? = null
            val repositories = mutableListOf<ThreadRepository>()
            var report: ThreadReportIdentity? = null
            var slug: String? = null
            // Workspace, repositories and report are set only when the tool trace carries a
            // report; otherwise they stay null or empty.
            val carried =
                if (tool != null) ThreadJson.field(tool, "carriedReport", "carried_report") else null
            if (carried != null) {
                workspace = ThreadJson.field(carried, "workspaceContext", "workspace_context")
                    ?.let { ThreadJson.text(it, "label", "name") }
                repositories += get(
                    ThreadJson.field(carried, "repositoryContext", "repository_context"),
                    "repositories",
                ).array.orEmpty().mapNotNull { repo ->
                    val remote = ThreadJson.text(repo, "remote") ?: return@mapNotNull null
                    ThreadRepository(remote, ThreadJson.text(repo, "commit"))
                }.distinct()
                val speaker = tool?.let { ThreadJson.field(it, "saidBy", "said_by") }
                val ownerUpdate = ThreadJson.field(carried, "ownerUpdate", "owner_update")
                // The session comes from the said-by agent session id first, else from the owner
                // update author's native session id.
                report = ThreadReportIdentity(
                    author = ThreadJson.text(carried, "author"),
                    execution =
                        ThreadJson.text(carried, "executionId", "execution_id"),
                    session = speaker?.let { ThreadJson.text(it, "agentSessionId", "agent_session_id") }
                        ?: ownerUpdate?.let { ThreadJson.field(it, "author") }?.let {
                            ThreadJson.text(it, "nativeSessionId", "native_session_id")
                        },
                    post = ThreadJson.text(carried, "postId", "post_id"),
                )
                // The CARRIED envelope's slug leads.
                slug = ThreadJson.text(carried, "slug")
            }
            // The said-by slug is only a fallback when the carried report gave no slug.
            if (slug == null && tool != null) {
                slug = ThreadJson.field(tool, "saidBy", "said_by")?.let { ThreadJson.text(it, "slug") }
            }
            val direct = tool?.let { ThreadJson.field(it, "ownerDirectedResult", "owner_directed_result") }
            // Ids are compared ignoring case, so "ABC" matches "abc". A directed result for
            // another conversation, or a null conversationId, yields no original.
            val original = if (
                direct != null &&
                conversationId != null &&
                ThreadJson.text(direct, "conversationId", "conversation_id")
                    ?.lowercase() == conversationId.lowercase()
            ) {
                ThreadJson.uuid(direct, "originalMessageId", "original_message_id")
            } else {
                null
            }
            // References are split by kind into non-project and project lists, each keeping its
            // order. The post check requires any original to be a UUID.
            return ThreadMessageEvidence(
                references = references.filterNot { it.kind is ThreadReference.Kind.Project },
                projects = references.filter { it.kind is ThreadReference.Kind.Project },
                workspace = workspace,
                repositories = repositories,
                report = report,
                originalMessageId = original,
                agentSlug = slug,
            )
                .also { model -> post(model.originalMessageId?.let { ChatApi.isUuid(it) } ?: true) { "an original is named by its UUID" } }
        }

        /** A MEMORY-OF SHARED owner message's overlay evidence. */
        public fun shared(value: JsonElement): ThreadMessageEvidence {
            // A shared overlay sets only references, fromCloud and memoryOf; every other field
            // keeps its default.
            val references = ThreadReference.all(
                ThreadJson.field(value, "sourceReferences", "source_references").array.orEmpty(),
            )
            // A missing or unreadable flag counts as false, as does a non-true value.
            val isCloud = ThreadJson.field(value, "fromCloud", "from_cloud").bool == true
            val isPrivate = ThreadJson.field(value, "privateSources", "private_sources").bool == true
            // The first word of the author's name is used only when sources are private. For
            // "first last" this gives "first". A name starting with a space gives a blank word,
            // which becomes null.
            val memoryOf = if (isPrivate) {
                get(get(value, "author"), "name").string
                    ?.substringBefore(' ')
                    ?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            return ThreadMessageEvidence(
                references = references.filterNot { it.kind is ThreadReference.Kind.Project },
                projects = references.filter { it.kind is ThreadReference.Kind.Project },
                fromCloud = isCloud,
                memoryOf = memoryOf,
            )
        }
    }
}
