package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

// Lists the author's runs.
suspend fun readRuns(api: CapsApi) = api.runs.list()
