/*
 * Builds a coroutine block that reads the org choice when launched.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.shell.OrgChoice
import kotlinx.coroutines.CoroutineScope

fun readOrgChoiceTask(orgs: OrgChoice): suspend CoroutineScope.() -> Unit = {
    orgs.read()
}
