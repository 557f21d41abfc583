/*
 * Joins through a link and passes the server's answer back to the caller through a shared
 * reference.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpaceJoined
import ai.selrira.chief.client.places.SpacesApi
import kotlin.jvm.internal.Ref

/** Redeems a join link and records what it returned. */
suspend fun joinDone(api: SpacesApi, link: String, joinedRef: Ref.ObjectRef<SpaceJoined?>): String {
    val joined = api.join(link)
    joinedRef.element = joined
    // A waiting result means admins must approve first.
    return if (joined.waiting) {
        "The space's admins are asked to let you in."
    } else {
        "You're in the space."
    }
}
