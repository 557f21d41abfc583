package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapPendingChange
import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.CheckReceipt
import ai.selrira.chief.client.places.ImproveStep
import ai.selrira.chief.client.places.TryForm
import ai.selrira.chief.client.places.TryInputProblem
import ai.selrira.chief.contract.pre
import kotlinx.coroutines.Job

class CapsModel {
  var api: CapsApi? = null

  // The page read started for a change under review; a newer change cancels it.
  var reviewJob: Job? = null

  /** A builder reply that wrote a change puts that change under review and re-reads the page. */
  suspend fun settled(item: CapItem, chat: BuilderChat) {
    val api = api ?: return
    val written = chat.answer?.let { ImproveStep.of(it) } as? ImproveStep.Written ?: return
    // Replies for a cap no longer chosen, or arriving while another action runs, are dropped.
    if (chosen?.capId != item.capId || acting || working) return
    val change = written.change
    reviewJob?.cancel()
    reviewJob = null
    // Only a try of an earlier change is cleared; a try of the live cap stays.
    if (tried?.versionId != null) tried = null
    reviewing = CapPendingChange(change.versionId, change.title, change.request, change.byAgent, null)
    review = CapsPart.Ready(change)
    val capId = item.capId
    if (capId == null) {
      checkInvariant()
      return
    }
    val paged = attempt { api.getCapPaged(capId) }
    if (paged is CapsOutcome.Value) {
      // The read suspends, so the page is set only if the same cap is still chosen.
      if (chosen?.capId == capId) page = CapsPart.Ready(paged.value)
    }
    checkInvariant()
  }

  /** Sends each distinct answer of a cap's check, stopping at the first refusal. */
  suspend fun checkFine(item: CapItem, answers: List<Int>) {
    pre(item.capId != null && answers.isNotEmpty() && answers.all { it >= 0 }) { "answers of a cap's check" }
    val capId = item.capId ?: return
    val api = api ?: return
    if (acting || working) return
    // The check held for this cap wins over the page's receipt; with neither, nothing is sent.
    val asked = checked?.check?.takeIf { checked?.capId == capId }
      ?: page.value?.check?.receipt
      ?: return
    checkProblem = null
    var last: CheckReceipt? = null
    // Duplicates are sent once: answers [2, 2, 5] send 2, then 5.
    for (answer in answers.distinct()) {
      val done = sent { api.answerCheck(capId, asked, answer) }
      when (done) {
        is CapsOutcome.Value -> last = done.value
        is CapsOutcome.Refused -> {
          checkProblem = done.error.message
          break
        }
      }
    }
    if (chosen?.capId != capId) return
    val now = checked
    // The last receipt replaces the held check only if it is still the same check, so a newer
    // check read meanwhile is kept.
    if (last != null && now != null && now.capId == capId && now.check.checkedAt == last.checkedAt) {
      checked = now.copy(check = last)
    }
    reread(api, capId)
    checkInvariant()
  }

  /** The guest page of a cap, or null when it cannot be had. */
  suspend fun guestPage(item: CapItem): String? {
    val capId = item.capId ?: return null
    val api = api ?: return null
    return when (val done = attempt { api.guestPage(capId) }) {
      is CapsOutcome.Value -> done.value
      is CapsOutcome.Refused -> {
        checkProblem = done.error.message
        null
      }
    }
  }

  suspend fun reread(api: CapsApi, capId: String) {
    val paged = attempt { api.getCapPaged(capId) }
    if (paged is CapsOutcome.Value) {
      if (chosen?.capId == capId) page = CapsPart.Ready(paged.value)
    }
  }

  /** Tries an operation of a live cap, or of the change under review when [versionId] is given. */
  suspend fun tryIt(item: CapItem, form: TryForm, inputs: Map<String, String>, versionId: String?) {
    pre(item.kind == CapItem.Kind.MADE && item.capId != null && item.state.isLive()) { "a live cap the person made" }
    pre(versionId == null || reviewing?.versionId == versionId) { "a change tried is the one under review" }
    val capId = item.capId ?: return
    val api = api ?: return
    if (acting || working) return
    // Input the form rejects becomes a failed try without calling the api.
    val input = try {
      form.input(inputs)
    } catch (problem: TryInputProblem) {
      tried = CapTry(capId, versionId, form.operation, null, problem.message)
      checkInvariant()
      return
    }
    tried = null
    val done = sent { api.tryIt(capId, form, input, versionId) }
    if (chosen?.capId == capId) {
      // If a different change came under review during the send, the result is dropped.
      if (versionId != null && reviewing?.versionId != versionId) {
        checkInvariant()
        return
      }
      val worked = done is CapsOutcome.Value
      tried = when (done) {
        is CapsOutcome.Value -> CapTry(capId, versionId, form.operation, done.value, null)
        is CapsOutcome.Refused -> CapTry(capId, versionId, form.operation, null, done.error.message)
      }
      // A live cap's try may change its page; a reviewed change's does not.
      if (versionId == null && worked) reread(api, capId)
    }
    checkInvariant()
  }
}
