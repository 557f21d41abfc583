package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ToolClient
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

/**
 * **The library's verbs, mirrored from the daemon's tools.** Discover the
 * library as the library, and turn a person's "yes" into a card they keep.
 */
class LibraryApi(private val tools: ToolClient) {

    /** Browse the library: a short query, a category by name, "not yet" brought back. */
    suspend fun gallery(
        query: String? = null,
        category: String? = null,
        other: Boolean = false,
    ): CapGallery {
        // A blank query fails even though null passes; a category of spaces passes, since only
        // emptiness is checked.
        pre(query == null || (query.isNotBlank() && query.length <= 200)) { "a short query" }
        pre(category == null || (category.isNotEmpty() && category.length <= 40)) {
            "a category by its name"
        }
        // A false other is passed as null, never as false.
        val args = ChiefJson.objectOf(
            "q" to query,
            "category" to category,
            "all" to (if (other) true else null),
        )
        val out = tools.call("chief_cap_gallery", args)
        // A reply that does not parse throws rather than standing in as an empty gallery.
        val gallery = CapGallery.of(out) ?: throw ChiefError.unreadable("chief_cap_gallery")
        // Each template once, whichever row carried it.
        check(
            ContractKind.POSTCONDITION,
            (gallery.ready + gallery.connect).map { it.id }.toSet().size ==
                gallery.ready.size + gallery.connect.size,
        ) { "each template once" }
        return gallery
    }

    /**
     * One template, one turn of its conversation. Without [act] it is the
     * invitation — the question that opens the card.
     */
    suspend fun template(
        templateId: String?,
        conversationId: String?,
        act: TemplateAct? = null,
    ): TemplateConversation {
        // XOR, named as it sounds: a template to begin with, or the conversation
        // it begat.
        pre((templateId == null) != (conversationId == null)) {
            "a template, or a conversation once begun"
        }
        // Ids are bounded by length only: up to 60 for a template, 40 for a conversation.
        pre(templateId == null || (templateId.isNotEmpty() && templateId.length <= 60)) {
            "a template, by its id"
        }
        pre(conversationId == null || (conversationId.isNotEmpty() && conversationId.length <= 40)) {
            "a conversation, by its id"
        }
        // Without an act only the two ids are passed; an act's fields follow them in order.
        val args = ChiefJson.objectOf(
            *(listOf("templateId" to templateId, "conversationId" to conversationId) +
                (act?.fields() ?: emptyList())).toTypedArray(),
        )
        val out = tools.call("chief_cap_template", args)
        val step = TemplateConversation.of(out) ?: throw ChiefError.unreadable("chief_cap_template")
        // An act begins the conversation: its turn leaves with the id that lets
        // it leave again, or the next turn speaks to nobody.
        post(act == null || step.conversationId != null) { "an act begins the conversation" }
        return step
    }

    /** Places made under one of the person's keys. */
    suspend fun madeWith(keyId: String): MadeWith {
        pre(keyId.isNotEmpty() && keyId.length <= 40) { "a key, by its id" }
        // The same tool as the gallery, asked by key instead of by query.
        val out = tools.call("chief_cap_gallery", ChiefJson.objectOf("keyId" to keyId))
        val service = ChatJson.text(get(get(out, "key"), "service"))
            ?: throw ChiefError.unreadable("chief_cap_gallery")
        // A missing service or card list throws, but missing offers leave an empty list.
        val rows = get(out, "cards").array ?: throw ChiefError.unreadable("chief_cap_gallery")
        // The client bounds the lists itself: three ready cards, four offers.
        val cards = rows.mapNotNull { GalleryCard.of(it) }.filter { it.ready }.take(3)
        val offersRaw = get(out, "offers").array ?: emptyList()
        val offers = offersRaw.mapNotNull { el ->
            val card = GalleryCard.of(el)
            val url = ChatJson.text(get(el, "startUrl"))
            // An offer without a start URL is dropped, even when its card reads.
            if (card != null && url != null) KeyOffer(card, url) else null
        }.take(4)
        val made = MadeWith(service, cards, offers)
        // A budget as the type sees it: three cards, four offers, no more.
        check(
            ContractKind.POSTCONDITION,
            made.cards.size <= 3 && made.offers.size <= 4,
        ) { "up to three, and four offers" }
        return made
    }

    /**
     * Start a build of a place from words and a chosen template and its
     * conversation.
     */
    suspend fun adapt(
        words: String,
        label: String,
        templateId: String,
        conversationId: String,
    ): RunStart {
        // Words run up to 4,000 characters; the label is cut to 200, never refused.
        pre(words.isNotBlank() && words.length <= 4000) { "the person's words" }
        pre(templateId.isNotEmpty() && conversationId.isNotEmpty()) {
            "the template and its conversation"
        }
        // A place adapted from the library keeps a week by default.
        val args = ChiefJson.objectOf(
            "request" to words,
            "label" to label.take(200),
            "ttlSeconds" to 7 * 24 * 3600,
            "template" to mapOf("id" to templateId, "conversation" to conversationId),
        )
        // The week sent is 7 × 24 × 3600 = 604,800 seconds.
        val built = asRun(args)
        val out = tools.call("chief_cap_author", built)
        return RunStart.of(out)
    }
}
