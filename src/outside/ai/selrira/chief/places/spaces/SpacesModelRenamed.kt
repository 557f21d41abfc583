/*
 * Wraps renameDiscussion as a SpacesApi extension that passes space, discussion and name straight
 * through.
 */
package ai.selrira.chief.places.spaces

import ai.selrira.chief.client.places.SpacesApi

suspend fun SpacesApi.renamedDiscussion(space: String, discussion: String, name: String) = renameDiscussion(space, discussion, name)
