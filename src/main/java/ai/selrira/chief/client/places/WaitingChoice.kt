package ai.selrira.chief.client.places

import ai.selrira.chief.contract.pre

/** A labelled field with options to pick from. */
public class WaitingChoice(
    public val field: String,
    public val label: String,
    public val options: List<Pair<String, String>>
) {
    init {
        // A choice needs a name, a label and at least one option.
        pre(field.isNotEmpty() && label.isNotEmpty() && options.isNotEmpty()) { "a named field with options to pick from" }
    }
}
