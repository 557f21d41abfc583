package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.ListedRun

// Resumes improving a cap from the given run.
private class CapsPlaceResumeTask(
    private val model: CapsModel,
    private val capId: String,
    private val run: ListedRun,
) {
    /**
     * Only runId and request are taken from run; capId comes from the constructor.
     */
    suspend operator fun invoke() = model.resumeImproving(capId, run.runId, run.request)
}
