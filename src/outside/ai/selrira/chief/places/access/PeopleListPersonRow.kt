/*
 * Composable row content for one person: it collects the names of that person's spaces, a summary
 * built against the view's spaces, and two remembered callbacks, then draws them all through
 * PersonRow.
 */
package ai.selrira.chief.places.access

import ai.selrira.chief.client.ChiefApi
import ai.selrira.chief.client.places.AccessPerson
import ai.selrira.chief.client.places.AccessView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PeopleListPersonRow(
    private val spacesOf: (AccessPerson) -> Iterable<PersonSpace>,
    private val view: AccessView,
    private val model: AccessModel,
    private val api: ChiefApi,
) : @Composable (AccessPerson) -> Unit {
    @Composable
    override fun invoke(person: AccessPerson) {
        val list = spacesOf(person).map { it.name }
        val summary = PeopleRules.summary(person, view.spaces)
        // Keyed on model, api and person, so recomposition reuses the same suspend lambda until
        // one of them changes.
        val ask = remember(model, api, person) { suspend { model.askSame(api, person) } }
        val onOpen = remember(model, person) { { model.setPage(PeoplePage.Person(person.id)) } }
        PersonRow(person, list, summary, ask, onOpen)
    }
}
