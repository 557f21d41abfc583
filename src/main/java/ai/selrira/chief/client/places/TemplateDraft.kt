/*
 * Holds a capability draft built from a JSON element by the companion's of, with a nested Allow
 * type for each permitted service. of returns null without a versionId. Otherwise absent optional
 * text stays null, absent lists become empty, and title, Allow.label and adapted get fixed
 * defaults. equals, hashCode and toString are written by hand over every constructor property in
 * declaration order, so drafts and their Allow entries compare by content.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * The assembled capability the builder drafts: what it does, its limits,
 * the services it is allowed to use and any problems found.
 */
class TemplateDraft(
    val versionId: String,
    val title: String,
    val summary: String?,
    val does: List<String>,
    val limits: List<String>,
    val missing: String?,
    val allow: List<Allow>,
    val askBefore: AskBefore?,
    val problems: List<String>,
    /** Whether the draft was adapted; [changes] then describes how. */
    val adapted: Boolean,
    val changes: String?,
    val uses: String?,
) {
    /**
     * One entry from the draft's allow array; service is required when parsing, extras may be
     * empty.
     */
    class Allow(
        val service: String,
        val extras: List<String>,
        val label: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Allow) return false
            return service == other.service &&
                extras == other.extras &&
                label == other.label
        }

        /**
         * Folds the three fields with the multiplier 31 in the same order equals checks them, so
         * entries that are equal get equal hashes.
         */
        override fun hashCode(): Int {
            var result = service.hashCode()
            result = 31 * result + extras.hashCode()
            result = 31 * result + label.hashCode()
            return result
        }

        override fun toString(): String =
            "Allow(service=$service, extras=$extras, label=$label)"
    }

    /**
     * The allow list compares element by element through Allow.equals; askBefore uses whatever
     * equality AskBefore defines.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TemplateDraft) return false
        return versionId == other.versionId &&
            title == other.title &&
            summary == other.summary &&
            does == other.does &&
            limits == other.limits &&
            missing == other.missing &&
            allow == other.allow &&
            askBefore == other.askBefore &&
            problems == other.problems &&
            adapted == other.adapted &&
            changes == other.changes &&
            uses == other.uses
    }

    /**
     * Each nullable property adds 0 when null. For example, a draft with no summary contributes 31
     * * result + 0 at that step.
     */
    override fun hashCode(): Int {
        var result = versionId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (summary?.hashCode() ?: 0)
        result = 31 * result + does.hashCode()
        result = 31 * result + limits.hashCode()
        result = 31 * result + (missing?.hashCode() ?: 0)
        result = 31 * result + allow.hashCode()
        result = 31 * result + (askBefore?.hashCode() ?: 0)
        result = 31 * result + problems.hashCode()
        result = 31 * result + adapted.hashCode()
        result = 31 * result + (changes?.hashCode() ?: 0)
        result = 31 * result + (uses?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "TemplateDraft(versionId=$versionId, title=$title, summary=$summary, " +
            "does=$does, limits=$limits, missing=$missing, allow=$allow, " +
            "askBefore=$askBefore, problems=$problems, adapted=$adapted, " +
            "changes=$changes, uses=$uses)"

    companion object {
        /** Reads a draft from JSON; null when it has no versionId. */
        fun of(v: JsonElement?): TemplateDraft? {
            // If ChatJson.text yields nothing for versionId, the whole draft is rejected before
            // any other key is read.
            val versionId = ChatJson.text(v["versionId"]) ?: return null
            // Reads the array at key, keeps only elements that ChatJson.text turns into text, and
            // gives an empty list when the array is absent.
            fun list(key: String): List<String> =
                v[key].array.orEmpty().mapNotNull { ChatJson.text(it) }
            // Defaults apply here: title becomes "Your cap" and adapted becomes false. askBefore
            // is read as a plain string and handed to AskBefore.of.
            return TemplateDraft(
                versionId = versionId,
                title = ChatJson.text(v["title"]) ?: "Your cap",
                summary = ChatJson.text(v["summary"]),
                does = list("does"),
                limits = list("limits"),
                missing = ChatJson.text(v["missing"]),
                allow = v["allow"].array.orEmpty().mapNotNull { r ->
                    val service = ChatJson.text(r["service"])
                        ?: return@mapNotNull null
                    // Reached only when service was found, because the return above drops the
                    // entry otherwise. label falls back to "Allow it".
                    Allow(
                        service = service,
                        extras = r["extras"].array.orEmpty()
                            .mapNotNull { ChatJson.text(it) },
                        label = ChatJson.text(r["label"]) ?: "Allow it",
                    )
                },
                askBefore = AskBefore.of(v["askBefore"].string),
                problems = list("problems"),
                adapted = v["adapted"].bool ?: false,
                changes = ChatJson.text(v["changes"]),
                uses = ChatJson.text(v["uses"]),
            )
        }
    }
}
