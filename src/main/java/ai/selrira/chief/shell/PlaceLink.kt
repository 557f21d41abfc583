package ai.selrira.chief.shell

import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.post
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The chief places a link goes to.
 */
class PlaceLink private constructor(
    val place: Place,
    // a place's own subject: a room, an activity item, an agent slug
    val item: String?,
    // the account the link names, if any
    private val accountId: String?,
    // a discussion is only ever a space's.
    val space: String?,
    val discussion: String?,
    // the world page's addressing query.
    val worldSpace: String?,
    val worldSelection: String?,
    val worldView: String?,
    // Memory's two project pages.
    val projectsUnfiled: Boolean,
    // An Agents page address: a filing (`add/computer`, `add/app`, …),
    // a computer, a review, a setup page or a run.
    val agentsPage: String?,
    // a sheet the chat opens over itself
    val sheet: ChatLinkSheet?,
    // Waiting's reviewed use.
    val review: String?,
    // the Work board's scope.
    val board: BoardScope?,
    val boardView: String?,
    // a message a discussion should highlight once it loads
    val message: String?,
) {
    // A link that names no account matches every one.
    fun matches(userId: String?): Boolean =
        accountId == null || userId?.lowercase() == accountId.lowercase()

    /**
     * Every function here is static and keeps no state; the regex constants are the shared
     * vocabulary for board items, board views, project keys and message ids.
     */
    companion object {
        /**
         * A server's own chat-space citation: resolved only when it names
         * [server] and a message in a space.
         */
        fun spaceCitation(address: String, server: ChiefServer): PlaceLink? {
            // Addresses longer than 2,000 characters are refused before any parsing, the same cap
            // `forPath` uses.
            if (address.length > 2_000) return null

            val uri: URI
            try {
                // A string that java.net.URI rejects gives null rather than throwing.
                uri = URI(address)
            } catch (e: URISyntaxException) {
                return null
            }
            // An address with user info is refused, and so is one with no host, such as a relative
            // path.
            if (uri.rawUserInfo != null || uri.host == null) return null
            // The raw path is compared with its case intact, so `/Chat/spaces/` does not count as
            // a citation.
            if (uri.rawPath?.startsWith("/chat/spaces/") != true) return null
            // The origin is rebuilt from scheme and raw authority and must parse to a ChiefServer
            // equal to [server], so a citation to another server is refused.
            if (ChiefServer.parse("${uri.scheme}://${uri.rawAuthority}") != server) return null

            val appLink = forPath(
                path = (uri.rawPath ?: "") +
                    uri.rawQuery?.let { "?$it" }.orEmpty() +
                    uri.rawFragment?.let { "#$it" }.orEmpty(),
            ) ?: return null
            // The app link is parsed again to check what it names. In the example, the host `chat`
            // gives CONVERSATIONS and the path `spaces/s1` gives space `s1`.
            val destination = parse(appLink) ?: return null
            // Only a link with a conversation place, a space and a message is a citation; a plain
            // space link gives null.
            return if (
                destination.place == Place.CONVERSATIONS &&
                destination.space != null &&
                destination.message != null
            ) destination else null
        }

        /**
         * Turns a server path into the app's own `chief://` link, or null
         * when the app has no place for it. Every link it gives is one of
         * the app's link kinds can read.
         */
        fun forPath(path: String): String? {
            // a scheme-relative `//` path names another host.
            if (!path.startsWith("/") || path.startsWith("//") || path.length > 2_000) return null
            // Parse failures return null, like the other readers.
            val uri: URI
            try {
                uri = URI(path)
            } catch (e: URISyntaxException) {
                return null
            }
            // Any scheme or authority java.net.URI still finds means the path is not this
            // server's, so it is refused.
            if (uri.scheme != null || uri.rawAuthority != null) return null
            // Empty segments are dropped, so `/agents//computers` reads the same as
            // `/agents/computers`.
            val rawSegments = (uri.rawPath ?: "")
                .split("/")
                .filter { it.isNotEmpty() }
            // Raw segments are checked before decoding, so any `%`, `.` or other character outside
            // `plain`'s set rejects the whole path; only a leading `@` is allowed.
            if (rawSegments.any { plain(it.removePrefix("@")) == null }) return null
            // The first segment, lowercased, picks the branch below; a bare `/` has none and gives
            // null.
            val first = rawSegments.firstOrNull()?.lowercase() ?: return null
            // Tail segments keep their case. Only some branches lowercase what they compare or
            // copy.
            val tail = rawSegments.drop(1)
            // Query values are decoded pairs; a name given without `=` has a null value.
            val query = queryItems(uri.rawQuery)

            // The conversation is carried only when exactly one `conversation` parameter is given
            // and its value is plain.
            val conversation = query.singleOrNull { it.first == "conversation" }
                ?.second
                ?.let(::plain)
            // a project's page, carried onto the projects link.
            val project = query.singleOrNull { it.first == "project" }
                ?.second
                ?.takeIf { PROJECT_KEY.matches(it) }
                ?.let { "/$it" }
                .orEmpty()

            // the world page's addressing query, kept only when the world link reads it.
            val worldParams = listOf("spaceId", "selected", "view")
                .mapNotNull { name -> query.singleOrNull { it.first == name }?.second?.let { name to it } }
            // The world parameters are rebuilt in the fixed order spaceId, selected, view. Each is
            // the single occurrence of its name, and each value is URL-encoded.
            val worldQuery = if (worldParams.isEmpty()) "" else
                "?" + worldParams.joinToString("&") {
                    "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
                }
            val world = "chief://world$worldQuery".let { if (parse(it) != null) it else "chief://world" }

            val people = "chief://people" + query.singleOrNull { it.first == "space" }
                ?.second
                ?.let(::plain)
                ?.let { "?space=$it" }
                .orEmpty()

            // a `use-` fragment names the use Waiting should look for; an
            // anchor fragment names a settings section.
            val fragment = uri.rawFragment
            // A fragment `use-deploy` gives `deploy`; a fragment that is not plain after the
            // prefix gives null.
            val at = fragment
                ?.takeIf { it.startsWith("use-") }
                ?.let { plain(it.removePrefix("use-")) }
            // The same raw fragment is also checked against SettingsLink.ANCHOR, independently of
            // the `use-` check.
            val anchor = uri.rawFragment
                ?.takeIf { SettingsLink.ANCHOR.matches(it) }

            // the message to highlight, by query or by an `m-` fragment.
            val around = query.singleOrNull { it.first == "around" }?.second
                ?: uri.rawFragment?.takeIf { it.startsWith("m-") }?.removePrefix("m-")
            // An `around` query value takes precedence over an `m-` fragment, and only a
            // UUID-shaped value becomes `?message=`.
            val messageQuery = around
                ?.takeIf { UUID_PATH.matches(it) }
                ?.let { "?message=$it" }
                .orEmpty()

            // The board keeps only `space`, `view` and `item` from the query, and only with valid
            // values. Its only allowed tail is `yours`, in any case.
            fun board(): String? {
                // The board and Yours keep the same query parameters.
                if (tail.isNotEmpty() && tail.map { it.lowercase() } != listOf("yours")) return null
                // Kept parameters stay in their query order. For `view=LIST&space=s1&view=river`,
                // all three pass the filter.
                val kept = query.filter { (name, value) ->
                    when (name) {
                        "space" -> plain(value) != null
                        "view" -> value?.lowercase() in BOARD_VIEWS
                        "item" -> value?.let(BOARD_ITEM::matches) == true
                        else -> false
                    }
                }
                // `distinctBy` keeps the first of each name, so that example becomes
                // `view=list&space=s1`. The `!!` relies on the filter having accepted a view value
                // only when it is in BOARD_VIEWS.
                val params = kept
                    .distinctBy { it.first }
                    .joinToString("&") { (name, value) ->
                        // Only the view vocabulary is normalized.
                        val normalised = if (name == "view") value!!.lowercase() else value
                        "$name=$normalised"
                    }
                return "chief://board" +
                    (if (tail.isEmpty()) "" else "/yours") +
                    (if (params.isEmpty()) "" else "?$params")
            }

            fun bare(): String? = if (tail.isEmpty()) "chief://$first" else null

            // Both `/keys` and `/connections` go through this helper.
            fun folders(): String? = when {
                // Only a tail of exactly `folders` opens folders.
                tail == listOf("folders") -> "chief://folders"
                // A tail of one segment other than `folders` still gives connections; two or more
                // segments give null.
                tail.size > 1 -> null
                else -> "chief://connections"
            }

            // Each branch builds a candidate link or null; the candidate is checked by the readers
            // below.
            val link = when (first) {
                "activity" -> {
                    // Activity takes no tail. With `show=waiting` it becomes Waiting, and an `at`
                    // use name from a `use-` fragment narrows it to `waiting/uses/<name>`.
                    if (tail.isNotEmpty()) null
                    else if (query.any { it.first == "show" && it.second == "waiting" }) {
                        at?.let { "chief://waiting/uses/$it" } ?: "chief://waiting"
                    } else "chief://activity"
                }
                "agents" -> when {
                    tail == listOf("sessions") -> "chief://sessions"
                    tail == listOf("computers") -> "chief://computers"
                    tail == listOf("messages") || tail == listOf("sessions", "messages") ->
                        "chief://messages"
                    else -> "chief://agents" + tail.joinToString("") { "/$it" }
                }
                "under-way", "board", "working" -> board()
                "spaces" -> when {
                    tail.size <= 1 -> "chief://spaces" + tail.joinToString("") { "/$it" }
                    tail.size == 2 && tail[1] == "board" -> {
                        val item = query.singleOrNull { it.first == "item" }
                            ?.second
                            ?.takeIf(BOARD_ITEM::matches)
                            ?.lowercase()
                        "chief://board?space=${tail[0]}" +
                            if (item != null) "&item=$item" else ""
                    }
                    // A space's memory page keeps both path values as written.
                    tail.size == 3 && tail[1] == "memory" -> "chief://spaces/${tail[0]}/memory/${tail[2]}"
                    else -> null
                }
                "manage", "sessions" -> bare()
                "memory" -> when {
                    tail.isEmpty() -> "chief://memory"
                    tail == listOf("projects") -> "chief://projects$project"
                    tail == listOf("world") -> world
                    else -> null
                }
                "projects" -> when (tail.size) {
                    0 -> "chief://projects$project"
                    1 -> "chief://projects/${tail[0]}"
                    else -> null
                }
                "world" -> if (tail.isEmpty()) world else null
                "waiting" -> when {
                    tail.isEmpty() -> "chief://waiting"
                    tail.size == 2 && tail[0] == "uses" -> "chief://waiting/uses/${tail[1]}"
                    else -> null
                }
                "chat" -> when {
                    // With no tail, a plain `conversation` query opens that chat; otherwise the
                    // chat opens bare.
                    tail.isEmpty() -> conversation?.let { "chief://chat?conversation=$it" } ?: "chief://chat"
                    tail.firstOrNull() == "access" -> people
                    // Both `card` and `cards` name a card page.
                    tail.size == 2 && tail[0] in setOf("card", "cards") -> "chief://card/${tail[1]}"
                    tail == listOf("spaces") -> "chief://spaces"
                    // Space and discussion paths carry the highlight message from `around` or an
                    // `m-` fragment.
                    tail.size == 2 && tail[0] == "spaces" -> "chief://chat/spaces/${tail[1]}$messageQuery"
                    tail.size == 3 && tail[0] == "spaces" -> "chief://chat/spaces/${tail[1]}/${tail[2]}$messageQuery"
                    // A bare UUID after `/chat` is read as a conversation id and lowercased.
                    tail.size == 1 && UUID_PATH.matches(tail[0]) -> "chief://chat?conversation=${tail[0].lowercase()}"
                    else -> null
                }
                "keys", "connections" -> folders()
                "sharing" -> when {
                    tail.isEmpty() || tail == listOf("caps") -> "chief://caps"
                    tail.firstOrNull() == "people" -> people
                    else -> null
                }
                "caps" -> when {
                    tail.isEmpty() -> "chief://caps"
                    // The size-2 check comes before `tail == [mine]`. `mine/new` and
                    // `mine/questions` fall through to null, not to a cap page.
                    tail.size == 2 && tail[0] == "mine" && tail[1] !in setOf("new", "questions") -> "chief://caps/${tail[1]}"
                    tail == listOf("mine") -> "chief://caps"
                    else -> null
                }
                "account" -> when {
                    // `/account#billing` would give `settings?at=billing` if the anchor matches;
                    // with no anchor the section is `you`.
                    tail.isEmpty() -> "chief://settings?at=${anchor ?: "you"}"
                    tail == listOf("notifications") -> "chief://settings?at=notification-settings"
                    else -> null
                }
                "settings" -> when {
                    tail.isNotEmpty() -> null
                    // The `automation` anchor is sent to connections instead of a settings
                    // section.
                    anchor == "automation" -> "chief://connections"
                    else -> "chief://settings" + anchor?.let { "?at=$it" }.orEmpty()
                }
                else -> null
            }
            // only a link one of the app's link kinds reads is kept.
            val readable = if (
                link != null && (
                    CardLink.parse(link) != null ||
                        ConversationLink.parse(link) != null ||
                        WebLink.parse(link) != null ||
                        SettingsLink.parse(link) != null ||
                        parse(link) != null
                    )
            ) link else null
            // A candidate is kept only if at least one of the five readers accepts it. The check
            // then asserts, as a postcondition, that any kept link uses the app's own scheme.
            check(ContractKind.POSTCONDITION, readable == null || readable.startsWith("chief://")) {
                "a link of the app's own"
            }
            return readable
        }

        /**
         * Reads `chief://` and `chief-debug://` links.
         */
        fun parse(url: String): PlaceLink? {
            // Unparseable input gives null, never an exception.
            val uri: URI
            try {
                uri = URI(url)
            } catch (e: URISyntaxException) {
                return null
            }
            val scheme = uri.scheme?.lowercase()
            if (scheme !in setOf("chief", "chief-debug")) return null
            // When java.net.URI cannot read the authority as a server host, host is null and the
            // link is refused.
            val host = uri.host ?: return null
            var hostWord = host.lowercase()
            if (hostWord.isEmpty()) return null
            val query = queryItems(uri.rawQuery)

            // `chief://open` names its place in `destination`.
            if (hostWord == "open") {
                query.firstOrNull { it.first == "destination" }?.second?.let {
                    hostWord = it.lowercase()
                }
            }

            // The host word must be one of `placeFor`'s aliases.
            var place = placeFor(hostWord) ?: return null
            val raw = uri.rawPath ?: ""
            // Segments keep their case for values such as items; `lowered` is used only for
            // comparisons.
            var segments = raw.split("/").filter { it.isNotEmpty() }
            val lowered = segments.map { it.lowercase() }

            // the path refines the host's place.
            if (place == Place.AGENTS && lowered == listOf("computers")) place = Place.COMPUTERS
            if (place == Place.AGENTS && lowered == listOf("messages")) place = Place.MESSAGES
            if (place == Place.KEYS && lowered == listOf("folders")) place = Place.FOLDERS
            if (place == Place.CONVERSATIONS && lowered == listOf("spaces")) place = Place.SPACES
            // The memory host can address the projects or world pages through its path.
            if (hostWord == "memory" && lowered == listOf("projects")) place = Place.PROJECTS
            if (hostWord == "memory" && lowered == listOf("world")) place = Place.WORLD
            // The path that chose projects or world is cleared, so `projects` is not later taken
            // as an item.
            if (hostWord == "memory" && (place == Place.PROJECTS || place == Place.WORLD)) segments = emptyList()
            // Sharing with the path `people` becomes PEOPLE. The next step clears every sharing
            // path, so a sharing path never becomes an item.
            if (hostWord == "sharing" && lowered == listOf("people")) place = Place.PEOPLE
            // a path spent on choosing the place names no item.
            if (place == Place.COMPUTERS || place == Place.MESSAGES || place == Place.FOLDERS ||
                hostWord == "sharing" || (hostWord == "chat" && place == Place.SPACES)
            ) segments = emptyList()

            // Waiting's review address: `uses/<name>`.
            val review = if (place == Place.WAITING && lowered.size == 2 && lowered[0] == "uses") {
                plain(segments[1])
            } else null
            // Waiting never names an item, so its path is cleared whether or not a review was
            // found.
            if (place == Place.WAITING) segments = emptyList()

            // The first `view` is used; a value outside BOARD_VIEWS is ignored rather than
            // refusing the link.
            val viewName = query.firstOrNull { it.first == "view" }
                ?.second?.lowercase()
                ?.takeIf { it in BOARD_VIEWS }
            // `yours` is the signed-in person's board.
            val board = when {
                place != Place.BOARD -> null
                lowered == listOf("yours") -> BoardScope.Yours
                else -> BoardScope.of(
                    plain(
                        query.firstOrNull { it.first == "space" }?.second,
                    ),
                )
            }

            var itemOrSlug: String? = null
            // A board item is read only when the scope is not All, and only in full UUID form,
            // lowercased.
            if (place == Place.BOARD && board != BoardScope.All) {
                // The item this work board opens.
                itemOrSlug = query.firstOrNull { it.first == "item" }
                    ?.second
                    ?.takeIf(BOARD_ITEM::matches)
                    ?.lowercase()
            }
            // Board paths are cleared, so `yours` is not taken as an item in the step below.
            if (place == Place.BOARD) segments = emptyList()

            // Any remaining first segment replaces the item found so far.
            segments.firstOrNull()?.let { itemOrSlug = it }
            // Agent and staff links can also name their slug with `?slug=`, but only when the path
            // named none.
            if (itemOrSlug == null && hostWord in setOf("agent", "staff")) {
                itemOrSlug = query.firstOrNull { it.first == "slug" }?.second
            }
            // An empty item, one over 210 characters, or one containing a space is dropped. Only
            // the decoded `slug` query value can contain a space.
            if (itemOrSlug?.let { it.isEmpty() || it.length > 210 || it.contains(" ") } == true) {
                itemOrSlug = null
            }

            // `space` and `box` are equivalent names, and whichever comes first in the query is
            // used.
            var space = plain(query.firstOrNull { it.first == "space" || it.first == "box" }?.second)
            var discussion: String? = null
            // For SPACES, a plain path item replaces the query's space; a non-plain one leaves the
            // query value.
            if (place == Place.SPACES) {
                // a room named on the path wins over the query's.
                plain(itemOrSlug)?.let { space = it }
            } else if (place == Place.CONVERSATIONS && segments.size >= 2 && lowered[0] in setOf("spaces", "space", "boxes", "box")) {
                space = plain(segments[1])
                discussion = segments.getOrNull(2)?.let(::plain)
                // The `spaces` word was taken as the item at the earlier step, so it is cleared
                // here.
                itemOrSlug = null
            } else if (place != Place.CONVERSATIONS && place != Place.PEOPLE) {
                // Only conversations and people keep a query space; every other place drops it.
                space = null
            }
            // A discussion without a valid space is dropped, e.g. when the path's space id is not
            // plain.
            if (space == null) discussion = null

            // Projects addresses one page by its key.
            val projectsUnfiled = place == Place.PROJECTS && hostWord == "projects-unfiled"
            // Projects take the key from the path first and fall back to a `project` query value.
            if (place == Place.PROJECTS) {
                if (itemOrSlug == null) {
                    itemOrSlug = query.firstOrNull { it.first == "project" }?.second
                }
                // A key that does not match PROJECT_KEY is dropped. The unfiled page never names a
                // project.
                if (itemOrSlug?.let(PROJECT_KEY::matches) != true || projectsUnfiled) itemOrSlug = null
            }

            // Agents addresses a filing, a computer, a review, a setup page
            // or a run.
            var agentsPage: String? = null
            // Only AGENTS links get an `agentsPage`; for every other place it stays null.
            if (place == Place.AGENTS) {
                // `argument` is the second path segment, if plain, as written.
                val argument = segments.getOrNull(1).let(::plain)
                agentsPage = when {
                    hostWord in setOf("fleet", "machines", "machine") &&
                        itemOrSlug.let(::plain) != null -> "computer/$itemOrSlug"
                    lowered.firstOrNull() == "computer" && argument != null -> "computer/$argument"
                    // `add/review/<name>` keeps the name's case; the other `add` paths go to the
                    // next branch.
                    lowered.take(2) == listOf("add", "review") && lowered.size == 3 &&
                        plain(segments[2]) != null -> "add/review/${segments[2]}"
                    // An unknown kind drops to bare `add`. For example `add/job?space=s1` gives
                    // `add/job?space=s1`, while `add/other` gives `add`.
                    lowered.firstOrNull() == "add" -> {
                        val kind = lowered.getOrNull(1)?.takeIf { it in setOf("computer", "app", "job") }
                        val boundary = query.firstOrNull { it.first == "space" }?.second.let(::plain)
                        listOfNotNull("add", kind).joinToString("/") +
                            if (kind == "job" && boundary != null) "?space=$boundary" else ""
                    }
                    // `settings` and `chief` pages are stored lowercased.
                    lowered.firstOrNull() in setOf("settings", "chief") -> lowered.first()
                    lowered.getOrNull(1) == "setup" && plain(segments[0].removePrefix("@")) != null ->
                        segments[0].removePrefix("@")
                    // A run id must be 36 hex digits or dashes and is stored lowercased.
                    lowered.firstOrNull() == "runs" && argument != null &&
                        Regex("""^[0-9a-fA-F-]{36}$""").matches(argument) ->
                        "runs/${argument.lowercase()}"
                    else -> null
                }
                if (agentsPage != null || hostWord in setOf("fleet", "machines", "machine")) itemOrSlug = null
            }

            // An empty `user_id` names no account, so the link matches everyone.
            val id = query.firstOrNull { it.first == "user_id" }?.second?.takeIf { it.isNotEmpty() }
            // the world link's addressing query; a doubled name is refused.
            val worldNames = setOf("spaceId", "selected", "view", "versionId", "user_id")
            // The world values are taken from their first occurrence; for world links the check
            // below also refuses any repeated name.
            val worldSpace = query.firstOrNull { it.first == "spaceId" }?.second
            val worldSelection = query.firstOrNull { it.first == "selected" }?.second
            val worldView = query.firstOrNull { it.first == "view" }?.second
            // validated, never carried on the link.
            val worldVersionId = query.firstOrNull { it.first == "versionId" }?.second
            // A world link is refused outright, not trimmed, if it fails any of these checks.
            if (place == Place.WORLD) {
                // the world names no path of its own, and no query beyond its addressing.
                if (segments.isNotEmpty()) return null
                // `user_id` is allowed alongside the addressing names and is stored as the
                // account.
                if (query.any { it.first !in worldNames }) return null
                val names = query.map { it.first }
                // A repeated name, such as two `view` parameters, refuses the link.
                if (names.toSet().size != names.size) return null
                // The space id must be exactly 26 characters from the listed uppercase letters and
                // digits.
                if (worldSpace?.let { Regex("""^[0-9A-HJKMNP-TV-Z]{26}$""").matches(it) } == false) return null
                // A selection is 1 to 300 letters, digits, `_`, `:` or `-`.
                if (worldSelection?.let(Regex("""^[A-Za-z0-9_:-]{1,300}$""")::matches) == false) return null
                if (worldView?.let { it in setOf("world", "team", "priorities", "access", "changes", "list") } == false) return null
                // A version id must have the full UUID shape. It is only checked and is not stored
                // on the link.
                if (worldVersionId?.let { Regex("""^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$""").matches(it) } == false) return null
            }

            // The sheet comes from the host word alone, whatever place was chosen.
            val sheet = when (hostWord) {
                "welcome" -> ChatLinkSheet.Welcome
                "invitations" -> ChatLinkSheet.Invite
                "chat" -> when {
                    segments.map { it.lowercase() }.firstOrNull() == "domain" -> {
                        segments.getOrNull(1).let(::plain)
                            ?.let { ChatLinkSheet.DomainPerson(it) }
                            ?: ChatLinkSheet.Domain
                    }
                    else -> null
                }
                else -> null
            }

            // a message is carried only once, and only into a space's discussion.
            val message = query.singleOrNull { it.first == "message" }
                ?.second
                ?.takeIf {
                    // The message must be the only `message` parameter, in a conversation with a
                    // space, with a UUID-shaped discussion if there is one; the value itself must
                    // be a UUID.
                    place == Place.CONVERSATIONS && space != null &&
                        (discussion == null || UUID_PATH.matches(discussion)) &&
                        UUID_PATH.matches(it)
                }

            // World fields and the board view are kept only on their own places, so other links
            // carry nulls for them.
            val link = PlaceLink(
                place = place,
                item = itemOrSlug,
                accountId = id,
                space = space,
                discussion = discussion,
                worldSpace = if (place == Place.WORLD) worldSpace else null,
                worldSelection = if (place == Place.WORLD) worldSelection else null,
                worldView = if (place == Place.WORLD) worldView else null,
                projectsUnfiled = projectsUnfiled,
                agentsPage = agentsPage,
                sheet = sheet,
                review = review,
                board = board,
                boardView = if (place == Place.BOARD) viewName else null,
                message = message,
            )
            // These postcondition checks repeat the rules the steps above keep.
            post(link.item == null || link.item.isNotEmpty()) { "an item, when there is one, is named" }
            post(link.review == null || link.place == Place.WAITING) { "a command is reviewed over Waiting" }
            post((link.board != null) == (link.place == Place.BOARD)) { "a Work board link, and only one, names its scope" }
            post(link.discussion == null || link.space != null) { "a discussion is a space's" }
            post(link.place != Place.PROJECTS || link.item == null || (PROJECT_KEY.matches(link.item) && !link.projectsUnfiled)) { "a project's page is named by its key" }
            return link
        }

        // a work item's id: a full UUID.
        private val BOARD_ITEM = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )

        // Board views are compared after lowercasing.
        private val BOARD_VIEWS = setOf("list", "diary", "timetable", "river")

        // A project key is 1 to 100 letters, digits, `_` or `-`.
        private val PROJECT_KEY = Regex("^[A-Za-z0-9_-]{1,100}$")

        // Message and discussion ids have the same UUID shape as board items, in either case.
        private val UUID_PATH =
            Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")

        // Gives the value unchanged or null. For example `ab-1` passes, while `a.b`, an empty
        // string or 201 characters give null.
        fun plain(value: String?): String? {
            if (value == null || value.isEmpty() || value.length > 200) return null
            if (!Regex("""^[A-Za-z0-9_-]+$""").matches(value)) return null
            return value
        }

        // `a=1&b&=c` gives (`a`,`1`), (`b`,null) and (``,`c`). Duplicate names are all kept, in
        // order.
        fun queryItems(query: String?): List<Pair<String, String?>> =
            (query ?: "").split("&")
                .filter { it.isNotEmpty() }
                // each raw part is split on its first `=` before decoding.
                .map { part ->
                    val pieces = part.split("=", limit = 2)
                    // Splitting on `=` before decoding means an encoded `%3D` in a value never
                    // splits it.
                    Pair(decode(pieces[0]), pieces.getOrNull(1)?.let(::decode))
                }

        // `+` stays `+`, and a malformed escape leaves the piece as written.
        fun decode(value: String): String =
            try {
                // `+` is escaped first, so `a+b` decodes to `a+b`, not `a b`.
                URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
            } catch (e: IllegalArgumentException) {
                // A malformed escape such as `%zz` makes URLDecoder throw, and the raw piece is
                // returned.
                value
            }

        // Expects a lowercased word. Several aliases share one place, and `welcome` and
        // `invitations` also choose a chat sheet in `parse`.
        fun placeFor(word: String): Place? = when (word) {
            "under-way", "underway", "working", "board" -> Place.BOARD
            "projects", "project", "work", "projects-unfiled" -> Place.PROJECTS
            "today", "chief-day", "what-chief-can-do",
            "collaboration", "focus", "signals",
            "authority",
            "actions",
            "receipts",
            "work-intelligence",
            "welcome",
            "about-you",
            "artifacts",
            "chat", "conversation", "conversations",
            "chats",
            "shared",
            "invitations" -> Place.CONVERSATIONS
            "box", "spaces", "space", "boxes" -> Place.SPACES
            "cap", "caps", "sharing" -> Place.CAPS
            "memory", "first-read" -> Place.MEMORY
            "world" -> Place.WORLD
            "activity", "event", "events", "stream" -> Place.ACTIVITY
            "people", "chief-access", "access" -> Place.PEOPLE
            "sessions", "agent-sessions" -> Place.SESSIONS
            "agents", "runs", "run", "agent", "staff", "machine", "machines", "fleet" -> Place.AGENTS
            "computers" -> Place.COMPUTERS
            "messages" -> Place.MESSAGES
            "waiting" -> Place.WAITING
            "keys", "key", "connections", "connection", "sources" -> Place.KEYS
            "folders", "synced-folders" -> Place.FOLDERS
            "manage" -> Place.MANAGE
            else -> null
        }
    }
}
