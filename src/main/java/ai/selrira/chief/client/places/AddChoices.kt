/*
 * Turns Chief's JSON answer for adding an agent into an AddChoices value, then gives flattened
 * views of it. `of` reads groups, spaces and levels, skipping entries whose required text is
 * absent and filling optional fields with fallbacks. A missing or non-array "groups" is the only
 * case that throws. `rows` flattens groups with their folds, and `harnessComputer` searches that
 * list in order.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson.text
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import kotlinx.serialization.json.JsonElement

/**
 * What Chief offers when adding an agent: groups of rows, the spaces to place
 * it in and the levels it may have there. Entries missing a required field
 * are skipped.
 */
data class AddChoices(
    val spaceId: String?,
    val spaceName: String?,
    val question: String?,
    val groups: List<AddGroup>,
    val spaces: List<AddSpaceRow>,
    val levels: List<AddLevel>,
) {
    companion object {
        fun of(value: JsonElement): AddChoices {
            // A missing or non-array rows field gives an empty list, and rows for which AddRow.of
            // returns null are dropped.
            fun rows(array: JsonElement?) =
                (array.array ?: emptyList()).mapNotNull(AddRow::of)

            // Untitled groups are skipped, but the groups array itself is required; without it the
            // whole answer is unreadable.
            val groups = value.get("groups").array?.mapNotNull { g ->
                val title = text(g.get("title")) ?: return@mapNotNull null
                AddGroup(
                    title,
                    rows(g.get("rows")),
                    text(g.get("summary")),
                    (g.get("folds").array ?: emptyList()).mapNotNull { fd ->
                        AddFold(text(fd.get("title")) ?: return@mapNotNull null, rows(fd.get("rows")))
                    },
                )
            } ?: throw ChiefError.unreadable("Add an agent")
            // A space is kept only with a spaceId that SpacesApi.isId accepts and a name.
            val spaces = (value.get("spaces").array ?: emptyList()).mapNotNull { s ->
                val id = text(s.get("spaceId"))?.takeIf { SpacesApi.isId(it) } ?: return@mapNotNull null
                val name = text(s.get("name")) ?: return@mapNotNull null
                // line falls back to the name and with to an empty string; given is set only when
                // the field reads as true.
                AddSpaceRow(id, name = name,
                    with = text(s.get("with")) ?: "", active = text(s.get("active")),
                    line = text(s.get("line")) ?: name,
                    given = s.get("given").bool == true)
            }
            val levels = (value.get("levels").array ?: emptyList()).mapNotNull { l ->
                val level = text(l.get("level")) ?: return@mapNotNull null
                // A level without levelName shows its key: {"level":"here"} gives AddLevel("here",
                // "here", "").
                AddLevel(level, text(l.get("levelName")) ?: level, text(l.get("words")) ?: "")
            }
            val space = value.get("space")
            return AddChoices(text(space.get("spaceId")), text(space.get("name")),
                text(space.get("question")), groups, spaces, levels)
        }
    }

    /** Every row of every group, its folds' rows included. */
    fun rows(): List<AddRow> = groups.flatMap { g -> g.rows + g.folds.flatMap { it.rows } }

    /** The first non-blank computer a row's harness names, or null. */
    fun harnessComputer(): String? = rows().firstNotNullOfOrNull { row ->
        val computer = row.harness?.computer
        // Blank computer names are passed over, so a later row's non-blank name can win.
        if (computer.isNullOrBlank()) null else computer
    }
}
