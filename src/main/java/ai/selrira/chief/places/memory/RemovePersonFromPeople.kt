/*
 * Suspending extension on ProjectsModel that hands the person straight to removePerson.
 */
package ai.selrira.chief.places.memory

import ai.selrira.chief.client.places.ProjectPerson

suspend fun ProjectsModel.removePersonFromPeople(person: ProjectPerson) { removePerson(person) }
