/*
 * Pairs a blocked flag with its wording, which the precondition requires to be non-empty.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

data class OrgDeletion(val blocked: Boolean, val words: String) {
    init { pre(words.isNotEmpty()) { "the words for it" } }
}
