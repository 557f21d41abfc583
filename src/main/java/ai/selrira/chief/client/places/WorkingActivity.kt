package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChiefApi

/** The spans the read covers: the words the reading uses, and nothing more. */
val WORKING_SPANS = listOf("now", "1d", "7d", "30d", "90d")

/** A space named by its id: a ULID in the daemon's alphabet. */
@JvmField
val SPACE_ID = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

/**
 * Every access builds a new WorkingActivityApi over the same tools client.
 */
val ChiefApi.workingActivity: WorkingActivityApi get() = WorkingActivityApi(tools)
