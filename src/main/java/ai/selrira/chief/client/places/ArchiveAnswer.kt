/*
 * Turns the server's reply to an archive change into a value object and checks it. The companion's
 * `of` rejects a reply whose `archived` flag differs from the state that was requested. It then
 * caps the version and passes the fields to the constructor, whose init block enforces the version
 * and key rules.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

/** A confirmed archive change: the row it touched and its archive version. */
class ArchiveAnswer(
    val archived: Boolean,
    val rowKey: String?,
    val archiveVersion: String?,
) {
    /** Holds for any decoded answer; enforced here. */
    init {
        // A version is allowed only on an archived answer and must be 1 to 80 characters, so an
        // unarchived answer that carries a version fails here.
        pre(archiveVersion == null || (archived && archiveVersion.isNotEmpty() && archiveVersion.length <= 80)) { "a version only while archived" }
        // The key must satisfy `DirectoryRows.archivable`; `of` obtains it through
        // `DirectoryRows.archiveKey`.
        pre(rowKey == null || DirectoryRows.archivable(rowKey)) { "an archive key" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArchiveAnswer) return false
        return archived == other.archived &&
            rowKey == other.rowKey &&
            archiveVersion == other.archiveVersion
    }

    /**
     * Uses the same three fields as `equals`, with a null field counting as 0, so equal answers
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = archived.hashCode()
        result = 31 * result + (rowKey?.hashCode() ?: 0)
        result = 31 * result + (archiveVersion?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "ArchiveAnswer(archived=$archived, rowKey=$rowKey, archiveVersion=$archiveVersion)"

    companion object {
        /**
         * Decodes an archive answer.
         *
         * @throws ChiefError when the answer does not report the state that
         * was asked for.
         */
        fun of(answer: JsonElement, archived: Boolean): ArchiveAnswer {
            // The reply must echo the requested state, so a server that ignored the request
            // surfaces as an error rather than as a wrong answer.
            if (get(answer, "archived").bool != archived) throw ChiefError.unreadable("chief_conversation_archive")
            // A version longer than 80 characters becomes null here instead of making the
            // constructor throw. For an unarchive the version is never read.
            val version = if (archived) ChatJson.text(get(answer, "archiveVersion"))?.takeIf { it.length <= 80 } else null
            return ArchiveAnswer(
                archived = archived,
                rowKey = DirectoryRows.archiveKey(get(answer, "rowKey")),
                archiveVersion = version,
            )
        }
    }
}
