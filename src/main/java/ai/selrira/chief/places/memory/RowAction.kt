package ai.selrira.chief.places.memory

import ai.selrira.chief.contract.pre
import ai.selrira.chief.theme.ButtonKind

/** One choice on a row. */
class RowAction(
    val title: String,
    val kind: ButtonKind,
    val enabled: Boolean,
    val perform: () -> Unit,
) { init { pre(title.isNotEmpty()) { "a choice says what it does" } } }
