/*
 * Holds twenty-five values and acts as a two-argument composable function that passes them,
 * followed by composer and changed, on to chatPartsBody4.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.ThreadVoiceTranscript

import androidx.compose.runtime.Composer

/**
 * The four nullable callbacks are passed through unchanged, null included, and all fields are
 * fixed at construction.
 */
internal class ChatPartsLambda4(
    private val title: String, private val subtitle: String?,
    private val count: Int, private val label: String,
    private val onClick: () -> Unit, private val enabled: Boolean, private val selected: Boolean,
    private val expanded: Boolean, private val loading: Boolean, private val onEdit: (() -> Unit)?,
    private val onDelete: (() -> Unit)?,
    private val onShare: (() -> Unit)?,
    private val onOpen: (() -> Unit)?,
    private val items: List<ai.selrira.chief.client.places.ThreadJournalEntry>,
    private val transcript: ThreadVoiceTranscript?,
    private val onSelect: (String, Int?) -> Unit, private val mode: Int,
    private val sections: List<FilingDraftTransportSection>, private val tags: List<String>,
    private val note: String?,
    private val hint: String?,
    private val width: Int,
    private val height: Int,
    private val padding: Int,
    private val extra: Int,
) : Function2<@ParameterName(name = "composer") Composer?, @ParameterName(name = "changed") Int, Unit> {
    /**
     * The argument order must match chatPartsBody4's parameters exactly; only composer and changed
     * differ between calls.
     */
    override fun invoke(composer: Composer?, changed: Int) = chatPartsBody4(
        title, subtitle, count, label, onClick, enabled, selected, expanded, loading, onEdit, onDelete, onShare, onOpen, items, transcript, onSelect, mode, sections, tags, note, hint, width, height, padding, extra, composer, changed,
    )
}
