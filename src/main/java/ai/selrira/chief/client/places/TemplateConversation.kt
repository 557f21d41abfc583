package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.string
import kotlinx.serialization.json.JsonElement

/** One turn of the template conversation, parsed from a reply. */
data class TemplateConversation(
    val conversationId: String?,
    val templateId: String,
    val title: String,
    val questions: Int,
    val intro: String,
    val model: Boolean,
    /** The template's keys and where each one stands. */
    val needs: List<NeedState>,
    /** The answers heard so far. */
    val answered: List<AnsweredLine>,
    /** The question awaiting an answer, or null when none is. */
    val current: TemplateQuestion?,
    val problem: String?,
    /** The question and words last heard, when both were sent. */
    val heard: AnsweredLine?,
    val named: String?,
    /** The summary's keys as label and words. */
    val summaryKeys: List<Pair<String, String>>,
    val summaryAnswers: List<AnsweredLine>,
    val left: Int,
    /** The finished draft, or the handoff's adapted one, or null. */
    val done: TemplateDraft?,
    val handoff: TemplateHandoff?,
    val previewUrl: String?,
    private val templatePreviewUrl: String?,
    /** The raw reply. */
    val answer: JsonElement?,
) {
    /** The first need that is not ready yet. */
    val waitingNeed: NeedState? get() = needs.firstOrNull { it.state != "ready" }

    companion object {
        /** Parse one reply, or null when it carries no template id. */
        fun of(answer: JsonElement): TemplateConversation? {
            // Id, title, question count and preview url come from the template. All other fields
            // come from the reply itself.
            val template = answer["template"]
            // A reply with no template id gives null as a whole. Otherwise the id also stands in
            // for a missing title.
            val id = ChatJson.text(template["id"]) ?: return null
            // Heard is built only when both question and words are text. Its middle field is left
            // empty.
            val head = answer["heard"]
            // A handoff is kept only when its words are non-blank, so whitespace-only words drop
            // it. Its adapted draft fills done only when the reply has no done draft of its own.
            val handoff = answer["handoff"]
            val summary = answer["summary"]
            return TemplateConversation(
                conversationId = ChatJson.text(answer["conversationId"]),
                templateId = id,
                title = ChatJson.text(template["title"]) ?: id,
                questions = ChatJson.count(template["questions"]),
                intro = ChatJson.text(answer["intro"]).orEmpty(),
                model = answer["model"].bool == true,
                needs = answer["keys"].array.orEmpty().mapNotNull { NeedState.of(it) },
                answered = answer["answered"].array.orEmpty().mapNotNull { AnsweredLine.of(it) },
                current = TemplateQuestion.of(answer["current"]),
                problem = ChatJson.text(answer["problem"]),
                heard = ChatJson.text(head["question"])?.let { question ->
                    ChatJson.text(head["words"])?.let { words -> AnsweredLine(question, "", words) }
                },
                named = ChatJson.text(answer["named"]["words"]),
                summaryKeys = summary["keys"].array.orEmpty().mapNotNull {
                    // A summary key missing either its label or its words is skipped, not kept
                    // half-filled.
                    val label = ChatJson.text(it["label"]) ?: return@mapNotNull null
                    val why = ChatJson.text(it["words"]) ?: return@mapNotNull null
                    label to why
                },
                summaryAnswers = summary["answers"].array.orEmpty().mapNotNull { AnsweredLine.of(it) },
                left = ChatJson.count(summary["left"]),
                done = TemplateDraft.of(answer["done"]) ?: TemplateDraft.of(handoff["adapted"]),
                handoff = handoff["words"].string?.takeIf { it.isNotBlank() }?.let {
                    // Said falls back to empty, while question, need, service and keyId stay null
                    // when absent.
                    TemplateHandoff(
                        it,
                        ChatJson.text(handoff["said"]).orEmpty(),
                        ChatJson.text(handoff["question"]),
                        ChatJson.text(handoff["need"]),
                        ChatJson.text(handoff["key"]["service"]),
                        ChatJson.text(handoff["key"]["keyId"]),
                    )
                },
                previewUrl = template["previewUrl"].string.webPage() ?: answer["previewUrl"].string.webPage(),
                templatePreviewUrl = template["previewUrl"].string.webPage(),
                answer = answer,
            )
        }
    }
}
