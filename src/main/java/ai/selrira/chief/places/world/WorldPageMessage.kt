/*
 * Defines a closed set of immutable variants that share an id; because the interface is sealed, a
 * `when` over it can be exhaustive, so adding a variant makes every such match handle it.
 */
package ai.selrira.chief.places.world

import kotlinx.serialization.json.JsonObject

/**
 * Messages read from the world page: facts it reports and focus intents it
 * asks for.
 */
sealed interface WorldPageMessage {
    /**
     * Every variant overrides this, so code holding only a WorldPageMessage can read the id
     * without first matching on the variant.
     */
    val id: String

    data class Ready(
        override val id: String,
        val renderer: String,
    ) : WorldPageMessage

    data class Open(
        override val id: String,
        val target: WorldOpen,
    ) : WorldPageMessage

    data class Select(
        override val id: String,
        val subject: String?,
    ) : WorldPageMessage

    data class BackState(
        override val id: String,
        val canGoBack: Boolean,
        val depth: Long,
    ) : WorldPageMessage

    data class Seen(
        override val id: String,
        val revision: String,
        val positions: JsonObject?,
    ) : WorldPageMessage

    data class Drawn(
        override val id: String,
        val revision: String,
        val firstFrameMs: Long,
        val readyMs: Long,
    ) : WorldPageMessage

    data class Failed(
        override val id: String,
        val code: String,
        val words: String,
    ) : WorldPageMessage

    /**
     * Carries its own requestId beside the shared id; subject is required here, while cursor may
     * be null.
     */
    data class FocusRequest(
        override val id: String,
        val requestId: String,
        val subject: String,
        val cursor: String?,
    ) : WorldPageMessage
}
