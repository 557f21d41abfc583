package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.pre

/**
 * What is published: a cap, an address name, and an org to hold it, with an
 * optional public name and tags.
 */
data class CapPublishRequest(
    val capId: String,
    val name: String,
    val under: String,
    val publicName: String?,
    val askWrites: Boolean,
    val tags: List<String>,
) {
    init {
        // These mirror isName and the offer rules, so callers should validate input before
        // constructing.
        pre(capId.isNotEmpty() && capId.length <= 40 && CapPublishOffer.isName(name) && under.isNotEmpty()) {
            "a cap, an address name and an org"
        }
        pre(publicName == null || CapPublishOffer.isName(publicName, longest = 32)) {
            "a public name of lowercase letters, digits and hyphens"
        }
        pre(tags.size <= 10 && tags.all { it.isNotEmpty() && it.length <= 40 }) { "at most ten tags" }
    }

    companion object {
        /** Tags from comma-separated text: trimmed, lowercased, deduplicated, at most
         * ten, each at most forty characters. */
        fun tags(text: String): List<String> {
            val kept = LinkedHashSet<String>()
            // Order follows first appearance, and deduplication happens before the ten-tag cut.
            // For example, "A, a, b" gives ["a", "b"]. Words over forty characters are dropped,
            // not truncated.
            return text.split(',')
                .map { it.trim().lowercase() }
                .mapNotNull { word -> if (word.isEmpty() || word.length > 40 || !kept.add(word)) null else word }
                .take(10)
                .also { check(ContractKind.POSTCONDITION, it.size <= 10) { "at most ten tags" } }
        }
    }
}
