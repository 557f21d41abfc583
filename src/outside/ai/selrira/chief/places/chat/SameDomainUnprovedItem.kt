/*
 * Labels the group of people at the section's domain with a plain group label that has no click
 * action.
 */
package ai.selrira.chief.places.chat

import ai.selrira.chief.client.places.SameDomainSection
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SameDomainUnprovedItem(private val section: SameDomainSection) {

    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        // The section must be the Unproved variant here, or this cast throws ClassCastException.
        val unproved = section as SameDomainSection.Unproved
        val domain = unproved.domain
        GroupLabel("People at ${domain}")
    }
}
