package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapsApi

/** Improve: sends [words] for the cap, bound to [versionId] and [suggestionId]. */
suspend fun improve(api: CapsApi, capId: String, words: String, versionId: String?, suggestionId: String?) =
    api.improve(capId, words, versionId, suggestionId)
