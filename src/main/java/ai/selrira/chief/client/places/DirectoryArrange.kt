/*
 * Builds the sections an arrange sheet draws and applies single arrange edits to a directory
 * layout. The arranged path filters the layout to drawable rows, then orders Pinned, each group
 * and the fixed lists through ordered and its three sorts. The applying path copies the layout
 * into a mutable Working, edits it, and snapshots it back, with landed, moved and frozen computing
 * Manual orders. Each step checks its own postconditions, and nothing persists between calls.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import java.text.Normalizer
import java.util.Locale

/**
 * The arrange sheet's layout logic:
 *
 * - [arranged] lays the drawable rows out into Pinned, the groups and the fixed lists, each section
 *   ordered by its sort.
 * - [applying] applies one arrange edit to a layout — place a row (pin, group, move), change a sort,
 *   or set apart/together.
 *
 * Stateless; the only mutable thing is a local [Working] copy of the layout an edit is applied to.
 */
internal object DirectoryArrange {

    /**
     * A reorder's token: the version stored for the row joined to the version of its place in the order
     * of [target] ("-" where either is missing; Pinned has no order version).
     */
    fun token(layout: DirectoryLayout, rowKey: String, target: DirectorySectionKey): String {
        // The row key must pass DirectoryRows.placeable before any version is looked up.
        pre(DirectoryRows.placeable(rowKey)) { "a layout key" }
        // The row's stored version, or "-" when the layout stores none for it.
        val pins = layout.versions[rowKey] ?: "-"
        val order: String? = when {
            // Pinned keeps no order versions, so its half of the token is always "-".
            target == DirectorySectionKey.Pinned -> null
            // A group named by the target but absent from the layout also yields null, so that
            // half becomes "-".
            target is DirectorySectionKey.Group -> layout.groups.firstOrNull {
                it.groupId == target.groupId
            }?.orderVersions?.get(rowKey)

            else -> listState(layout, target).orderVersions[rowKey]
        }
        // For example, a stored version "7" and an order version "2" give "7:2", and a row with
        // neither gives "-:-".
        val result = "$pins:${order ?: "-"}"
        check(ContractKind.POSTCONDITION, DirectoryLayout.isToken(result)) { "the token's shape" }
        return result
    }

    /** The fixed list a row of [kind] rests in when it is neither pinned nor grouped. */
    fun homeOf(kind: DirectoryArrangeRow.Kind, agentsApart: Boolean): DirectorySectionKey = when (kind) {
        // Spaces never depend on the agents setting.
        DirectoryArrangeRow.Kind.SPACE -> DirectorySectionKey.Spaces
        // Agents have a list of their own only while agents are apart; otherwise they share
        // PeopleAndAgents.
        DirectoryArrangeRow.Kind.AGENT -> if (agentsApart) DirectorySectionKey.Agents else DirectorySectionKey.PeopleAndAgents
        else -> if (agentsApart) DirectorySectionKey.People else DirectorySectionKey.PeopleAndAgents
    }

    /** The fixed list the row with layout [key] rests in; null when [key] is no placeable key of a known kind. */
    fun homeOf(key: String, agentsApart: Boolean): DirectorySectionKey? {
        if (!DirectoryRows.placeable(key)) {
            return null
        } else {
            // The kind is the first whose wire name followed by a colon prefixes the key, so
            // "agent:x" resolves to AGENT.
            val kind = DirectoryArrangeRow.Kind.entries.firstOrNull { key.startsWith(it.wire + ":") }
            // A placeable key with no matching kind prefix has no home.
            return if (kind == null) return null else homeOf(kind, agentsApart)
        }
    }

    /** Whether [container] can hold [key]: Pinned never, a group any placeable key, a list only its own kinds. */
    fun fits(container: DirectorySectionKey, key: String): Boolean {
        if (!DirectoryRows.placeable(key)) {
            return false
        } else {
            when (container) {
                // Pinned is never reached through a placement check, so it takes no key here.
                DirectorySectionKey.Pinned -> return false
                is DirectorySectionKey.Group -> return true
                // Each fixed list accepts only keys carrying its own kind prefix.
                DirectorySectionKey.Spaces -> return key.startsWith("space:")
                DirectorySectionKey.People -> return key.startsWith("person:")
                DirectorySectionKey.Agents -> return key.startsWith("agent:")
                // The shared list takes both people and agents, matching homeOf when agents are
                // not apart.
                DirectorySectionKey.PeopleAndAgents -> return key.startsWith("person:") || key.startsWith("agent:")
            }
        }
    }

    /**
     * Compares by String.compareTo, which orders by UTF-16 code units, and folds the result to
     * exactly -1, 0 or 1.
     */
    private fun byUnits(first: String, second: String): Int {
        val cmp = first.compareTo(second)
        return if (cmp < 0) -1 else if (cmp > 0) 1 else 0
    }

    /** Newest activity first, rows without any after those with it; ties broken by key. */
    private fun recentFirst(row: DirectoryArrangeRow, other: DirectoryArrangeRow): Int {
        // A row with activity sorts before one without, because the null side returns early.
        if (row.at != other.at) {
            val at = row.at ?: return 1
            val otherAt = other.at ?: return -1
            // A later timestamp sorts first, so the newest activity leads.
            return if (at > otherAt) -1 else 1
        } else {
            // Equal timestamps, including both missing, fall back to key order, which keeps the
            // order total and repeatable.
            return byUnits(row.key, other.key)
        }
    }

    /**
     * Code points that sortKey trims from either end of the folded title.
     */
    private val WHITE_SPACE: Set<Int> = setOf(
        0x0009, 0x000A, 0x000B, 0x000C, 0x000D, 0x0020, 0x0085, 0x00A0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003,
        0x2004, 0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000,
    )

    /**
     * The arrange A-Z key: a leading `@` dropped, each code point lowercased, canonical decomposition with
     * non-spacing marks dropped, trimmed of the White_Space set above.
     */
    fun sortKey(title: String): String {
        // Only one leading "@" is dropped; any others stay part of the key.
        val source = if (title.startsWith("@")) title.substring(1) else title
        val lowered = StringBuilder()
        var offset = 0
        // Lowercases one code point at a time with Locale.ROOT, so each maps on its own and the
        // result does not depend on neighbouring characters or the device locale.
        while (offset < source.length) {
            val cp = source.codePointAt(offset)
            lowered.append(String(Character.toChars(cp)).lowercase(Locale.ROOT))
            offset += Character.charCount(cp)
        }
        // After NFD, accented letters become a base letter plus non-spacing marks, and the filter
        // removes those marks; for example "@Émile" gives "emile".
        val folded = Normalizer.normalize(lowered, Normalizer.Form.NFD)
            .codePoints()
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .toArray()
        // Trimming runs after the marks are dropped, so no mark left at an end can hide a
        // trimmable code point behind it.
        var start = 0
        var end = folded.size
        while (start < end && folded[start] in WHITE_SPACE) start++
        while (end > start && folded[end - 1] in WHITE_SPACE) end--
        val result = String(folded, start, end - start)
        // Holds when no non-spacing mark survives and neither end is a code point from the trimmed
        // set; an empty result passes.
        val clean = result.codePoints().noneMatch { Character.getType(it) == Character.NON_SPACING_MARK.toInt() } &&
            !(result.isNotEmpty() && (result.codePointAt(0) in WHITE_SPACE || result.codePointBefore(result.length) in WHITE_SPACE))
        check(ContractKind.POSTCONDITION, clean) { "no mark, no White_Space at either end" }
        return result
    }

    /**
     * Applies one arrange edit [change] to [current]. [held] are the keys a fixed list may take into a
     * Manual order frozen or extended by the edit.
     */
    fun applying(current: DirectoryLayout, change: DirectoryLayoutChange, held: Set<String>): DirectoryLayout {
        // Every edit works on a copy, so the passed layout is never changed.
        val working = Working(current)
        when (change) {
            is DirectoryLayoutChange.Sections -> {
                // An orgs change reuses change.agentsApart as the value of the orgs setting and
                // leaves the agents setting unchanged.
                if (change.orgs) {
                    working.orgsApart = change.agentsApart
                    val applied = working.layout()
                    post(applied.orgsApart == change.agentsApart && applied.agentsApart == current.agentsApart) { "the orgs setting as asked, the agents one kept" }
                    return applied
                } else {
                    // True only when agents go from together to apart, which is when People and
                    // Agents split out of the shared list.
                    val joining = !current.agentsApart && change.agentsApart
                    working.agentsApart = change.agentsApart
                    val shared = listState(current, DirectorySectionKey.PeopleAndAgents)
                    val inheritors = if (joining) listOf(DirectorySectionKey.People, DirectorySectionKey.Agents) else emptyList()
                    for (key in inheritors) {
                        val line = working.lists.first { it.list == key }
                        // A split list inherits the shared sort only while it still holds the
                        // defaults, RECENT with no positions, so an order chosen earlier is kept.
                        if (line.sort == DirectorySort.RECENT && line.positioned.isEmpty()) {
                            line.sort = shared.sort
                            // A Manual order is split by kind: a shared ["person:a","agent:b"]
                            // gives People ["person:a"] and Agents ["agent:b"].
                            if (shared.sort == DirectorySort.MANUAL) line.positioned = shared.positioned.filter { fits(key, it) }.toMutableList()
                        }
                    }
                    val applied = working.layout()
                    post(applied.agentsApart == change.agentsApart) { "the setting as asked" }
                    return applied
                }
            }
            is DirectoryLayoutChange.Sort -> {
                // A section the layout does not know leaves the layout as it was.
                if (!working.has(change.section)) return working.layout()
                val shown = change.shown
                // Switching to Manual with the shown order available freezes that order first, so
                // the rows keep their on-screen places instead of all becoming unplaced.
                if (change.sort == DirectorySort.MANUAL && working.sortOf(change.section) != DirectorySort.MANUAL && shown != null) {
                    working.setPositioned(change.section, frozen(shown, null, working.inSection(change.section, held)))
                }
                // The sort is set after freezing, because freezing only applies while the
                // section's sort is not yet Manual.
                working.setSort(change.section, change.sort)
                val applied = working.layout()
                // A fixed list's key has no group id, so the group lookup finds nothing and the
                // check reads the list state.
                val appliedSort = applied.groups.firstOrNull { it.groupId == change.section.groupId }?.sort ?: listState(applied, change.section).sort
                post(appliedSort == change.sort) { "the sort as asked" }
                return applied
            }
            is DirectoryLayoutChange.Move -> {
                val row = change.row
                // Before the row is placed, it is taken out of every other container, so it ends
                // up in only one.
                val to = change.to
                if (to != DirectorySectionKey.Pinned && row in working.pinned) {
                    working.pinned.remove(row)
                    // Leaving Pinned also drops the row's stored version.
                    working.versions.remove(row)
                }
                for (group in working.groups) {
                    // The row is kept in the target group and removed from every other group,
                    // together with its position, order version and stored version.
                    if (to != DirectorySectionKey.Group(group.groupId) && row in group.rows) {
                        group.rows.remove(row)
                        group.positioned.remove(row)
                        group.orderVersions.remove(row)
                        working.versions.remove(row)
                    }
                }
                val order: List<String>
                val afterKey: String?
                if (to != DirectorySectionKey.Pinned) {
                    // A target group that is not in the layout returns at this point.
                    if (!working.has(to)) return working.layout()
                    val targetGroup = working.groups.firstOrNull { DirectorySectionKey.Group(it.groupId) == to }
                    // A group's row list is kept sorted by key code units after each addition.
                    if (targetGroup != null && row !in targetGroup.rows) {
                        targetGroup.rows.add(row)
                        targetGroup.rows.sortWith { x, y -> byUnits(x, y) }
                    }
                    // A Sorted placement changes only membership; no Manual position is written
                    // and the afterKey check is skipped.
                    if (change.before == DirectoryBefore.Sorted) {
                        afterKey = null
                        order = emptyList()
                    } else {
                        // Built after the removals and the group addition above, so the predicate
                        // sees the row's new membership.
                        val inSection = working.inSection(to, held)
                        // Placing a row at a chosen spot needs Manual, so a sorted section is
                        // first frozen from the shown order without the moving row, then switched.
                        if (working.sortOf(to) != DirectorySort.MANUAL) {
                            val shownNow = change.shown
                            working.setPositioned(to, frozen(shownNow ?: emptyList(), row, inSection))
                            working.setSort(to, DirectorySort.MANUAL)
                        }
                        val beforeKey = change.before.key
                        // Lands the row before change.before, placing shown keys ahead of it if
                        // needed; triple.third is the key it lands before.
                        val triple = landed(working.positionedOf(to), row, beforeKey, change.shown ?: emptyList(), inSection)
                        afterKey = triple.third
                        order = triple.first
                        working.setPositioned(to, triple.first)
                    }
                } else {
                    val beforeKey = change.before.key
                    // Keys shown after the anchor are fallbacks for when the anchor itself is not
                    // pinned.
                    val afterOf = if (beforeKey != null) after(change.shown ?: emptyList(), beforeKey) else emptyList()
                    working.pinned = moved(working.pinned, row, beforeKey, afterOf).toMutableList()
                    // The next pinned key, or null when the row ends the list.
                    afterKey = working.pinned.getOrNull(working.pinned.indexOf(row) + 1)
                    order = working.pinned
                }
                val applied = working.layout()
                // For a fixed list, the row is expected to be neither pinned nor in any group; a
                // missing target group counts as reached.
                val reachable = when {
                    to == DirectorySectionKey.Pinned -> row in applied.pinned
                    to is DirectorySectionKey.Group -> applied.groups.firstOrNull { it.groupId == to.groupId }?.rows?.contains(row) ?: true
                    else -> row !in applied.pinned && applied.groupOf(row) == null
                }
                post(reachable) { "the row in the section named" }
                // The row must sit directly before the key it was landed before, when there is
                // one.
                post(afterKey == null || order.getOrNull(order.indexOf(row) + 1) == afterKey) { "right before where it lands" }
                return applied
            }
        }
    }

    /**
     * Orders [rows] by [sort]. In Manual the rows without a place in [positioned] lead, newest first, and
     * the rest follow in their stored order. Returns the ordered keys and how many rows lead.
     */
    fun ordered(rows: List<DirectoryArrangeRow>, sort: DirectorySort, positioned: List<String>): Pair<List<String>, Int> {
        // Keys must be distinct, because they index places and the ordered result.
        pre(rows.map { it.key }.toSet().size == rows.size) { "each row once" }
        val places = HashMap<String, Int>()
        for ((index, key) in positioned.withIndex()) {
            // Only the first position of a duplicated key counts.
            places.putIfAbsent(key, index)
        }
        val folded: Map<String, String> = when (sort) {
            // A-Z keys are folded once per row, not once per comparison.
            DirectorySort.AZ -> rows.associate { it.key to sortKey(it.title) }
            else -> emptyMap()
        }
        val lead: Int
        val list: List<DirectoryArrangeRow>
        when (sort) {
            DirectorySort.RECENT -> {
                lead = 0
                list = rows.sortedWith { a, b -> recentFirst(a, b) }
            }
            DirectorySort.AZ -> {
                lead = 0
                list = rows.sortedWith { a, b ->
                    val cmp = byUnits(folded[a.key]!!, folded[b.key]!!)
                    // Equal folded titles fall back to raw key order.
                    cmp.takeIf { it != 0 } ?: byUnits(a.key, b.key)
                }
            }
            DirectorySort.MANUAL -> {
                // Manual puts rows with no stored place first, newest first; for rows a, b, c with
                // positioned [c, a] the result is ([b, c, a], 1).
                val unplaced = rows.filter { it.key !in places }.sortedWith { a, b -> recentFirst(a, b) }
                lead = unplaced.size
                // Placed rows follow in the order of their first stored index; stored keys with no
                // row are skipped.
                list = unplaced + rows.filter { it.key in places }.sortedBy { places[it.key]!! }
            }
        }
        // The sorted list must hold every row exactly once.
        post(list.size == rows.size && list.map { it.key }.toSet().size == rows.size) { "each row once" }
        post((1 until list.size).all { i ->
            when (sort) {
                DirectorySort.RECENT -> recentFirst(list[i - 1], list[i]) <= 0
                DirectorySort.AZ -> byUnits(folded[list[i - 1].key]!!, folded[list[i].key]!!) <= 0
                DirectorySort.MANUAL -> {
                    // Leading unplaced rows follow recentFirst; the first placed row starts a new
                    // run and is not compared with the last unplaced one.
                    if (i < lead) {
                        recentFirst(list[i - 1], list[i]) <= 0
                    } else if (i == lead) {
                        true
                    } else {
                        // After the lead, stored places must strictly increase.
                        places[list[i - 1].key]!! < places[list[i].key]!!
                    }
                }
            }
        }) { "each sort in its order" }
        post(list.withIndex()
            .all { (index, row) -> (index < lead) == (sort == DirectorySort.MANUAL && row.key !in places) }) { "the unplaced rows lead, in Manual alone" }
        return list.map { it.key } to lead
    }

    /** [base] kept to the keys of the drawable (not hidden) [rows]; every group stays. */
    fun filteredTo(rows: List<DirectoryArrangeRow>, base: DirectoryLayout): DirectoryLayout {
        // Hidden rows are left out, so only drawable keys stay in the layout.
        val drawable = rows.filter { !it.hidden }.map { it.key }.toSet()
        val result = base.keeping { it in drawable }
        // The check allows groups to be emptied but not removed.
        post(result.pinned.all { it in drawable } && result.groups.all { g -> g.rows.all { it in drawable } } && result.groups.size == base.groups.size) { "only drawable rows, every group kept" }
        return result
    }

    /** The stored state of [list], or a fresh one when the layout has none. */
    internal fun listState(layout: DirectoryLayout, list: DirectorySectionKey): DirectoryListState = layout.lists.firstOrNull { it.list == list } ?: DirectoryListState(list)

    /**
     * The sections the sheet draws: Pinned, each group, then the fixed lists, with hidden rows left out
     * and every drawable row in exactly one section.
     */
    fun arranged(rows: List<DirectoryArrangeRow>, base: DirectoryLayout): List<DirectorySection> {
        pre(rows.map { it.key }.toSet().size == rows.size) { "each row once" }
        // Filtering is applied again to confirm it is idempotent; only arranging is used
        // afterwards.
        val arranging = filteredTo(rows, base)
        val again = filteredTo(rows, arranging)
        post(again.pinned == arranging.pinned && again.groups.map { it.rows } == arranging.groups.map { it.rows }) { "filtering twice is filtering once" }
        val drawable = rows.filter { !it.hidden }
        val drawableByKey = drawable.associateBy { it.key }
        // A pinned row is drawn only in Pinned, even if a group also lists it.
        val pinnedKeys = arranging.pinned.toSet()
        val grouped = arranging.groups.flatMap { group -> group.rows.filter { it !in pinnedKeys } }.toSet()
        // Pinned keeps its stored order and has no sort.
        val sections = mutableListOf(DirectorySection(DirectorySectionKey.Pinned, rows = arranging.pinned))
        for (group in arranging.groups) {
            // Group keys with no drawable row are skipped.
            val groupRows = group.rows.filter { it !in pinnedKeys }.mapNotNull { drawableByKey[it] }
            val (keys, lead) = ordered(groupRows, group.sort, group.positioned)
            sections.add(DirectorySection(DirectorySectionKey.Group(group.groupId), group.name, group.sort, keys, lead))
        }
        // The fixed lists follow the agents setting: three lists when apart, two when together.
        val lists = if (base.agentsApart) {
            listOf(DirectorySectionKey.Spaces, DirectorySectionKey.People, DirectorySectionKey.Agents)
        } else {
            listOf(DirectorySectionKey.Spaces, DirectorySectionKey.PeopleAndAgents)
        }
        // The one list whose section leads with Chief, flagged through the last DirectorySection
        // argument.
        val leader = if (base.agentsApart) DirectorySectionKey.Agents else DirectorySectionKey.PeopleAndAgents
        for (key in lists) {
            val state = listState(base, key)
            // A list takes the drawable rows that are neither pinned nor grouped and whose home
            // for the current setting is this list.
            val listRows = drawable.filter { it.key !in pinnedKeys && it.key !in grouped && homeOf(it.kind, base.agentsApart) == key }
            val (keys, lead) = ordered(listRows, state.sort, state.positioned)
            sections.add(DirectorySection(key, null, state.sort, keys, lead, key == leader))
        }
        // The collected sections must hold every drawable row exactly once and nothing else.
        val placed = sections.flatMap { it.rows }
        post(placed.size == drawable.size && placed.toSet().size == drawable.size && placed.all { it in drawableByKey }) { "every drawable row in exactly one section, and nothing else" }
        // Pinned comes first and the fixed lists come last in their set order, with exactly one
        // section flagged to lead with Chief.
        post(sections[0].key == DirectorySectionKey.Pinned && sections.takeLast(lists.size).map { it.key } == lists && sections.count { it.leadsWithChief } == 1) { "the built-in sections in their order, Chief leading one" }
        post(sections.all { section ->
            when (val key = section.key) {
                DirectorySectionKey.Pinned -> true
                is DirectorySectionKey.Group -> section.sort == arranging.groups.firstOrNull { it.groupId == key.groupId }?.sort
                else -> section.sort == listState(base, key).sort
            }
        }) { "each sort its stored one" }
        return sections
    }

    /**
     * A mutable copy of a layout for one edit; every collection is copied, so edits never reach
     * the source layout.
     */
    private class Working(layout: DirectoryLayout) {
        var pinned: MutableList<String> = layout.pinned.toMutableList()
        val versions: MutableMap<String, String> = layout.versions.toMutableMap()
        val groups: MutableList<Group> = layout.groups.map {
            Group(it.groupId, it.name, it.version, it.sort, it.rows.toMutableList(), it.positioned.toMutableList(), it.orderVersions.toMutableMap())
        }.toMutableList()
        /**
         * Holds a line for every fixed list key, with a fresh state for lists the layout does not
         * store, so lookups by list key find a line.
         */
        val lists: MutableList<Line> = DirectorySectionKey.lists.map { key ->
            val state = listState(layout, key)
            Line(key, state.sort, state.positioned.toMutableList(), state.orderVersions.toMutableMap())
        }.toMutableList()
        var agentsApart: Boolean = layout.agentsApart
        var orgsApart: Boolean = layout.orgsApart

        /**
         * Takes a snapshot of pinned and grouped keys at call time, so it must be called after the
         * edit's removals and additions.
         */
        fun inSection(container: DirectorySectionKey, held: Set<String>): (String) -> Boolean {
            val pinned = this.pinned.toSet()
            val grouped = groups.flatMap { it.rows }.toSet()
            val groupId = container.groupId
            if (groupId != null) {
                // A group takes exactly its current rows; a group that is not found takes nothing.
                val rows = groups.firstOrNull { it.groupId == groupId }?.rows?.toSet() ?: emptySet()
                return { it in rows }
            }
            // A fixed list takes a key only when it is held, fits the list, and is neither pinned
            // nor grouped.
            return { it in held && fits(container, it) && it !in pinned && it !in grouped }
        }

        /**
         * Falls back to an empty order for an unknown container.
         */
        fun positionedOf(container: DirectorySectionKey): List<String> = container.groupId?.let { id -> groups.firstOrNull { it.groupId == id }?.positioned } ?: lists.firstOrNull { it.list == container }?.positioned ?: emptyList()

        fun setPositioned(container: DirectorySectionKey, keys: List<String>) {
            val groupId = container.groupId
            if (groupId != null) {
                // An unknown container is ignored silently.
                groups.firstOrNull { it.groupId == groupId }?.positioned = keys.toMutableList()
            } else {
                lists.firstOrNull { it.list == container }?.positioned = keys.toMutableList()
            }
        }

        fun setSort(container: DirectorySectionKey, sort: DirectorySort) {
            val groupId = container.groupId
            if (groupId != null) {
                groups.firstOrNull { it.groupId == groupId }?.sort = sort
            } else {
                lists.firstOrNull { it.list == container }?.sort = sort
            }
        }

        /**
         * An unknown container reads as RECENT, the same default the split in applying checks for.
         */
        fun sortOf(container: DirectorySectionKey): DirectorySort = container.groupId?.let { id -> groups.firstOrNull { it.groupId == id }?.sort } ?: lists.firstOrNull { it.list == container }?.sort ?: DirectorySort.RECENT

        /**
         * Copies into immutable collections, so later edits to this Working cannot change a
         * returned layout.
         */
        fun layout(): DirectoryLayout = DirectoryLayout(
            pinned.toList(),
            groups.map { DirectoryGroup(it.groupId, it.name, it.rows.toList(), it.version, it.sort, it.positioned.toList(), it.orderVersions.toMap()) },
            versions.toMap(),
            lists.map { DirectoryListState(it.list, it.sort, it.positioned.toList(), it.orderVersions.toMap()) },
            agentsApart,
            orgsApart,
        )

        /**
         * A group must exist in this layout; a fixed list key is always valid.
         */
        fun has(container: DirectorySectionKey): Boolean = container.groupId?.let { id -> groups.any { it.groupId == id } } ?: container.isList

        /**
         * Mutable mirror of a stored group, with rows, positions and order versions editable in
         * place.
         */
        class Group(
            val groupId: String,
            val name: String,
            val version: String?,
            var sort: DirectorySort,
            val rows: MutableList<String>,
            var positioned: MutableList<String>,
            val orderVersions: MutableMap<String, String>,
        )

        /**
         * Mutable mirror of one fixed list's stored state.
         */
        class Line(val list: DirectorySectionKey, var sort: DirectorySort, var positioned: MutableList<String>, val orderVersions: MutableMap<String, String>)
    }

    /**
     * Lands [key] in the Manual order [positioned], right before [before] or the first key shown after it
     * that the section takes (at the end when there is none). When that key has no place yet, the keys
     * shown ahead of the first placed one are placed first. Returns the new order, the newly placed keys
     * and the key it landed before.
     */
    fun landed(
        positioned: List<String>,
        key: String,
        before: String?,
        shown: List<String>,
        inSection: (String) -> Boolean,
    ): Triple<List<String>, List<String>, String?> {
        pre(positioned.toSet().size == positioned.size) { "each placed key once" }
        // The moving key is removed first, so it is never counted as already placed.
        val rest = positioned.filter { it != key }
        val restSet = rest.toSet()
        // The landing target is the anchor or the first key shown after it that the section takes,
        // skipping the moving key; with no anchor the row goes to the end.
        val target = before?.let { cursor ->
            (listOf(cursor) + after(shown, cursor)).firstOrNull { it != key && inSection(it) }
        }
        val newRows = buildList {
            // A target with no place yet cannot anchor a move, so shown keys up to the first
            // placed one are placed ahead of the existing order.
            if (target != null && target !in restSet) {
                val cut = shown.indexOfFirst { it in restSet }
                // For example, with positioned [x], shown [a, b, x], key k and before b, the cut
                // is at x, so a and b are placed and the order becomes [a, k, b, x].
                val onScreen = (if (cut < 0) shown else shown.take(cut)).distinct()
                addAll(onScreen.filter { it != key && it !in restSet && inSection(it) })
                // The target is appended when it was not among the keys before the cut.
                if (target !in this) add(target)
            }
        }
        // The new keys go ahead of the existing order, which matches where they appeared on
        // screen.
        val placed = moved(newRows + rest, key, target)
        post(placed.size == rest.size + newRows.size + 1 && newRows.none { it in restSet }) { "every placed key, the new ones and the moved row, each once" }
        // With no target the key must end the order; otherwise it must sit directly before the
        // target.
        post(if (target == null) placed.last() == key else placed.getOrNull(placed.indexOf(key) + 1) == target) { "the moved row right before where it lands" }
        return Triple(placed, newRows, target)
    }

    /** [order] with [key] moved right before the first of [before] and [next] it holds, or to the end. */
    fun moved(order: List<String>, key: String, before: String?, next: List<String> = emptyList()): List<String> {
        val result = order.filter { it != key }.toMutableList()
        val resultSet = result.toSet()
        // The first candidate already in the order wins; for example, moved([a, b, c], a, "z",
        // [c]) gives [b, a, c].
        val target = (listOf(before) + next).firstOrNull { it != null && it != key && it in resultSet }
        // With no candidate in the order, the key is appended at the end.
        val index = if (target != null) result.indexOf(target) else result.size
        result.add(index, key)
        post(result.size == order.count { it != key } + 1 && result[index] == key && (target == null || result[index + 1] == target)) { "the key once, right before where it lands" }
        return result
    }

    /**
     * Keys after the first occurrence of key; empty when key is null or not in the list.
     */
    private fun after(list: List<String>, key: String?): List<String> = list.indexOf(key).takeIf { it >= 0 }?.let { list.drop(it + 1) } ?: emptyList()

    /** A Manual order frozen from [shown]: each key once, in shown order, without [row] and the keys [placeable] rejects. */
    fun frozen(shown: List<String>, row: String?, placeable: (String) -> Boolean): List<String> {
        // Keeps only the first occurrence of each key; for example, shown [a, b, a, c] with row b
        // gives [a, c].
        val order = shown.distinct().filter { it != row && placeable(it) }.toMutableList()
        val place = HashMap<String, Int>()
        for ((index, key) in shown.withIndex()) {
            place.putIfAbsent(key, index)
        }
        // Checks that the kept keys keep the order of their first shown index.
        post(order.indices.all { i -> order[i] != row && (i == 0 || place[order[i - 1]]!! < place[order[i]]!!) }) { "in shown's order, without the moving row" }
        return order
    }
}
