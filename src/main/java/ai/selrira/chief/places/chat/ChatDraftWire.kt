/*
 * Turns a saved draft record, its serialized composer state and a saved file list into one map of
 * wire fields. moveTargetFields drives the work: it parses the composer JSON, checks its schema
 * tag, and hands the mention, chip and continuation lists to helpers that throw
 * ChiefError.unreadable on any malformed entry instead of skipping it. Mention spans are the one
 * exception, since a bad span is dropped quietly. The object holds no state.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string
import ai.selrira.chief.client.isNull
import ai.selrira.chief.client.places.ChatAgentGroup
import ai.selrira.chief.client.places.ChatApi
import ai.selrira.chief.client.places.ChatChiefMention
import ai.selrira.chief.client.places.ChatContextChip
import ai.selrira.chief.client.places.ChatMention
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Reads saved drafts and composer state back into wire fields, rejecting anything malformed. */
internal object ChatDraftWire {
    /**
     * Text and files are added independently. A files string that parses but is not an array
     * throws. A null record or selection ends the map before any composer fields, so the result
     * can be empty.
     */
    internal fun moveTargetFields(record: ChatDraftRecord?, savedFiles: String?): Map<String, Any?> =
        buildMap {
            record?.let { put("text", it.text) }
            savedFiles?.let { value ->
                put("files", ChiefJson.parse(value, "saved destination files").array ?: throw ChiefError.unreadable("saved destination files"))
            }
            val composer = record?.selection ?: return@buildMap
            val root = ChiefJson.parse(composer, "saved destination composer")
            // Any other tag, or a missing one, rejects the whole composer rather than guessing at
            // its layout.
            if (root["schema"].string != "chief-android-composer/v1") throw ChiefError.unreadable("saved destination composer")
            val choices = mentions(root["mentions"])
            val ownDevice = root["chiefDeviceId"].string
            // A device id that is present but not a UUID fails. An absent one reaches
            // ChatChiefMention as null.
            if (ownDevice?.let { ChatApi.isUuid(it) } == false) throw ChiefError.unreadable("saved Chief device")
            // The own Chief mention, when includeChief is true, comes first, followed by the
            // choices in saved order. Each map is key-sorted before serializing, so equal mentions
            // give identical strings.
            val mentions =
                (listOfNotNull(
                    if (root["includeChief"].bool == true) {
                        ChatChiefMention(ownDevice).json()
                    } else {
                        null
                    },
                ) + choices.map { it.mention.json() }).map { ChiefJson.element(it.toSortedMap()).toString() }
            put("mentions", mentions)
            // Zipping with the raw array works because mentions() maps every element one-to-one
            // and throws rather than skipping.
            put(
                "mentionSpans",
                choices.zip(root["mentions"].array.orEmpty())
                    .mapNotNull { (choice, json) ->
                        val start =
                            json["start"].int ?: return@mapNotNull null
                        // For example, token "@Ana" at start 6 needs the text to hold "@Ana" from
                        // index 6. Otherwise only the span is dropped and the mention stays.
                        if (start < 0 || !record.text.startsWith(ChatThread.token(choice), start)) {
                            return@mapNotNull null
                        }
                        mapOf(
                            "" to ChiefJson.element(choice.mention.json().toSortedMap()).toString(),
                            "token" to ChatThread.token(choice),
                            "start" to start,
                        )
                    },
            )
            // An absent key becomes JSON null. A present value, even an explicit null, passes
            // through unchecked.
            put("replyTo", root["replyTo"] ?: JsonNull)
            put("answerTo", root["answerTo"] ?: JsonNull)
            // An absent and an explicit-null agentGroup both give JSON null. Anything else is
            // decoded through ChatAgentGroup and re-encoded.
            put("group", root["agentGroup"]?.takeUnless { it == JsonNull }?.let { ChatAgentGroup.read(it).wire() } ?: JsonNull)
            put("context", chips(root["chips"]).map(::chip))
            put("continuation", continuation(root["continuation"])?.value ?: JsonNull)
            val selected = root["recipient"]["value"].string
            // When the saved recipient has no string value, "chief" is stored.
            if (selected == null) put("", "chief") else put("", selected)
            // This reads "group", not "agentGroup". Every entry needs a string value or the whole
            // draft fails.
            put("recipientSessions", (root["group"].array.orEmpty())
                .map {
                    it["value"].string ?: throw ChiefError.unreadable("saved destination recipient")
                })
        }
    /**
     * Map plus lets the right side win, so this label replaces any "label" key that json()
     * returned.
     */
    fun mention(choice: ChatMentionChoice): Map<String, Any?> =
        choice.mention.json() + ("label" to choice.label)
    fun chip(chip: ChatContextChip): Map<String, Any?> = chip.wire() + ("title" to chip.title)
    fun continuation(value: ChatContinuation): Map<String, Any?> =
        mapOf("value" to value.value, "label" to value.label)
    /**
     * Each entry must restore to a mention and carry a label. More than 20 entries, or any two
     * equal choices, then fail the whole list; 21 entries throw.
     */
    fun mentions(element: JsonElement?): List<ChatMentionChoice> =
        element.array.orEmpty().map {
            val mention = ChatMention.restored(
                ChatJson.text(it["kind"]).orEmpty(),
                ChatJson.text(it["userId"]),
                ChatJson.text(it["agentId"]),
                ChatJson.text(it["deviceId"]),
            ) ?: throw ChiefError.unreadable("saved mentions")
            val label = ChatJson.text(it["label"]) ?: throw ChiefError.unreadable("saved mentions")
            // Own-Chief mentions travel through the includeChief flag instead, so a saved entry of
            // that kind is rejected.
            if (mention.kind != ChatMention.Kind.OWN_CHIEF) {
                ChatMentionChoice(mention, label)
            } else {
                throw ChiefError.unreadable("saved mentions")
            }
        }.also { if (it.size > 20 || it.toSet().size != it.size) throw ChiefError.unreadable("saved mentions") }
    fun chips(element: JsonElement?): List<ChatContextChip> =
        element.array.orEmpty().map {
            // A missing title falls back to "Original" when projectId is absent or JSON null, and
            // to "Project" otherwise. The same 20-item and duplicate limits as for mentions apply.
            ChatContextChip.restored(
                ChatJson.text(it["title"]) ?: if (it["projectId"] == null || it["projectId"].isNull) "Original" else "Project",
                ChatJson.text(it["projectId"]),
                ChatJson.text(it["viewVersionId"]),
                ChatJson.text(it["artifactId"]),
                ChatJson.text(it["artifactVersionId"]),
                it["manifestRevision"].int,
                ChatJson.text(it["manifestHash"]),
            ) ?: throw ChiefError.unreadable("saved context")
        }.also { if (it.size > 20 || it.toSet().size != it.size) throw ChiefError.unreadable("saved context") }
    /**
     * Absence or JSON null means no continuation. Otherwise value must be a JSON object and label
     * readable text: {"value":{},"label":"Next"} passes, while a string value throws.
     */
    fun continuation(element: JsonElement?): ChatContinuation? =
        if (element == null || element.isNull) {
            null
        } else {
            (
                element["value"]?.takeIf { it.obj != null }?.let { value ->
                    ChatJson.text(element["label"])?.let { ChatContinuation(value, it) }
                }
                ) ?: throw ChiefError.unreadable("saved continuation")
        }
}
