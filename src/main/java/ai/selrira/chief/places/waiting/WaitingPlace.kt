package ai.selrira.chief.places.waiting

import kotlin.text.Regex

// The compiled pattern that matches the managed review setup path with its access step.
@JvmField
val managedReviewPath =
    Regex("^/agents/[0-9a-fA-F-]{36}/setup\\?step=access(?:&request=[0-9a-fA-F-]{36}#protocol-requests)?$")
