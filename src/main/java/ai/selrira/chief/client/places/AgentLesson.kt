package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.pre

import java.time.Instant

import kotlinx.serialization.json.JsonElement

/** One lesson an agent has been taught through a specific piece of user feedback. */
class AgentLesson(
    /** The feedback that taught this lesson, by id. */
    val feedbackId: String,
    /** Which revision of the feedback taught it. */
    val revision: Int,
    /** The feedback's current revision. */
    val currentRevision: Int,
    /** Whether the feedback is still active. */
    val feedbackActive: Boolean,
    /** The user's own message. */
    val feedback: String,
    /** The lesson proper, in the agent's words. */
    val lesson: String,
    /** How the agent read this feedback. */
    val interpretation: String?,
    /** The lesson's state; live when the answer gives none. */
    val state: String,
    /** Whether this lesson applies to every agent rather than this one. */
    val forAllAgents: Boolean,
    /** When the lesson was answered. */
    val answeredAt: Instant?,
    /** The o/ handle of the lesson in the agent's memory, if any. */
    val handle: String?,
) {
    init {
        pre(AgentsPlaceApi.isUuid(feedbackId) && revision >= 1 && currentRevision >= revision
            && lesson.isNotBlank()) { "a lesson of a revision of feedback, in words" }
        pre(handle == null || AgentFact.HANDLE.matches(handle)) { "a lesson in memory by its o/ handle" }
    }

    /** A lesson is pinned to the feedback revision that taught it. */
    val id: String get() = "$feedbackId:$revision"

    companion object {
        fun of(value: JsonElement): AgentLesson? {
            // The camelCase key wins and the snake_case key is the fallback; an id failing isUuid
            // drops the lesson.
            val feedbackId = (get(value, "feedbackId") ?: get(value, "feedback_id")).string
                ?.takeIf(AgentsPlaceApi::isUuid) ?: return null
            val revision = get(value, "revision").int?.takeIf { it >= 1 } ?: return null
            // A current revision below the lesson's drops the lesson instead of failing init.
            // Revision 2 with a current revision of 3 passes.
            val currentRevision = (get(value, "currentRevision") ?: get(value, "current_revision"))
                .int?.takeIf { it >= revision } ?: return null
            // A blank lesson is dropped; feedback may be empty but must be present.
            val lesson = get(value, "lesson").string?.takeIf { it.isNotBlank() } ?: return null
            val feedback = get(value, "feedback").string ?: return null
            return AgentLesson(
                feedbackId = feedbackId.lowercase(),
                revision = revision,
                currentRevision = currentRevision,
                feedbackActive = (get(value, "feedbackState") ?: get(value, "feedback_state")).string == "active",
                feedback = feedback,
                lesson = lesson,
                interpretation = get(value, "interpretation").string,
                state = get(value, "state").string ?: "live",
                forAllAgents = (get(value, "forAllAgents") ?: get(value, "for_all_agents")).bool == true,
                answeredAt = AgentsPlaceApi.time((get(value, "answeredAt") ?: get(value, "answered_at")).string),
                handle = get(value, "handle").string?.takeIf { AgentFact.HANDLE.matches(it) },
            )
        }
    }
}
