package ai.selrira.chief.places.caps

import ai.selrira.chief.client.places.TryField
import ai.selrira.chief.client.places.TryForm
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check

/** The words the try uses. */
object CapTryWords {

    /**
     * Every wording here turns on form.reads: a reading form only looks up, any other acts for
     * real.
     */
    fun reach(form: TryForm): String = if (form.reads) "Only reads" else "Really does it"

    fun button(form: TryForm): String = if (form.reads) "Look it up" else "Do it for real"

    fun worked(form: TryForm): String =
        if (form.reads) {
            "It worked. This is what an agent would get:"
        } else {
            "Done, for real. This is what an agent would get:"
        }

    fun label(field: TryField): String {
        val text = if (field.required) field.label else "${field.label} (optional)"

        // An optional field "Date" reads "Date (optional)"; either way the text starts with the
        // label, as checked.
        check(ContractKind.POSTCONDITION, text.startsWith(field.label)) {
            "the field's label"
        }

        return text
    }

    /**
     The placeholder is the field's label, with a hint of how to write the value for
     dates, date-times and lists.
     */
    fun placeholder(field: TryField): String =
        when (field.kind) {
            "datetime" -> "${label(field)}, as YYYY-MM-DD HH:MM"
            "list" -> "${label(field)}, one per line"
            "date" -> "${label(field)}, as YYYY-MM-DD"
            else -> label(field)
        }
}
