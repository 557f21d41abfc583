/*
 * Suspends on the projects API's about-you call and returns its result unchanged.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectsApi

suspend fun fetchAboutYou(api: ProjectsApi) = api.aboutYou()
