package ai.selrira.chief.places.memory

import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.MemoryProject
import ai.selrira.chief.client.places.ProjectsApi
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.places.PlaceRead
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Reads the newest briefs and week counts together and builds one summary per tracked project. */
internal suspend fun ProjectsModel.summarizeTracked(
  epoch: Long,
  tracked: List<MemoryProject>,
  source: ProjectsApi,
) {
  // The newest-brief read and the week tally run concurrently.
  val (read, week) =
    coroutineScope {
      val read = async { summarizeBrief(source) }
      val week = async { summarizeWeek(source) }
      // Awaiting both inside coroutineScope holds this pass until both reads finish; an exception
      // thrown by either cancels the other.
      read.await() to week.await()
    }
  // A newer summarize pass has started; drop this stale result.
  if (epoch != generation) return
  // A project absent from a successful brief read gets a null newest, unlike a failed read. With
  // duplicate project ids, associate keeps the last entry.
  val summarized =
    tracked.associate { project ->
      val newest =
        when (read) {
          is PlaceRead.Got -> read.got[project.id]?.let(TrackedSummary.Newest::Brief)
          // A failed read is not an empty project: mark it failed rather than leaving it blank.
          is PlaceRead.Failed -> TrackedSummary.Newest.Failed
        }
      // Counts taken from the tally are never marked breached here.
      val weekCount =
        when (week) {
          // A project missing from the tally gets no week count rather than 0.
          is PlaceRead.Got -> week.got[project.id]?.let { TrackedSummary.Week.Counted(it, more = false) }
          // A NOT_FOUND failure leaves the week count out; any other failure marks it failed.
          is PlaceRead.Failed ->
            if (week.error.code == ChiefError.Code.NOT_FOUND) null else TrackedSummary.Week.Failed
        }
      project.id to TrackedSummary(week = weekCount, newest = newest)
    }
  // Postcondition: the summaries and the tracked projects key the same set.
  check(ContractKind.POSTCONDITION, summarized.keys == tracked.map { it.id }.toSet()) { "a summary per tracked project" }
  // Published only after both the epoch and postcondition checks pass.
  summaries = summarized
}
