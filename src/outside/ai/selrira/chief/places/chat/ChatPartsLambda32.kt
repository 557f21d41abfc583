/*
 * Holds sixteen values and acts as a two-argument composable function that passes them, followed
 * by composer and changed, on to chatPartsBody32.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.ThreadOperationalAlert
import ai.selrira.chief.client.places.ThreadRunEntry
import ai.selrira.chief.client.places.ThreadRunSummary
import ai.selrira.chief.client.places.ThreadVoiceTranscript

import androidx.compose.runtime.Composer

/**
 * All fields are fixed at construction, so every invoke passes the same values, and only composer
 * and changed vary between calls.
 */
internal class ChatPartsLambda32(
    private val text: String, private val index: Int,
    private val items: List<ai.selrira.chief.client.places.ThreadOperation>,
    private val alert: ThreadOperationalAlert?,
    private val entry: ThreadRunEntry,
    private val api: ChiefApi,
    private val summary: ThreadRunSummary,
    private val onSelect: (String, Int?) -> Unit,
    private val onAction: (ThreadOperationalAlert) -> Unit,
    private val transcript: ThreadVoiceTranscript?,
    private val onRetry: (String, Int?) -> Unit,
    private val subtitle: String?,
    private val onDismiss: () -> Unit,
    private val mode: Int,
    private val count: Int,
    private val limit: Int,
) : Function2<@ParameterName(name = "composer") Composer?, @ParameterName(name = "changed") Int, Unit> {
    /**
     * The argument order here must match chatPartsBody32's parameter order, with composer and
     * changed last.
     */
    override fun invoke(composer: Composer?, changed: Int) = chatPartsBody32(
        text, index, items, alert, entry, api, summary, onSelect, onAction, transcript, onRetry, subtitle, onDismiss, mode, count, limit, composer, changed,
    )
}
