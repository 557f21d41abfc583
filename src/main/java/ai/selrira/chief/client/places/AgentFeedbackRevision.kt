package ai.selrira.chief.client.places

import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.int
import ai.selrira.chief.client.obj
import ai.selrira.chief.client.string

import kotlinx.serialization.json.JsonElement

/**
 * One revision of an agent feedback entry. It is active when its `state` is `active`.
 */
class AgentFeedbackRevision(
  val id: String,
  val revision: Int,
  val state: String,
  val body: String,
  val correctedExample: String?,
  val context: Context?,
  val updatedAt: String?,
  val delivery: Delivery?,
  val response: Response?,
  val rule: Rule?,
  val briefInclusions: List<Inclusion>,
) {
  /**
   * Exact, case-sensitive match; any other state, including "Active", is inactive.
   */
  val isActive: Boolean get() = state == "active"

  /**
   * Where the feedback was given: cycle, item, conversation and message, with snapshots of the
   * item and the cycle.
   */
  class Context(
    val cycleId: String?,
    val itemId: String?,
    val conversationId: String?,
    val messageId: String?,
    val itemSnapshot: Snapshot?,
    val cycleSnapshot: Snapshot?,
  )

  class Snapshot(
    val title: String?,
    val body: String?,
    val report: String?,
    val reportOutcome: String?,
  )

  /**
   * Delivery state of the source cycle, with a label and, when given, the reason it is held.
   */
  class Delivery(val state: String?, val label: String?, val holdReason: String?, val cycleId: String?)

  /**
   * The response recorded for this revision. `interpretation` is always present; the lesson,
   * cycle and lesson memory are optional.
   */
  class Response(
    val interpretation: String,
    val lesson: String?,
    val cycleId: String?,
    val lessonMemory: LessonMemory?,
  )

  class LessonMemory(val handle: String?, val state: String?)

  /** The rule's text, state and author. */
  class Rule(val text: String, val state: String?, val author: String?)

  class Inclusion(
    val cycleId: String,
    val cycleSeq: Int?,
    val feedbackRevision: Int?,
  )

  companion object {
    fun of(element: JsonElement?): AgentFeedbackRevision? {
      // The entry is dropped (null) when id is missing or empty, or when revision, state or body
      // is missing; every other field is optional.
      val id = element["id"]?.string?.takeIf { it.isNotEmpty() } ?: return null
      val rev = element["revision"]?.int ?: return null
      val state = element["state"]?.string ?: return null
      val body = element["body"]?.string ?: return null
      val ctxEl = element["context"]
      // Context is built only when `context` is a JSON object; any other value gives null rather
      // than a Context of nulls.
      val ctx = ctxEl?.takeIf { it.obj != null }?.let { e ->
        Context(
          e["cycleId"]?.string,
          e["itemId"]?.string,
          e["conversationId"]?.string,
          e["messageId"]?.string,
          snapshot(e["itemSnapshot"]),
          snapshot(e["cycleSnapshot"]),
        )
      }
      val deliveryEl = element["delivery"]
      val delivery = deliveryEl?.takeIf { it.obj != null }?.let { e ->
        Delivery(e["state"]?.string, e["label"]?.string, e["holdReason"]?.string, e["cycleId"]?.string)
      }
      // A Response exists only when `interpretation` is a string; a lesson or lesson memory
      // without it is dropped. When both lesson memory keys are present, `lessonMemory` wins.
      val response = element["response"]["interpretation"]?.string?.let { interpretation ->
        Response(
          interpretation,
          element["response"]["lesson"]?.string,
          element["response"]["cycleId"]?.string,
          // Both spellings of the lesson memory key are accepted.
          (element["response"]["lessonMemory"] ?: element["response"]["lesson_memory"])
            ?.takeIf { it.obj != null }?.let { e ->
              LessonMemory(e["handle"]?.string, e["state"]?.string)
            },
        )
      }
      // Without a `text` string there is no Rule, even if state or author are given.
      val rule = element["rule"]["text"]?.string?.let { text ->
        Rule(text, element["rule"]["state"]?.string, element["rule"]["author"]?.string)
      }
      // Inclusions without a cycleId are skipped; a missing or non-array `briefInclusions` gives
      // an empty list.
      val includedCycles = element["briefInclusions"]?.array?.mapNotNull { item ->
        val cycleId = item["cycleId"]?.string ?: return@mapNotNull null
        Inclusion(cycleId, item["cycleSeq"]?.int, item["feedbackRevision"]?.int)
      } ?: emptyList()
      return AgentFeedbackRevision(
        id,
        rev,
        state,
        body,
        element["correctedExample"]?.string,
        ctx,
        element["updatedAt"]?.string,
        delivery,
        response,
        rule,
        includedCycles,
      )
    }

    fun snapshot(element: JsonElement?): Snapshot? {
      // Anything but a JSON object, including null, gives no snapshot.
      val object_ = element?.let { e -> e.takeIf { it.obj != null } } ?: return null
      return Snapshot(
        object_["title"]?.string,
        object_["body"]?.string,
        object_["report"]?.string,
        object_["reportOutcome"]?.string,
      )
    }
  }
}
