/*
 * Builds the org chip's sentences by filling a name or label into fixed text, after each method
 * checks with pre that its argument is not empty.
 */
package ai.selrira.chief.shell

import ai.selrira.chief.contract.pre

/**
 * The words the org chip speaks.
 */
internal object OrgChipWords {
    fun belongs(name: String): String {
        pre(name.isNotEmpty()) { "an org's words" }
        return "What you make here belongs to $name."
    }

    fun madeIn(name: String): String {
        pre(name.isNotEmpty()) { "an org's words" }
        return "Made in $name."
    }

    fun described(label: String): String {
        pre(label.isNotEmpty()) { "the chip's words" }
        // The returned text ends with "Change" and no closing period, so "Acme" gives "Showing
        // Acme. Change".
        return "Showing $label. Change"
    }

    fun only(name: String): String {
        pre(name.isNotEmpty()) { "an org's words" }
        return "Only $name"
    }
}
