package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.DraftSaid
import ai.selrira.chief.client.places.RunLine
import ai.selrira.chief.client.places.SecurityDraft
import ai.selrira.chief.contract.pre

/** One drafting talk in a space: what was said, the streamed [lines] and the resulting [draft].
 *
 * [working]: the reply is still under way; [problem] is absent then. */
data class SpaceDraftTalk(
    val space: String?,
    val said: List<DraftSaid>,
    val lines: List<RunLine> = emptyList(),
    val working: Boolean = false,
    val problem: String? = null,
    val draft: SecurityDraft? = null
) {
    init {
        // Empty said is allowed only when a draft already exists.
        pre(said.isNotEmpty() || draft != null) {
            "a draft is asked for in words"
        }
        // While working, problem must stay null; a problem is set only once the reply has stopped.
        pre(!working || problem == null) {
            "under way, or stopped for a reason"
        }
    }
}
