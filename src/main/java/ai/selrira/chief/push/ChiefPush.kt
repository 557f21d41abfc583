/*
 * Decides whether an incoming push belongs to the current sign-in, server and confirmed push
 * registration, then posts it as an Android notification, groups it per conversation under a
 * summary, and clears notifications when a conversation is shown or read. It also keeps the
 * server's registration of this device's FCM token in step through a scheduled job. A revision
 * counter tells a finishing job whether new work arrived while it ran. A rotation-pending marker
 * in the token store blocks delivery until the old token has been deleted. In-memory screen, group
 * and cancel records are shared under the `state` monitor, while server passes in `reconcileNow`
 * and `clear` run one at a time under `lock`.
 */
package ai.selrira.chief.push

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.MainActivity
import ai.selrira.chief.R
import ai.selrira.chief.app.notificationAuthorization
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.ChiefHttp
import ai.selrira.chief.client.ChiefJson
import ai.selrira.chief.client.ChiefServer
import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import ai.selrira.chief.contract.invariant
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre
import ai.selrira.chief.session.SessionClient
import ai.selrira.chief.shell.ConversationLink
import ai.selrira.chief.shell.PlaceLink
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.BadParcelableException
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Registers this signed-in install for push with the one enrolled server and
 * displays the pushes that arrive for it. A partial or absent Firebase
 * configuration disables push client-side.
 */
object ChiefPush {
    /**
     * Raised by every `reconcile` call. `jobFinished` compares it with `runningRevision`: a job
     * that started at 3 and finishes at 5 saw newer requests arrive, so it asks to run again.
     */
    private var revision = 0L
    /**
     * The revision a running job started at, or null when no job runs. `reconcile` schedules a job
     * only while this is null, and the invariant keeps it at or below `revision`.
     */
    private var runningRevision: Long? = null
    /**
     * Serializes `register` passes made through `reconcileNow` with `clear`, so a registration
     * POST and a clearing DELETE never interleave.
     */
    private val lock = Mutex()
    private val state = Any()
    /**
     * Accepts only the canonical 8-4-4-4-12 hex form in either case. Callers lowercase the match
     * before they compare it.
     */
    private val uuid =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    /**
     * Accepts only this exact review-link shape, with 36 hex-or-dash characters for each id and
     * nothing after them. It is used for CAP_REQUEST pushes and for taps on them.
     */
    private val exactCard =
        Regex("^chief://chat\\?conversation=[0-9a-fA-F-]{36}&card=[0-9a-fA-F-]{36}$")
    /**
     * Maps each lowercased screen key to the conversations and root that screen currently shows.
     */
    private val showing = LinkedHashMap<String, Screen>()
    /**
     * Holds the last result `settle` produced for each group, keyed by notification tag.
     * `summarize` drops a group once it has no children.
     */
    private val groups = LinkedHashMap<String, MutableMap<String, Child>>()
    /**
     * Maps each (group, tag) pair to when it was cancelled. `settle` ignores such tags for two
     * seconds because Android may still list them.
     */
    private val cancelled = LinkedHashMap<Pair<String, String>, Long>()

    init {
        checkInvariant()
    }

    /**
     * Called after a push for the current sign-in has been handled; set by the
     * screen that listens and read and written under [state].
     */
    @Volatile
    private var listener: (() -> Unit)? = null

    /**
     * Replaces any earlier listener, so only the most recent caller is told about handled pushes.
     */
    fun hear(heard: () -> Unit) {
        synchronized(state) { listener = heard }
        post(listener == heard) { "the one listener" }
    }

    /**
     * Clears the listener only if it is still the one passed in, so a screen that stops late
     * cannot remove a newer screen's listener.
     */
    fun stopHearing(heard: () -> Unit) {
        synchronized(state) { if (listener == heard) listener = null }
        post(listener != heard) { "it hears no more" }
    }

    /**
     * Checks the push in a fixed order and returns without posting at the first check that fails.
     * It then builds the notification and posts it with tag `key` and id 0, so a later push with
     * the same key replaces it. Last, it records the notification as a group child and refreshes
     * the summary. `receive` calls it under `state`, which guards the group maps it changes.
     */
    fun display(context: Context, data: Map<String, String>, sender: PushSender?, face: Bitmap?) {
        val category = PushActions.category(data) ?: return
        val entries = data.entries
        // Size bound on the whole payload: more than 32 entries, or any key over 128 characters or
        // value over 4096, drops the push before any field is read.
        if (data.size > 32 || entries.any { it.key.length > 128 || it.value.length > 4096 }) return
        if (!configured(context)) return
        // Only categories `PushActions` knows, plus CAP_REQUEST and TEST, are displayed.
        val owned =
            category in PushActions.categories || category == "CAP_REQUEST" || category == "TEST"
        if (!owned) return
        val card = category == "CAP_REQUEST"
        val test = category == "TEST"
        // The owner must be a canonical UUID. Lowercasing it matches the lowercased credential
        // user id below, so the comparison ignores case.
        val owner = data["user_id"]?.takeIf { uuid.matches(it) }?.lowercase(Locale.ROOT)
                ?: return
        // `origin` returns null unless the value already is its own parsed origin, and that origin
        // must also equal the configured server's.
        val origin = origin(data["server_origin"]) ?: return
        if (origin != app(context).settings.server.origin) return
        val store = app(context).tokens
        val sessionContext = store.credential?.userId?.lowercase(Locale.ROOT)
        // Drops pushes for another signed-in user, and any push while a token rotation is pending.
        if (sessionContext != owner || store.load("push_rotation_pending") != null) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // Only a registration confirmed for this push session may post.
        val session = store.load("push_session") ?: return
        if (store.load("push_registered_session") != session) return
        // TEST opens the notifications screen, carrying the owner and nonce only when the test key
        // is a canonical UUID. A card must be an exact review link that parses to a card. Any
        // other category needs a link that opens for this owner.
        val link = if (test) {
            val nonce = data["notification_test_key"]?.takeIf { uuid.matches(it) }
            if (nonce == null) "chief://notifications" else "chief://notifications?user_id=$owner&test=$nonce"
        } else if (card) {
            val candidate = data["action_url"] ?: return
            if (!exactCard.matches(candidate)) return
            if (ConversationLink.parse(candidate)?.cardId == null) return
            candidate
        } else {
            PushActions.link(data)?.takeIf { opensFor(it, owner) } ?: return
        }
        // A non-card title is trimmed and must be 1 to 512 characters, or the push is dropped. A
        // missing body becomes empty text.
        val title = if (card) "Chief needs your review" else {
            data["title"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 512 }
        } ?: return
        val body = if (card) "Open Chief to review the request." else (data["body"]?.trim() ?: "")
        // The `notification` field must hold a JSON object. Malformed JSON or any other JSON value
        // drops the push.
        val raw = data["notification"] ?: return
        val notification = try {
            Json.parseToJsonElement(raw) as? JsonObject
        } catch (_: SerializationException) {
            null
        } ?: return
        // `banner` and `sound` must be JSON booleans. A quoted "true" is a string and fails, and a
        // missing value drops the push.
        val banner = (notification["banner"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.booleanOrNull ?: return
        val sound = (notification["sound"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?.booleanOrNull ?: return
        if (!banner) return
        // The discussion the link opens. It serves as the root when matching screens and is stored
        // in the extras for `cancel`.
        val opened = ConversationLink.parse(link)?.discussionId
        // Every conversation the push concerns: those named in the data plus the sender's own
        // conversation.
        val candidates = PushActions.conversations(data) + setOfNotNull(sender?.conversationId)
        // A conversation already on screen needs no banner.
        if (onScreenNow(candidates, opened)) return
        val silent = PushActions.passive(data, notification)
        val level = PushActions.text(data, "notification_level", 16)
        // A missing level, or "now", alerts on every update. Any other level alerts only the first
        // time a notification with this key is posted.
        val alertOnce = level != null && level != "now"
        // The notification tag. A card uses its notice_id, or else its link. Other pushes try
        // collapse_id (1 to 200 characters), then chief-card-<card> when card_id (at most 64
        // characters) parses as a card, then the link.
        val key = if (card) {
            data["notice_id"]?.takeIf { uuid.matches(it) } ?: link
        } else {
            data["collapse_id"]?.takeIf { it.isNotEmpty() && it.length <= 200 }
                    ?: PushActions.text(data, "card_id", 64)?.let { ConversationLink.card(it) }
                        ?.let { "chief-card-$it" } ?: link
        }
        val kind = PushKind.of(category)
        val channelId = PushChannels.ensure(context, kind, sound)
        val manager = context.getSystemService(NotificationManager::class.java)
        // One group per conversation, taken from a UUID conversation_id or the sender's
        // conversation. When neither exists there is no group and no summary.
        val group = (PushActions.uuid(data, "conversation_id") ?: sender?.conversationId)
            ?.let { "chief-conversation-$it" }
        val tapData = PushActions.pushTap(data, notification, sender)
        val intent = tapIntent(context, link, owner, session, origin, tapData)
        // The request code comes from the tag, and FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching pending intent, so a replacing push also updates where its tap leads.
        val pending = PendingIntent.getActivity(
            context,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The lock-screen version for VISIBILITY_PRIVATE shows only generic text.
        val public = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Chief")
            .setContentText(if (card) "Open Chief to review the request." else "New message")
            .build()
        val builder =
            NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending).setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(public)
                .setOnlyAlertOnce(alertOnce).setSilent(silent)
                .addExtras(Bundle().apply {
                    putStringArray(
                        "ai.selrira.chief.push.CONVERSATIONS",
                        candidates.toTypedArray(),
                    )
                    putString("ai.selrira.chief.push.KIND", kind.name)
                    if (opened != null) putString("ai.selrira.chief.push.ROOT", opened)
                })
        // With GROUP_ALERT_CHILDREN, the children alert and the summary stays quiet.
        if (group != null) builder.setGroup(group).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        // Card and test notifications get no action buttons.
        if (!card && !test) PushActions.shown(category).forEach {
            builder.addAction(button(context, it, data, key, owner, session, origin, pending))
        }
        // A quiet push announcing more messages is styled as a conversation only for a person.
        val more = silent && ((notification["more"] as? JsonPrimitive)?.longOrNull ?: 0L) > 0L
        val styled = sender?.takeIf {
            (category == "MESSAGE" || category == "OWNER_NOTICE") && (!more || it.isPerson)
        }
        // Finds the active notification with the same tag and id 0 so the conversation style can
        // build on it. A SecurityException yields null.
        val existing = if (styled == null) null else try {
            manager.activeNotifications.firstOrNull { it.tag == key && it.id == 0 }
                ?.notification
        } catch (_: SecurityException) {
            null
        }
        val finished = styled?.let {
            PushConversation.style(
                context, builder, it, face, body, intent, existing,
                PushActions.uuid(data, "message_id"), 7,
            )
        } ?: builder
        // A single timestamp serves both `settle` and the new child, so the two-second window
        // counts from this post.
        val now = System.currentTimeMillis()
        // `settle` runs before posting, so a child under this key from an earlier push is
        // replaced, not counted twice.
        val displayed = group?.let { settle(manager, it, now) }
        // If permission was withdrawn, only a warning is logged, and the group bookkeeping below
        // still runs.
        try {
            NotificationManagerCompat.from(context).notify(key, 0, finished.build())
        } catch (_: SecurityException) {
            Log.w("ChiefPush", "Notification permission changed before display.")
        }
        if (group == null || displayed == null) return
        // A group sender's title becomes the summary heading when this child is the newest.
        // Otherwise the notification title is used.
        val heading = sender?.title?.takeIf { sender.group } ?: title
        displayed[key] = Child(title, heading, now, pending, channelId)
        // Drops any cancel record for this tag so a re-posted notification is not hidden from
        // `settle` during the next two seconds.
        cancelled.remove(group to key)
        summarize(context, group, displayed)
        checkInvariant()
    }

    /** Records which conversation a screen shows; once shown, its notifications are cleared. */
    fun onScreen(context: Context, key: String, ids: Set<String>, root: String?, shown: Boolean) {
        pre(key.isNotEmpty() && key in ids && ids.all(String::isNotEmpty)) {
            "a conversation by its ids"
        }
        val screen = Screen(ids.map { it.lowercase(Locale.ROOT) }.toSet(), root?.lowercase(Locale.ROOT))
        synchronized(state) {
            if (shown) showing[key.lowercase(Locale.ROOT)] = screen else showing.remove(key.lowercase(Locale.ROOT))
            checkInvariant()
        }
        if (shown) cancel(context.applicationContext, screen.ids, before = null, clearQuestions = true, inside = screen)
    }

    /**
     * True if any registered screen shows any of these conversations with a matching root.
     */
    fun onScreenNow(conversations: Set<String>, root: String?): Boolean =
        synchronized(state) { showing.values.any { it.shows(conversations, root) } }

    /** Clears the notifications of these conversations posted before [at]. */
    fun read(context: Context, ids: Set<String>, at: Long) {
        // Only notifications posted strictly before `at` are cleared, and QUESTIONS notifications
        // stay. An empty id set does nothing.
        pre(at > 0) { "a time" }
        if (ids.isEmpty()) return
        val applicationContext = context.applicationContext
        val ready = ids.map { it.lowercase(Locale.ROOT) }.toSet()
        cancel(applicationContext, ready, at, clearQuestions = false, inside = null)
    }

    /**
     * Under `state`, selects tagged, non-summary notifications whose stored conversations meet
     * `conversations`, filtered by time, kind and screen. It settles every group those
     * notifications belong to before cancelling them, then removes each cancelled tag from its
     * group and records the cancellation. Finally it re-summarizes each group, which cancels the
     * summary of any group left empty.
     */
    private fun cancel(context: Context, conversations: Set<String>, before: Long?, clearQuestions: Boolean, inside: Screen?) {
        if (conversations.isEmpty()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        synchronized(state) {
            val active = try {
                manager.activeNotifications.toList()
            } catch (_: SecurityException) {
                // Without access to the active notifications, nothing is cleared.
                return
            }
            val reached = active.filter { notice ->
                val extras = notice.notification.extras
                val ids = extras?.getStringArray("ai.selrira.chief.push.CONVERSATIONS")
                notice.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 &&
                    notice.tag != null && ids != null &&
                        ids.any { it in conversations } &&
                        (before == null || notice.postTime < before) &&
                            // Questions stay unless the caller clears them too.
                            (clearQuestions || extras?.getString("ai.selrira.chief.push.KIND") != "QUESTIONS") &&
                            (inside == null || inside.shows(ids.toList(), extras?.getString("ai.selrira.chief.push.ROOT")))
            }
            val now = System.currentTimeMillis()
            // Each touched group is settled once. The maps it returns are the cached ones, so the
            // removals below also update `groups`.
            val touched = reached.mapNotNull { it.notification.group }.toSet().associateWith { group ->
                settle(manager, group, now)
            }
            reached.forEach {
                NotificationManagerCompat.from(context).cancel(it.tag, it.id)
                val group = it.notification.group ?: return@forEach
                touched[group]?.remove(it.tag)
                // Recording the cancel keeps `settle` from restoring this tag while Android may
                // still list it.
                cancelled[group to it.tag] = now
            }
            touched.forEach { (group, children) -> summarize(context, group, children) }
            checkInvariant()
        }
    }

    /**
     * Repeats `display`'s payload-size, configuration, owner, server, user, rotation and
     * registration checks. It skips the category, content and notifications-enabled checks, so a
     * push can be for this sign-in even when nothing was shown.
     */
    private fun forThisSignIn(context: Context, data: Map<String, String>): Boolean {
        if (data.size > 32 || data.entries.any { it.key.length > 128 || it.value.length > 4096 }) return false
        if (!configured(context)) return false
        val owner =
            data["user_id"]?.takeIf { uuid.matches(it) }?.lowercase(Locale.ROOT) ?: return false
        val server = origin(data["server_origin"]) ?: return false
        if (server != app(context).settings.server.origin) return false
        val store = app(context).tokens
        val session = store.load("push_session") ?: return false
        val sessionContext = store.credential?.userId?.lowercase(Locale.ROOT)
        return sessionContext == owner && store.load("push_rotation_pending") == null &&
                store.load("push_registered_session") == session
    }

    /**
     * What a summary needs from each child: its line, a heading, the post time for ordering and
     * the two-second window, the tap intent and the channel.
     */
    private class Child(
        val title: String,
        val heading: String,
        val at: Long,
        val open: PendingIntent?,
        val channel: String,
    )

    /**
     * Its ids must be non-empty and lowercase. Callers lowercase them before constructing a
     * screen.
     */
    private class Screen(val ids: Set<String>, val root: String?) {
        init {
            pre(ids.isNotEmpty() && ids.all { it == it.lowercase(Locale.ROOT) }) {
                "a conversation by its ids"
            }
        }

        /**
         * Example: a screen with ids {a} and root "main" shows (about [a], target null), because a
         * null target counts as "main", but it does not show target "t1". A null root matches any
         * target.
         */
        fun shows(about: Collection<String>, target: String?): Boolean =
            about.any(ids::contains) && (root == null || (target ?: "main") == root)
    }

    /**
     * Rebuilds a group's children from its active notifications older than two
     * seconds, plus the locally posted children from the last two seconds that
     * Android may not list yet.
     */
    private fun settle(
        manager: NotificationManager,
        group: String,
        now: Long,
    ): MutableMap<String, Child> {
        pre(group.isNotEmpty()) { "a group" }
        // The previous result for this group, read before it is replaced below.
        val cache = groups[group].orEmpty()
        val active = try {
            manager.activeNotifications.toList()
        } catch (_: SecurityException) {
            emptyList()
        }
        // Prunes cancel records two seconds old or older. A cancel at 10000 still hides its tag at
        // 11500 and is dropped at 12000.
        cancelled.entries.removeAll { now - it.value >= 2000L }
        val children = LinkedHashMap<String, Child>()
        active.forEach { notice ->
            val key = notice.tag ?: return@forEach
            val notification = notice.notification
            // Only non-summary children of this group posted at least two seconds ago, and not
            // recently cancelled, are taken from Android's list. Younger children come from the
            // cache.
            if (notification.group == group && notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 &&
                now - notice.postTime >= 2000L &&
                (group to key) !in cancelled
            ) {
                // A missing or blank title becomes "Chief", and the heading falls back to the
                // title.
                val title =
                    notification.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                            ?.takeIf(String::isNotBlank) ?: "Chief"
                val heading =
                    notification.extras?.getCharSequence("android.conversationTitle")
                        ?.toString()
                        ?.takeIf(String::isNotBlank) ?: title
                val channel = notification.channelId ?: return@forEach
                children[key] = Child(title, heading, notice.postTime, notification.contentIntent, channel)
            }
        }
        // Cached children younger than two seconds override any listed notification with the same
        // tag.
        cache.forEach { (key, child) -> if (now - child.at < 2000L) children[key] = child }
        // The returned map is the cached one, so callers that add or remove children also update
        // `groups`.
        groups[group] = children
        return children
    }

    /**
     * With no children, the summary is cancelled and the cache dropped. With one child, nothing is
     * changed. With two or more, an inbox summary is posted under tag chief-summary-<group>, id 0,
     * using the newest child's channel, heading and tap intent. Example: 7 children give "7
     * notifications" and the 5 newest titles.
     */
    private fun summarize(context: Context, group: String, children: Map<String, Child>) {
        pre(group.isNotEmpty()) { "a group" }
        val id = "chief-summary-$group"
        if (children.isEmpty()) {
            NotificationManagerCompat.from(context).cancel(id, 0)
            groups.remove(group)
            return
        }
        if (children.size < 2) return
        val recent = children.values.maxBy { it.at }
        val text = "${children.size} notifications"
        val style =
            NotificationCompat.InboxStyle().setSummaryText(text).also {
                children.values.sortedByDescending { child -> child.at }.take(5).forEach { child ->
                    it.addLine(child.title)
                }
            }
        val public =
            NotificationCompat.Builder(context, recent.channel).setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("Chief").setContentText(text).build()
        val summary =
            NotificationCompat.Builder(context, recent.channel).setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(recent.heading).setContentText(text).setStyle(style)
                .setContentIntent(recent.open).setGroup(group).setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN).setOnlyAlertOnce(true)
                .setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(public)
        try {
            NotificationManagerCompat.from(context).notify(id, 0, summary.build())
        } catch (_: SecurityException) {
            Log.w("ChiefPush", "Notification permission changed before display.")
        }
    }

    /** Whether the bundled Firebase configuration is complete. */
    fun configured(context: Context): Boolean {
        // A missing resource set yields false, and all four fields must be non-blank.
        val options = FirebaseOptions.fromResource(context) ?: return false
        return !options.applicationId.isNullOrBlank() && !options.apiKey.isNullOrBlank() &&
                !options.projectId.isNullOrBlank() && !options.gcmSenderId.isNullOrBlank()
    }

    /** Asks for one more reconciliation pass; a job is scheduled unless one is running. */
    fun reconcile(context: Context) {
        synchronized(state) {
            revision++
            checkInvariant()
            if (runningRevision == null) {
                val scheduler = context.getSystemService(JobScheduler::class.java)
                val job = JobInfo.Builder(
                    1128810051,
                    ComponentName(context, ChiefPushJobService::class.java),
                ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(
                    30_000L,
                    JobInfo.BACKOFF_POLICY_EXPONENTIAL,
                ).build()
                // A refused schedule is only logged. The revision still counts for the next job.
                if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                    Log.w("ChiefPush", "Push reconciliation scheduling refused; retry on foreground.")
                }
            }
        }
    }

    /**
     * Must be called when a job begins, before `jobFinished`. It records the revision that job
     * serves.
     */
    fun jobStarted() {
        synchronized(state) {
            pre(runningRevision == null) { "one push job owns reconciliation" }
            runningRevision = revision
            checkInvariant()
        }
    }

    /** A job that ran for an older revision asks to run again. */
    fun jobFinished(needsRetry: Boolean, finish: (Boolean) -> Unit) {
        synchronized(state) {
            pre(runningRevision != null) { "only the running push job finishes" }
            val stale = runningRevision != revision
            runningRevision = null
            finish(needsRetry || stale)
            checkInvariant()
        }
    }

    /**
     * Frees the slot without calling a finish callback and without the running precondition.
     */
    fun jobStopped() {
        synchronized(state) {
            runningRevision = null
            checkInvariant()
        }
    }

    /** Brings the server's push registration in line with this device; true asks for a retry. */
    suspend fun register(context: Context): Boolean {
        val configured = configured(context)
        val application = app(context)
        val session = application.session
        // With no credential there is nothing to register, and no retry is asked for.
        if (application.tokens.credential == null) return false
        val authorized = notificationAuthorization(context)
        try {
            // When Firebase is configured, a failed report is only logged. When it is not, a
            // transient failure asks for a retry.
            session.places.notifications.reportPermission(authorized, if (configured) null else "This build cannot register for push.")
        } catch (failed: ChiefError) {
            Log.w("ChiefPush", "Notification permission report unavailable (${failed.code}).")
            if (!configured) return failed.isTransient
        }
        if (!configured) return false
        // Starts the default Firebase app if it is absent. If it cannot start, no retry is asked
        // for.
        if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME } &&
            FirebaseApp.initializeApp(context) == null
        ) return false
        val firebase = FirebaseMessaging.getInstance()
        val store = application.tokens
        // A pending rotation retires the Firebase token before anything is registered again.
        synchronized(state) { store.load("push_rotation_pending") }?.let { pending ->
            if (!completed(firebase.deleteToken())) {
                Log.w("ChiefPush", "FCM token retirement unavailable; delivery stays fenced and Android will retry.")
                return true
            }
            synchronized(state) {
                if (store.load("push_rotation_pending") != pending) return true
                listOf(
                    "push_token",
                    "push_token_session",
                    "push_registered_session",
                    "push_rotation_pending",
                ).forEach(store::delete)
            }
        }
        // These values fix the pass's starting point, and `current` compares against them before
        // every write and request.
        val credential = store.credential ?: return false
        val pushSession = store.load("push_session") ?: return false

        // Whether the client, server, credential and push session are still the ones this pass began with.
        fun current(): Boolean {
            if (application.session !== session || application.settings.server != session.server) return false
            val held = store.credential
            return held?.id == credential.id && session.serves(store.credential) &&
                    store.load("push_session") == pushSession && store.load("push_rotation_pending") == null
        }

        if (!current()) return true
        try {
            // With notifications off, the confirmed registration is dropped, all notifications are
            // cancelled and the server registration is deleted. No retry is asked for once the
            // DELETE succeeds.
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                synchronized(state) {
                    store.delete("push_registered_session")
                    NotificationManagerCompat.from(context).cancelAll()
                }
                request(session, "DELETE", null, ::current)
                return false
            }
            // A stored token counts only if it was saved for this push session.
            val cached = synchronized(state) {
                store.load("push_token")?.takeIf {
                    store.load("push_token_session") == pushSession
                }
            }
            // `token` returns null if Firebase gives no answer within 15 seconds.
            val token = cached ?: token(firebase.token)
            if (token.isNullOrBlank() || token.length > 4096) {
                Log.w("ChiefPush", "FCM token unavailable; Android will retry.")
                return true
            }
            // A retired token is never registered again; it is rotated first.
            if (token == store.load("push_retired_token")) {
                synchronized(state) { store.save("push_rotation_pending", UUID.randomUUID().toString()) }
                return true
            }
            // Rechecked under `state` so that a session change after the token fetch does not save
            // this token under a push session that has been replaced.
            synchronized(state) {
                if (!current()) return true
                store.save("push_token", token)
                store.save("push_token_session", pushSession)
            }
            val body = ChiefJson.objectOf("push_provider" to "fcm", "push_token" to token, "platform" to "android").toString()
            // Checked before each attempt. It also stops the request if notifications were turned
            // off or the stored token changed.
            request(session, "POST", body) {
                current()
                        && NotificationManagerCompat.from(context).areNotificationsEnabled()
                        && store.load("push_token") == token
            }
            // Only a POST confirmed for the same token, session and permission marks the session
            // registered, which `display` and `bound` require.
            synchronized(state) {
                if (!current()
                    || store.load("push_token") != token
                    || !NotificationManagerCompat.from(context).areNotificationsEnabled()
                ) return true
                store.save("push_registered_session", pushSession)
            }
            return false
        } catch (failed: ChiefError) {
            // On CONFLICT the pass retires the stored token, starts a rotation and drops the
            // registration, then asks for a retry so the next pass deletes the token.
            if (failed.code == ChiefError.Code.CONFLICT) {
                // The token is taken elsewhere: retire it and fence delivery until it is rotated.
                synchronized(state) {
                    store.load("push_token")?.let { store.save("push_retired_token", it) }
                    store.save("push_rotation_pending", UUID.randomUUID().toString())
                    store.delete("push_registered_session")
                }
            }
            Log.w("ChiefPush", "Push reconciliation failed (${failed.code}); retry remains available.")
            return failed.isTransient || failed.code == ChiefError.Code.CONFLICT
        }
    }

    /** Removes this device's push registration from the server, bounded in time. */
    suspend fun clear(context: Context, session: SessionClient) {
        lock.withLock {
            try {
                val cleared = withTimeoutOrNull(12_000L) {
                    request(session, "DELETE", null) { true }
                    true
                }
                if (cleared == null) {
                    Log.w(
                        "ChiefPush",
                        "Push clear timed out; Firebase token retirement remains pending.",
                    )
                }
            } catch (failed: ChiefError) {
                Log.w(
                    "ChiefPush",
                    "Push registration could not be cleared (${failed.code}); Firebase token retirement remains pending.",
                )
            }
        }
    }

    /** Whether Android should retry a fast, recoverable first attempt. */
    suspend fun reconcileNow(context: Context): Boolean =
        try {
            lock.withLock { register(context.applicationContext) }
        } catch (ended: CancellationException) {
            currentCoroutineContext().ensureActive()
            true
        } catch (failed: ChiefError) {
            Log.w("ChiefPush", "Push reconciliation unavailable (${failed.code}); Android will retry.")
            failed.isTransient
        }

    /**
     * Stores the token only for a signed-in push session with no rotation pending, and only if the
     * token was not retired. `reconcile` is called whenever the length and configuration checks
     * pass, even if nothing was stored.
     */
    fun newToken(context: Context, token: String) {
        if (token.isBlank() || token.length > 4096 || !configured(context)) return
        synchronized(state) {
            val tokens = app(context).tokens
            val session = tokens.load("push_session")
            if (session != null && tokens.credential != null && tokens.load("push_rotation_pending") == null &&
                token != tokens.load("push_retired_token")
            ) {
                tokens.save("push_token", token)
                tokens.save("push_token_session", session)
            }
        }
        reconcile(context)
    }

    /** Drops this session's push state and fences delivery until the token is rotated. */
    fun forgetSession(context: Context) {
        synchronized(state) {
            val tokens = app(context).tokens
            tokens.save("push_rotation_pending", UUID.randomUUID().toString())
            tokens.load("push_token")?.let { tokens.save("push_retired_token", it) }
            listOf(
                "push_session",
                "push_registered_session",
                "push_token",
                "push_token_session",
            ).forEach(tokens::delete)
            NotificationManagerCompat.from(context).cancelAll()
            PushConversation.forgetAll(context)
            showing.clear()
            groups.clear()
            cancelled.clear()
            checkInvariant()
        }
        reconcile(context)
    }

    /**
     * Sends a POST or DELETE to /api/devices/push-token. `stillValid` is checked before the first
     * attempt and before each send. A first 401 renews the access token and retries once with the
     * same request id and attempt header 2. A second 401, or any other failure, throws the answer
     * as a ChiefError.
     */
    private suspend fun request(
        session: SessionClient,
        method: String,
        body: String?,
        stillValid: () -> Boolean,
    ) {
        pre(method == "POST" || method == "DELETE") { "push registration is set or cleared" }
        if (!stillValid()) throw ChiefError(ChiefError.Code.UNAUTHORIZED, "The session changed.")
        var accessToken = session.accessToken()
        val http = ChiefHttp()
        val id = UUID.randomUUID().toString()
        var attempt = 0
        // One retry with a renewed access token after a 401; both attempts share one request id.
        while (attempt < 2) {
            if (!stillValid()) throw ChiefError(ChiefError.Code.UNAUTHORIZED, "The session changed.")
            val endpoint = session.server.url("/api/devices/push-token")
            val response = http.send(
                ChiefHttp.request(endpoint, method, body, accessToken)
                    .newBuilder()
                    .header("x-chief-request-id", id)
                    .header("x-chief-attempt", (attempt + 1).toString())
                    .build(),
                10L,
            )
            if (response.status == 401 && attempt == 0) {
                accessToken = session.renewAccessToken(accessToken)
                attempt++
                continue
            }
            if (response.succeeded) return
            throw ChiefError.answered(response.status, response.body)
        }
    }

    /** The FCM token, or null if Firebase does not answer in time. */
    private suspend fun token(task: Task<String>): String? =
        withTimeoutOrNull(15_000L) {
            suspendCancellableCoroutine<String?> { continuation ->
                task.addOnSuccessListener { token ->
                    if (continuation.isActive) continuation.resume(token)
                }.addOnFailureListener {
                    if (continuation.isActive) continuation.resume(null)
                }.addOnCanceledListener {
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }

    /** Whether the task succeeded within the time bound. */
    private suspend fun completed(task: Task<*>): Boolean =
        withTimeoutOrNull(15_000L) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                task.addOnSuccessListener {
                    if (continuation.isActive) continuation.resume(true)
                }.addOnFailureListener {
                    if (continuation.isActive) continuation.resume(false)
                }.addOnCanceledListener {
                    if (continuation.isActive) continuation.resume(false)
                }
            }
        } ?: false

    /**
     * Displays a push and returns the message it names, or null when the push is
     * not for the current sign-in or its conversation is already on screen.
     */
    fun receive(context: Context, data: Map<String, String>): PushedMessage? {
        val ready = context.applicationContext
        val sender = PushSender.of(data)
        val face = sender?.picture?.let { faceFor(ready, data, it) }
        val current = synchronized(state) {
            display(ready, data, sender, face)
            forThisSignIn(ready, data)
        }
        if (!current) {
            Log.i("ChiefPush", "A push for another account, server or sign-in keeps nothing.")
            return null
        }
        listener?.invoke()
        val kept = PushActions.pushedMessage(data) ?: return null
        return kept.takeIf {
            !onScreenNow(
                PushActions.conversations(data) + kept.conversationId,
                kept.discussionId,
            )
        }
    }

    /**
     * Blocks the calling worker thread until `keptMessage` finishes. Any result other than true is
     * only logged.
     */
    fun keep(context: Context, pushed: PushedMessage) {
        pre(Looper.myLooper() != Looper.getMainLooper()) { "Firebase's worker, never the main thread" }
        val kept = runBlocking { keptMessage(context, pushed) }
        if (kept != true) Log.i("ChiefPush", "The message a push named was not kept before its tap; the tap reads it.")
    }

    /** The sender's face, fetched only for a MESSAGE push meant for the current sign-in. */
    fun faceFor(context: Context, data: Map<String, String>, picture: String): Bitmap? =
        if (PushActions.category(data) == "MESSAGE" && configured(context)) {
            val server = origin(data["server_origin"])
            val ready = app(context)
            if (server != null && server == ready.settings.server.origin) {
                val owner = data["user_id"]?.takeIf { uuid.matches(it) }?.lowercase(Locale.ROOT)
                val store = ready.tokens
                val current = store.credential?.userId?.lowercase(Locale.ROOT)
                if (owner != null && current == owner && store.load("push_rotation_pending") == null) {
                    PushConversation.face(server, picture)
                } else null
            } else null
        } else null

    fun forgetConversations(context: Context, conversations: Collection<String>) {
        val applicationContext = context.applicationContext
        PushConversation.forget(applicationContext, conversations)
    }

    /**
     * A notification action. An action this build cannot carry out opens the
     * notification instead; every action requires authentication.
     */
    fun button(
        context: Context, action: PushAction, data: Map<String, String>, key: String,
        receiverOwner: String, receiverSession: String, receiverServer: String,
        fallback: PendingIntent,
    ): NotificationCompat.Action {
        pre(action.id.isNotEmpty() && key.isNotEmpty()) { "a button and the notification it is on" }
        if (!PushActions.acts(action.id, data)) {
            return NotificationCompat.Action.Builder(0, action.title, fallback)
                .setAuthenticationRequired(true).build()
        }
        val detail = Bundle().apply { data.forEach { (name, value) -> putString(name, value) } }
        val receiver = Intent(context, ChiefPushActionReceiver::class.java)
            .setAction("ai.selrira.chief.push.ACTION.${action.id}")
            .addCategory("ai.selrira.chief.push.$receiverSession")
            .putExtra("ai.selrira.chief.push.ACTION_ID", action.id)
            .putExtra("ai.selrira.chief.push.TAG", key)
            .putExtra("ai.selrira.chief.push.DATA", detail)
            .putExtra("ai.selrira.chief.push.OWNER", receiverOwner)
            .putExtra("ai.selrira.chief.push.SESSION", receiverSession)
            .putExtra("ai.selrira.chief.push.SERVER", receiverServer)
        val reply = action.id == "CHIEF_REPLY"
        // A reply must stay mutable so Android can attach the typed text.
        val immutableFlag = if (reply) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        val flags = immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
        val selected = PendingIntent.getBroadcast(context, (key + action.id).hashCode(), receiver, flags)
        return NotificationCompat.Action.Builder(0, action.title, selected)
            .setAuthenticationRequired(true).apply {
                if (reply) {
                    // The field is labelled "Your answer" when the category has question options.
                    val noun = if (PushActions.questionOptions(PushActions.category(data).orEmpty()) != null) "Your answer"
                    else "Your reply"
                    addRemoteInput(
                        RemoteInput.Builder("ai.selrira.chief.push.REPLY_TEXT").setLabel(noun).build(),
                    ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                }
            }.build()
    }

    /** Reads the [PushTap] an intent carried, or null; a tap may lack the speaker fields. */
    fun tapOf(intent: Intent): PushTap? {
        // A bundle this build cannot unparcel carries no tap.
        val bundle = try {
            intent.getBundleExtra("ai.selrira.chief.push.TAP")
        } catch (_: BadParcelableException) {
            null
        } ?: return null
        val message = bundle.getString("message")
            ?.takeIf(uuid::matches)?.lowercase(Locale.ROOT) ?: return null
        val seq = bundle.getLong("seq", -1L).takeIf { it >= 0 }
        val speaker = bundle.getString("speaker")
            ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 512 }
        val words = bundle.getString("words")
            ?.trim()?.takeIf { it.isNotEmpty() && it.length <= 4096 }
        val sharedConversation =
            bundle.getString("shared")?.takeIf(uuid::matches)?.lowercase(Locale.ROOT)
        val room = bundle.getString("space")
            ?.takeIf { sharedConversation != null && PushTap.isSpace(it) }
        if (speaker == null || words == null) {
            return PushTap(message, seq, null, null, false, null, sharedConversation, room)
        }
        val flagged = bundle.getBoolean("person", false)
        val person = if (flagged) bundle.getString("author")?.takeIf(uuid::matches)?.lowercase(Locale.ROOT) else null
        return PushTap(
            message, seq, speaker, words, flagged, person,
            sharedConversation, room,
        )
    }

    /** The link a push opens, accepted only for [owner]. */
    fun opening(data: Map<String, String>, owner: String): String? = PushActions.link(data)
        ?.takeIf { opensFor(it, owner) }

    /**
     * A conversation link passes when it names no account or names this owner, ignoring case. A
     * notifications link passes when its user_id is absent or equal. Any other link must be a
     * place link that matches the owner, and one that parses as neither fails.
     */
    private fun opensFor(link: String, owner: String): Boolean {
        val parsed = ConversationLink.parse(link)
        if (parsed != null) return parsed.accountId == null || parsed.accountId.equals(owner, true)
        // A test notification's link confirms it for the account it names, as the others do.
        val uri = Uri.parse(link)
        if (uri.scheme == "chief" && uri.host == "notifications") {
            return uri.getQueryParameter("user_id")?.equals(owner, true) ?: true
        }
        return PlaceLink.parse(link)?.matches(owner) == true
    }

    /**
     * Compares only the intent's owner with the signed-in user, ignoring case. Unlike `bound`, it
     * does not check the session or server.
     */
    fun forAccountHere(context: Context, intent: Intent): Boolean {
        val packet = intent.getStringExtra("ai.selrira.chief.push.OWNER") ?: return false
        val credential = app(context).tokens.credential?.userId ?: return false
        return credential.equals(packet, true)
    }

    /** Whether an intent's owner, session and server are still the current registered ones. */
    fun bound(context: Context, intent: Intent): Boolean = synchronized(state) {
        val owner = intent.getStringExtra("ai.selrira.chief.push.OWNER") ?: return false
        val server = origin(intent.getStringExtra("ai.selrira.chief.push.SERVER")) ?: return false
        val session = intent.getStringExtra("ai.selrira.chief.push.SESSION") ?: return false
        val store = app(context).tokens
        val received = store.load("push_session")
        val current = store.credential?.userId?.lowercase(Locale.ROOT)
        return current == owner.lowercase(Locale.ROOT) && received == session &&
                store.load("push_registered_session") == session &&
                store.load("push_rotation_pending") == null &&
                server == app(context).settings.server.origin
    }

    /**
     * A review link is accepted by its exact shape. Any other link must open for the owner. In
     * both cases the binding must still be current.
     */
    fun acceptsTap(context: Context, intent: Intent): Boolean {
        val owner = intent.getStringExtra("ai.selrira.chief.push.OWNER")?.lowercase(Locale.ROOT) ?: return false
        val link = intent.dataString ?: return false
        val review =
            link.matches(exactCard) && ConversationLink.parse(link)?.cardId != null
        if (!review && !opensFor(link, owner)) return false
        return bound(context, intent)
    }

    /**
     * Rejects values over 2000 characters and any value whose parsed origin differs from the
     * input, so only an exact origin string passes.
     */
    private fun origin(value: String?): String? = value?.takeIf { it.length <= 2000 }
        ?.let { ChiefServer.parse(it) }?.origin?.takeIf { it == value }

    private fun checkInvariant() {
        invariant(runningRevision?.let { it <= revision } ?: true) {
            "push work was requested before it started"
        }
        invariant(
            groups.keys.all(String::isNotEmpty) &&
                groups.values.all { children -> children.keys.all(String::isNotEmpty) },
        ) { "a group's notifications by tag" }
    }

    /**
     * Builds the VIEW intent for the main activity, carrying the owner, session and server that
     * `bound` and `acceptsTap` later check. The optional tap bundle writes a missing seq as -1,
     * which `tapOf` reads back as null.
     */
    fun tapIntent(
        context: Context,
        url: String,
        owner: String,
        sessionId: String,
        origin: String,
        tap: PushTap? = null,
    ): Intent {
        pre(url.isNotEmpty() && owner.isNotEmpty() && sessionId.isNotEmpty() && origin.isNotEmpty()) {
            "a link and its binding"
        }
        return Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
            // A category per session keeps each session's pending intents distinct.
            .addCategory("ai.selrira.chief.push.$sessionId")
            .putExtra("ai.selrira.chief.push.OWNER", owner)
            .putExtra("ai.selrira.chief.push.SESSION", sessionId)
            .putExtra("ai.selrira.chief.push.SERVER", origin)
            .also { intent ->
                if (tap != null) {
                    val bundle = Bundle().apply {
                        putString("message", tap.message)
                        putLong("seq", tap.seq ?: -1L)
                        tap.speaker?.let { putString("speaker", it) }
                        tap.words?.let { putString("words", it) }
                        putBoolean("person", tap.person)
                        tap.author?.let { putString("author", it) }
                        tap.shared?.let { putString("shared", it) }
                        tap.space?.let { putString("space", it) }
                    }
                    intent.putExtra("ai.selrira.chief.push.TAP", bundle)
                }
            }.also {
                check(ContractKind.POSTCONDITION, it.action == Intent.ACTION_VIEW && it.dataString == url) {
                    "a bound tap"
                }
            }
    }

    /**
     * Assumes the application object is `ChiefApplication`, and the cast throws otherwise.
     */
    private fun app(context: Context): ChiefApplication = context.applicationContext as ChiefApplication
}
