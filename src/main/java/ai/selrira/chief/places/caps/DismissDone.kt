package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.CapSuggestion
import ai.selrira.chief.client.places.CapsApi

/** Dismiss the suggestion. */
suspend fun dismissDone(api: CapsApi, suggestion: CapSuggestion) = api.dismiss(suggestion.id)
