/*
 * Turns a JSON plan for applying one level, "here" or "memory", across up to 20 spaces into a
 * value object with one Row per space. The companion's of reads the wire, shortens each text,
 * drops rows that lack a spaceId or space name and keeps only the first row for a repeated
 * spaceId. It also fills in defaults for person, agent and levelName. The init blocks then check
 * the same bounds through pre. Equality and hashing compare every field by value.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.get
import ai.selrira.chief.contract.pre
import kotlinx.serialization.json.JsonElement

class AllSpacesPlan(
    val person: String,

    val agent: String,

    val level: String,

    val levelName: String,

    val said: String,

    val applied: Boolean,

    val spaces: List<Row>
) {
    init {
        // A known level with a name, what was said, and at most 20 spaces, each named once.
        pre(level in LEVELS && levelName.isNotEmpty() && said.isNotEmpty() && spaces.size <= 20) { "Here or Memory, said, at most 20 spaces" }
        // Comparing the set size with the list size catches repeated ids: a, b, a gives 2 against
        // 3; of filters out such repeats before it builds the plan.
        pre(spaces.map { it.spaceId }.toSet().size == spaces.size) { "each space once" }
    }

    class Row(

        val spaceId: String,

        val space: String,

        val nowName: String?,

        val changes: Boolean,

        val after: String?,

        val failed: String?
    ) {
        init {
            pre(spaceId.isNotEmpty() && space.isNotEmpty()) { "a space, named" }
        }

        /**
         * Row equality is what lets AllSpacesPlan compare its spaces lists, in order, by value.
         */
        override fun equals(other: Any?): Boolean = this === other || (other is Row && spaceId == other.spaceId && space == other.space && nowName == other.nowName && changes == other.changes && after == other.after && failed == other.failed)

        override fun hashCode(): Int {
            var result = spaceId.hashCode()
            result = 31 * result + space.hashCode()
            result = 31 * result + (nowName?.hashCode() ?: 0)
            result = 31 * result + changes.hashCode()
            result = 31 * result + (after?.hashCode() ?: 0)
            result = 31 * result + (failed?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "Row(spaceId=$spaceId, space=$space, nowName=$nowName, changes=$changes, after=$after, failed=$failed)"
    }

    override fun equals(other: Any?): Boolean = this === other || (other is AllSpacesPlan && person == other.person && agent == other.agent && level == other.level && levelName == other.levelName && said == other.said && applied == other.applied && spaces == other.spaces)

    override fun hashCode(): Int {
        var result = person.hashCode()
        result = 31 * result + agent.hashCode()
        result = 31 * result + level.hashCode()
        result = 31 * result + levelName.hashCode()
        result = 31 * result + said.hashCode()
        result = 31 * result + applied.hashCode()
        result = 31 * result + spaces.hashCode()
        return result
    }

    override fun toString(): String = "AllSpacesPlan(person=$person, agent=$agent, level=$level, levelName=$levelName, said=$said, applied=$applied, spaces=$spaces)"

    companion object {
        /**
         * Shared by of and init, so a level that of accepts also passes pre.
         */
        val LEVELS = listOf("here", "memory")
        fun of(value: JsonElement): AllSpacesPlan? {
            // A missing level reads as the empty string, which is not in LEVELS, so of returns
            // null rather than building a plan.
            val level = ChatJson.text(value["level"]).orEmpty().takeIf { it in LEVELS } ?: return null
            val said = ChatJson.text(value["said"])?.take(4000) ?: return null
            val spaces =
                value["spaces"].array ?: return null
            // A plan names each space once, even when the wire repeats one; the first row wins.
            val seen = mutableSetOf<String>()
            // The list is cut to 20 before invalid rows are dropped, so rows past the twentieth
            // are never read: 25 wire rows with 3 lacking a spaceId yield at most 17 rows.
            val plan =
                spaces.take(20).mapNotNull { vec ->
                    val id = ChatJson.text(vec["spaceId"])?.take(200) ?: return@mapNotNull null
                    val place =
                        ChatJson.text(vec["space"])?.take(200) ?: return@mapNotNull null
                    Row(
                        spaceId = id,
                        space = place,
                        nowName = ChatJson.text(vec["nowName"])?.take(40),
                        changes = vec["changes"].bool == true,
                        after = ChatJson.text(vec["after"])?.take(400),
                        failed = ChatJson.text(vec["failed"])?.take(400),
                    )
                }.filter { seen.add(it.spaceId) }
            // When levelName is absent, it is chosen from level: "memory" gives "Memory" and
            // "here" gives "Here".
            return AllSpacesPlan(
                person = ChatJson.text(value["person"])?.take(200) ?: "them",
                agent = ChatJson.text(value["agent"])?.take(200) ?: "Your agent",
                level = level,
                levelName = ChatJson.text(value["levelName"])?.take(40) ?: if (level == "memory") "Memory" else "Here",
                said = said,
                applied = value["applied"].bool == true,
                spaces = plan,
            )
        }
    }
}
