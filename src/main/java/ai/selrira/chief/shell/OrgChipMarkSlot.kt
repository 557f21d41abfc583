/*
 * Fills the mark slot with an org's mark, named by its title.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.client.places.WorkOrg
import androidx.compose.runtime.Composable

@Composable
internal fun OrgChipMarkSlot(org: WorkOrg) {
    MarkSlot(mark = org.mark, name = org.title)
}
