/*
 * Decodes the server's waiting-room JSON into one immutable Waiting snapshot, dropping or
 * defaulting fields it cannot read instead of failing. The companion's `of` is the entry point. It
 * walks groups, then items, then folds, and shares mutable id sets so item ids and fold ids stay
 * unique across every group. It then reads the answered, cleared, count, gaps and paths sections
 * and checks uniqueness postconditions. Each smaller decoder returns null for an unusable entry,
 * which its caller drops, and the computed properties build counted and uncounted views from the
 * decoded groups on each read.
 */
package ai.selrira.chief.client.places

import ai.selrira.chief.client.ChatJson
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.OrgIds
import ai.selrira.chief.client.get
import ai.selrira.chief.client.array
import ai.selrira.chief.client.bool
import ai.selrira.chief.client.int
import ai.selrira.chief.client.string
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The one answer the mobile Waiting Room paints from.
 *
 * [of] rejects an answer without groups. Everything else is clamped,
 * deduped by id, and decoded tolerantly: a field that does not read
 * drops its entry (or falls back to a default) instead of failing.
 * An action only becomes a tool write when it carries a valid tool
 * name and an input object and no link; otherwise it stays a link or
 * is dropped.
 */
class Waiting(
    /** Null when the server sends an explicit null count. */
    val count: Int?,
    val groups: List<WaitingGroup>,
    val answered: List<WaitingAnswered>,
    val gaps: List<String>,
    val unreadable: Int,
    val askLess: String,
    /** The server reports that it clamped the queue. */
    val truncated: Boolean,
    val cleared: List<WaitingCleared>,
) {
    init {
        // A null count is treated as zero here, so only an explicit negative fails. `of` passes
        // either a count clamped to 0..100_000 or a sum of list sizes, so decoded answers always
        // meet this.
        pre((count ?: 0) >= 0 && unreadable >= 0) { "counts are not negative" }
    }

    /**
     * Recomputed on every read by summing item lists across groups, in group order.
     */
    val shown: Int get() = groups.sumOf { it.items.size }

    /**
     * Flattens folds in group order and is rebuilt on each access.
     */
    val folds: List<WaitingFold> get() = groups.flatMap { it.folds }

    /**
     * The same groups with only their counted items, each keeping only
     * the folds that still name one of them. Empty groups drop.
     */
    val countedGroups: List<WaitingGroup> get() {
        // For example, a group with items a (counted), b (uncounted) and c (counted) becomes [a,
        // c], with folds narrowed against {a, c}. A group holding only uncounted items is dropped.
        val narrowed = groups.map { g ->
            val counted = g.items.filter { it.counted }
            val kept = counted.map { it.id }.toSet()
            // Id, title and note carry over unchanged; only items and folds are narrowed.
            WaitingGroup(
                id = g.id,
                title = g.title,
                items = counted,
                note = g.note,
                folds = g.folds.mapNotNull { it.narrowed(kept) },
            )
        }.filter { it.items.isNotEmpty() }
        // Holds because the filter only removes groups whose counted list is already empty, and
        // those contribute zero to both sides.
        post(narrowed.sumOf { it.items.size } == groups.sumOf { g -> g.items.count { it.counted } }) {
            "every counted item once"
        }
        return narrowed
    }

    /** Every fold narrowed to the uncounted items of its own group. */
    val uncountedFolds: List<WaitingFold> get() = groups.flatMap { g ->
        val kept = g.items.filter { !it.counted }.map { it.id }.toSet()
        // Each group's kept set is built separately, so a fold is only ever narrowed against
        // uncounted items of its own group; folds for which `narrowed` returns null are dropped.
        g.folds.mapNotNull { it.narrowed(kept) }
    }

    /**
     * Same items the counted view excludes, in group order.
     */
    val uncounted: List<WaitingItem> get() = groups.flatMap { g -> g.items.filter { !it.counted } }

    companion object {
        /**
         * A short copy string the server controls: trimmed, and null
         * when it is empty or longer than [max].
         */
        fun words(raw: JsonElement?, max: Int = 2_000): String? {
            // Trimming happens before the checks, so "  hi  " yields "hi" (2 characters) and a
            // whitespace-only value becomes empty and returns null.
            val text = raw.string?.trim() ?: return null
            return if (text.isEmpty() || text.length > max) null else text
        }

        /**
         * A path that can leave this app, or it is not one. Same-site
         * only: no scheme, no protocol-relative slashes, no space or
         * control character.
         */
        fun path(raw: JsonElement?): String? {
            val value = raw.string ?: return null
            if (!value.startsWith("/")) return null
            // Rejects "//host" and "/\host", which would leave the site despite the leading slash.
            if (value.startsWith("//") || value.startsWith("/\\")) return null
            if (value.length > 2_000) return null
            if (value.any { it.isWhitespace() || it.isISOControl() }) return null
            return value
        }

        /**
         * Both the field name and an options array are required. The 50-entry cap applies to raw
         * entries, so unreadable options still use up slots. An option's label falls back to its
         * value, and a choice with no usable options is dropped.
         */
        fun choice(raw: JsonElement?): WaitingChoice? {
            val field = words(get(raw, "field"), max = 80) ?: return null
            val arr = get(raw, "options").array ?: return null
            val options = arr.take(50).mapNotNull { opt ->
                val value = words(get(opt, "value"), max = 200) ?: return@mapNotNull null
                val label = words(get(opt, "label"), max = 200) ?: value
                value to label
            }
            if (options.isEmpty()) return null
            return WaitingChoice(
                field = field,
                label = words(get(raw, "label"), max = 200) ?: "Choose",
                options = options,
            )
        }

        fun action(raw: JsonElement?): WaitingAction? {
            // A label is the only hard requirement before the link or tool check.
            val label = words(get(raw, "label"), max = 200) ?: return null
            // Null when the value is missing or fails the same-site rules in `path`.
            val open = path(get(raw, "open"))

            val toolBlock = get(raw, "tool")
            val name = get(toolBlock, "name").string
                ?.takeIf { WaitingTool.NAME.matches(it) }
            val input = get(toolBlock, "input") as? JsonObject
            // A valid link wins: an action carrying both a valid `open` and a valid tool becomes a
            // link and its tool is discarded.
            val tool = if (open == null && name != null && input != null) {
                WaitingTool(name = name, input = input)
            } else null
            // With neither a link nor a tool, the action has nothing to do and is dropped.
            if (open == null && tool == null) return null

            // Any missing or unknown style falls back to PLAIN.
            val style = when (get(raw, "style").string) {
                "primary" -> WaitingAction.Style.PRIMARY
                "quiet" -> WaitingAction.Style.QUIET
                else -> WaitingAction.Style.PLAIN
            }
            // The id falls back to the label, so two id-less actions with the same label share an
            // id; nothing here dedupes them.
            val id = (words(get(raw, "id"), max = 200) ?: label)
            // Only a write can be HELD; holdability never survives onto a
            // link. Absent means not holdable.
            val holdable = tool != null && (
                get(raw, "holdable").bool == true || get(raw, "hold").bool == true)
            // Only a literal boolean true sets this; anything else reads as false.
            val more = get(raw, "more").bool == true
            // A choice is decoded only for tool writes, so links never carry one.
            val choose = if (tool != null) choice(get(raw, "choose")) else null
            return WaitingAction(
                id = id,
                label = label,
                style = style,
                open = open,
                tool = tool,
                holdable = holdable,
                more = more,
                choose = choose,
            )
        }

        /**
         * Never returns null: a missing name becomes "" and an unknown or missing kind becomes
         * OTHER.
         */
        fun who(raw: JsonElement?): WaitingWho {
            val name = words(get(raw, "name"), max = 200) ?: ""
            val kind = when (get(raw, "kind").string) {
                "person" -> WaitingWho.Kind.PERSON
                "connection" -> WaitingWho.Kind.CONNECTION
                "agent" -> WaitingWho.Kind.AGENT
                "chief" -> WaitingWho.Kind.CHIEF
                "space" -> WaitingWho.Kind.SPACE
                else -> WaitingWho.Kind.OTHER
            }
            return WaitingWho(name = name, kind = kind)
        }

        fun item(raw: JsonElement?): WaitingItem? {
            // An id and a title are required; every other field is optional or defaulted.
            val id = words(get(raw, "id"), max = 400) ?: return null
            val title = words(get(raw, "title")) ?: return null
            // The cap of 20 applies to raw actions before invalid ones are dropped.
            val acts = (get(raw, "actions").array ?: emptyList<JsonElement>())
                .take(20).mapNotNull { action(it) }
            // A missing or non-boolean marker means counted.
            val counted = get(raw, "counted").bool ?: true
            // `place` is read only for counted items, so an uncounted item never keeps a place
            // even when the server sends one.
            return WaitingItem(
                id = id,
                kind = (words(get(raw, "kind"), max = 80) ?: ""),
                who = who(get(raw, "who")),
                title = title,
                detail = words(get(raw, "detail")),
                at = ChatJson.date(get(raw, "at")),
                href = path(get(raw, "href")),
                actions = acts,
                card = card(get(raw, "card")),
                heldUntil = ChatJson.date(get(raw, "heldUntil")),
                counted = counted,
                place = if (counted) place(get(raw, "place")) else null,
                dueAt = ChatJson.date(get(raw, "dueAt")),
                org = org(get(raw, "org")),
                why = words(get(raw, "why")),
            )
        }

        fun org(raw: JsonElement?): WaitingOrg? {
            // Reads fields directly from the object; the id must pass `OrgIds.valid` and the name
            // must read, or there is no org.
            if (raw !is JsonObject) return null
            val id = raw["id"].string?.takeIf { OrgIds.valid(it) } ?: return null
            val name = words(raw["name"], max = 200) ?: return null
            return WaitingOrg(id, name)
        }

        fun place(raw: JsonElement?): WaitingPlaceRef? {
            val conversation = words(get(raw, "conversationId"), max = 210) ?: return null
            // `words` trims only the ends, so this rejects inner whitespace in the conversation
            // id.
            if (conversation.any { it.isWhitespace() }) return null
            // An unknown or unreadable row is dropped, never failed.
            val row = words(get(raw, "rowKey"), max = 80)
                ?.takeIf { it == "chief" || DirectoryRows.placeable(it) }
            // A place survives with a null rowKey when the row is rejected; only the conversation
            // id is mandatory.
            return WaitingPlaceRef(
                conversationId = conversation,
                discussionId = words(get(raw, "discussionId"), max = 210),
                rowKey = row,
            )
        }

        /**
         * `available` holds the group's item ids not yet claimed by an earlier fold and is shared
         * across that group's folds, while `foldIds` is shared across all groups. For example,
         * with available {a, b, c}, itemIds [a, b, x] keep [a, b] and leave {c}. A second fold
         * asking only for [b] then gets nothing and is dropped.
         */
        fun fold(
            raw: JsonElement?,
            available: MutableSet<String>,
            foldIds: MutableSet<String>,
        ): WaitingFold? {
            val id = words(get(raw, "id"), max = 400) ?: return null
            val title = words(get(raw, "title"), max = 400) ?: return null
            // Checked before any items are claimed, so a duplicate fold id consumes nothing.
            if (id in foldIds) return null
            val raws = get(raw, "itemIds").array ?: return null
            val requested = raws.take(200).mapNotNull { words(it, max = 400) }.distinct()
            val itemIds = requested.filter { it in available }
            if (itemIds.isEmpty()) return null
            // Sets change only after the fold is accepted, so a rejected fold leaves both sets
            // untouched and its id can still be used later.
            available.removeAll(itemIds.toSet())
            foldIds.add(id)
            // At most ten raw actions are read; `kind` defaults to "item" and `review` needs a
            // literal true.
            val acts = (get(raw, "actions").array ?: emptyList<JsonElement>())
                .take(10).mapNotNull { action(it) }
            return WaitingFold(
                id = id,
                kind = (words(get(raw, "kind"), max = 40) ?: "item"),
                who = who(get(raw, "who")),
                title = title,
                oldestAt = ChatJson.date(get(raw, "oldestAt")),
                itemIds = itemIds,
                actions = acts,
                review = get(raw, "review").bool == true,
            )
        }

        fun card(raw: JsonElement?): WaitingCard? {
            val value = raw as? JsonObject ?: return null
            // `pill` and `asked` are required. Lines are capped at six raw entries before
            // filtering, and `warn` is set only by the exact tone "warn".
            val pill = words(value["pill"], max = 80) ?: return null
            val asked = words(value["asked"], max = 400) ?: return null
            val lines = (value["lines"].array ?: emptyList<JsonElement>())
                .take(6).mapNotNull { words(it, max = 400) }
            return WaitingCard(
                pill = pill,
                warn = value["tone"].string == "warn",
                lines = lines,
                quote = words(value["quote"], max = 400),
                asked = asked,
            )
        }

        fun answered(raw: JsonElement?): WaitingAnswered? {
            val id = words(get(raw, "id"), max = 400) ?: return null
            val title = words(get(raw, "title")) ?: return null
            return WaitingAnswered(
                id = id,
                title = title,
                answer = words(get(raw, "answer"), max = 400),
                at = ChatJson.date(get(raw, "at")),
                href = path(get(raw, "href")),
                undo = action(get(raw, "undo")),
            )
        }

        fun cleared(raw: JsonElement?): WaitingCleared? {
            val id = words(get(raw, "id"), max = 400) ?: return null
            val title = words(get(raw, "title")) ?: return null
            // The note is read from the "words" field and is required.
            val note = words(get(raw, "words"), max = 400) ?: return null
            val open = (get(raw, "actions").array ?: emptyList<JsonElement>())
                .take(4).mapNotNull { action(it) }
            return WaitingCleared(
                id = id,
                title = title,
                who = words(get(raw, "who"), max = 200),
                words = note,
                href = path(get(raw, "href")),
                bringBack = open.firstOrNull { it.tool != null },
            )
        }

        fun of(answer: JsonElement): Waiting {
            // Missing or non-array groups is the only failure here; every other section falls back
            // to empty or a default.
            val rawGroups = get(answer, "groups").array
                ?: throw ChiefError.unreadable("GET /api/v1/waiting")

            // Item ids are deduped across every group, and so are fold
            // ids; every dropped item is counted as unreadable.
            val availableItems = mutableSetOf<String>()
            // Spans all groups, so a fold id used in one group is rejected in every later one.
            val seenFolds = mutableSetOf<String>()
            var deduped = 0
            // At most 12 groups, and at most 200 raw items in each, are read.
            val groups = rawGroups.take(12).mapNotNull { g ->
                val raws = (get(g, "items").array ?: emptyList<JsonElement>()).take(200)
                val items = raws.mapNotNull { item(it) }
                    .filter { i -> availableItems.add(i.id) }
                // Counts both undecodable and duplicate entries. For example, 5 raw items with 1
                // unreadable and 1 duplicate leave 3 items and add 2.
                deduped += raws.size - items.size
                val title = words(get(g, "title"), max = 80) ?: run {
                    // A titleless group never mounts, so its items
                    // vanish; keep that loss visible in `unreadable`.
                    deduped += items.size
                    return@mapNotNull null
                }
                // A fold may only group items of its own group.
                val available = items.map { it.id }.toMutableSet()
                val folds = (get(g, "folds").array ?: emptyList<JsonElement>())
                    .take(50).mapNotNull { fold(it, available, seenFolds) }
                WaitingGroup(
                    id = words(get(g, "id"), max = 80) ?: title,
                    title = title,
                    items = items,
                    note = words(get(g, "note"), max = 400),
                    folds = folds,
                )
            }

            val answeredIds = mutableSetOf<String>()
            // First occurrence wins for repeated ids, after capping at 50 raw entries.
            val answered = (get(answer, "answeredToday").array ?: emptyList<JsonElement>())
                .take(50).mapNotNull { Waiting.answered(it) }
                .filter { answeredIds.add(it.id) }

            val clearedIds = mutableSetOf<String>()
            // Cleared entries sit under "cleared" then "items", capped at 100 raw entries and
            // deduped by id.
            val cleared = (get(get(answer, "cleared"), "items").array
                ?: emptyList<JsonElement>())
                .take(100).mapNotNull { Waiting.cleared(it) }
                .filter { clearedIds.add(it.id) }

            val shown = groups.sumOf { it.items.size }
            // An explicit null stays null; a missing or out-of-range count
            // falls back to the loaded total plus what was dropped.
            val count = get(answer, "count").let { raw ->
                if (raw is JsonNull) null
                else raw.int?.takeIf { it in 0..100_000 }
                    ?: (shown + deduped)
            }

            val gaps = (get(answer, "gaps").array ?: emptyList<JsonElement>())
                .take(10).mapNotNull { words(it, max = 400) }
            // Falls back to "/sharing/people" when the server's path is missing or fails `path`.
            val askLess = path(get(get(answer, "paths"), "askLess"))
                ?: "/sharing/people"
            // A missing or non-boolean marker reads as not clamped.
            val truncated = get(answer, "truncated").bool == true

            val waiting = Waiting(
                count = count,
                groups = groups,
                answered = answered,
                gaps = gaps,
                unreadable = deduped,
                askLess = askLess,
                truncated = truncated,
                cleared = cleared,
            )
            val itemIds = waiting.groups.flatMap { it.items }.map { it.id }
            // Guaranteed by the shared `availableItems` set in group decoding.
            post(itemIds.toSet().size == waiting.shown) { "each waiting item once" }
            val foldIds = waiting.folds.map { it.id }
            // Guaranteed by `seenFolds`, which every group's fold decoding shares.
            post(foldIds.toSet().size == waiting.folds.size) { "each fold once" }
            return waiting
        }
    }
}
