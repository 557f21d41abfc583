package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi
import ai.selrira.chief.client.places.ListedRun

/** Dismiss a listed run. */
suspend fun discardDone(api: CapsApi, run: ListedRun) = api.runs.dismiss(run.runId)
