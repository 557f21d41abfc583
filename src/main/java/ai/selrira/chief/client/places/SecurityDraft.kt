package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.get
import ai.selrira.chief.client.obj
import kotlinx.serialization.json.JsonElement

/**
 * A security plan Chief drafted, read from an answer and its nested `draft` object. The
 * [status] is one of `draft`, `question` or `declined`; anything else, or an id longer than
 * 40 characters or holding a space, yields no draft.
 */
data class SecurityDraft(
    val id: String,
    val status: String,
    val title: String,
    val summary: String,
    val lines: List<String>,
    val declined: List<Pair<String, String>>,
    val question: String?,
    val choices: List<String>,
    val facts: SecurityFacts,
    val panel: SecurityPanel,
    /** Present when the answer carried a `changes` array. */
    val preview: SecurityPreview?,
    val noAccount: List<String>,
    val said: List<DraftSaid>,
    /** The space this draft is for, by id — null when missing or not a valid id. */
    val madeSpace: String?,
    val spaceName: String?,
    val spaceAbout: String?,
    /** The space's revision this draft was read from — null when missing or outside 1..1000. */
    val version: Int?,
) {
    /** True when this is a write proposal rather than a question or a refusal. */
    val sets: Boolean get() = status == "draft"

    companion object {
        fun of(answer: JsonElement): SecurityDraft? {
            val draft = answer["draft"]
            // Top-level draftId wins over draft.id, so an invalid draftId yields null even when
            // draft.id would pass.
            val id = (ChatJson.text(answer["draftId"]) ?: ChatJson.text(draft["id"]))?.takeIf { it.length <= 40 && !it.contains(' ') } ?: return null
            // Status is also read from the top first, so a bad top-level status yields null rather
            // than using the draft's.
            val status = (ChatJson.text(answer["status"]) ?: ChatJson.text(draft["status"]))?.takeIf { it == "draft" || it == "question" || it == "declined" } ?: return null
            // The top-level question counts only when it is an object; otherwise the draft's is
            // used, which may be absent.
            val askValue = answer["question"]?.takeIf { it.obj != null } ?: draft["question"]
            val declinedValue = answer["declined"].array ?: draft["declined"].array ?: emptyList()
            // Entries without asked text are dropped; a missing why becomes an empty string.
            val declined = declinedValue.mapNotNull { d -> ChatJson.text(d["asked"])?.let { it to (ChatJson.text(d["why"]).orEmpty()) } }
            val preview = if (answer["changes"].array != null) SecurityPreview.of(answer, "chief_space_security_author") else null
            // Fields prefer the answer over the nested draft. Lines come from answer words before
            // draft lines, and title falls back to "Chief's draft".
            return SecurityDraft(
                id = id,
                status = status,
                title = ChatJson.text(answer["title"]) ?: ChatJson.text(draft["title"]) ?: "Chief's draft",
                summary = ChatJson.text(answer["summary"]) ?: ChatJson.text(draft["summary"]).orEmpty(),
                lines = words(answer["words"] ?: draft["lines"]),
                declined = declined,
                question = ChatJson.text(askValue["ask"]),
                choices = words(askValue["choices"]),
                facts = SecurityFacts.of(answer["facts"]),
                panel = SecurityPanel.of(answer["panel"]),
                preview = preview,
                noAccount = noAccountOf(answer),
                said = (draft["said"].array ?: emptyList()).mapNotNull { DraftSaid.of(it) },
                madeSpace = ChatJson.text(draft["spaceId"])?.takeIf { SpacesApi.isId(it) },
                spaceName = ChatJson.text(draft["spaceName"]),
                spaceAbout = ChatJson.text(draft["spaceAbout"]),
                version = ChatJson.int(draft["version"])?.takeIf { it in 1..1000 },
            )
        }
    }
}
