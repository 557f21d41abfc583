package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Directory: loads the cap directory. */
suspend fun loadDirectory(api: CapsApi) = CapsModel.attempt { api.directory() }
