package ai.selrira.chief.widget

import ai.selrira.chief.ChiefApplication
import ai.selrira.chief.MainActivity
import ai.selrira.chief.R
import ai.selrira.chief.client.ChiefError
import ai.selrira.chief.client.places.questions
import ai.selrira.chief.contract.Boundary
import ai.selrira.chief.contract.post
import ai.selrira.chief.contract.pre

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews

/**
 * The widget on the home screen: what is waiting, at a glance,
 * and a tap that is the whole interaction.
 *
 * A widget callback only asks for a read; the read itself runs in [WaitingWidgetJob].
 */
class WaitingWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Failures the Boundary knows are swallowed; any other is thrown on.
        try {
            refresh(context)
        } catch (e: Throwable) {
            // Only failures Boundary recognises end here; anything else still leaves the callback.
            if (!Boundary.contains(e)) throw e
        }
    }

    override fun onDisabled(context: Context) {
        // The same id refresh() schedules with, so removing the last card drops a read still
        // pending.
        context.getSystemService(JobScheduler::class.java)?.cancel(1128814423)
    }

    companion object {

        /**
         * The figures the app last handed over, kept in memory.
         * Forgotten when the app stops or the account goes.
         */
        @Volatile private var handed: Waiting.Known? = null

        /**
         * What the card last shows, the counts and the titles behind them.
         * A hand-off takes its questions, and its titles when it brings none, from here.
         */
        @Volatile private var last: Waiting.Known? = null

        fun placed(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, WaitingWidget::class.java))

        /**
         * Asks for a read and leaves: a network call must not run inside a widget callback.
         * The read runs as a job once any network is available.
         */
        fun refresh(context: Context) {
            // No card, no job.
            if (placed(context).isEmpty()) return
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // A fixed id: scheduling again replaces a pending job with that id, so repeated
            // refreshes give one read.
            val job = JobInfo.Builder(1128814423,
                ComponentName(context, WaitingWidgetJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            // A refused schedule is only logged: the card already drawn stays.
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                Log.w("ChiefWidget", "The widget's read was not scheduled; it is asked again later.")
            }
        }

        /**
         * Draws waiting on every placed card.
         * A known waiting is remembered as the last one shown.
         * No card on the home screen: nothing is drawn.
         */
        fun show(context: Context, waiting: Waiting) {
            // Remembered before the placed check, so a hand-off made with no card on screen still
            // keeps the last questions and titles.
            if (waiting is Waiting.Known) last = waiting
            val widgets = AppWidgetManager.getInstance(context)
            val ids = placed(context)
            if (ids.isEmpty()) return
            widgets.updateAppWidget(ids, views(context, waiting))
        }

        /** Hands over exact figures; the widget re-decides what they may say. */
        fun show(context: Context, cards: Int, titles: List<String>?) {
            show(context, handOff(cards, titles))
        }

        /**
         * Turns the app's figures into a known waiting and holds it as the hand-off.
         */
        internal fun handOff(cards: Int, titles: List<String>?): Waiting.Known {
            pre(cards >= 0) { "a count is not negative" }
            // A hand-off carries no questions: the last count of them is kept.
            // Without titles, the last ones shown stay.
            val questions = last?.questions ?: 0
            val known = Waiting.Known(
                cards,
                questions,
                titles ?: last?.titles ?: emptyList(),
            )
            // Saved before anything reads them.
            handed = known
            last = known
            post(handed === known) { "the app's hand-off is held" }
            return known
        }

        /**
         * The app has stopped: its hand-off is forgotten, and a fresh read is asked for.
         */
        fun appStopped(context: Context) {
            forgetHandOff()
            refresh(context)
        }

        /**
         * The account has ended: everything held of it is forgotten, and a fresh read is asked for.
         */
        fun accountGone(context: Context) {
            forgetAccount()
            refresh(context)
        }

        /** The app stopped; waiting is now known only through the read. */
        internal fun forgetHandOff() {
            handed = null
            post(handed == null) { "no hand-off is held" }
        }

        /** The account is gone: what was read for it goes with it. */
        internal fun forgetAccount() {
            forgetHandOff()
            // Clearing last as well keeps a later hand-off from carrying this account's questions
            // or titles.
            last = null
            post(handed == null && last == null) { "nothing of the account is held" }
        }

        /** The app's hand-off, if one is held. */
        internal fun fromApp(): Waiting.Known? = handed

        /**
         * What the widget shows: the counts, the titles under them, and a tap that opens the chat.
         */
        fun views(context: Context, waiting: Waiting): RemoteViews {
            val root = RemoteViews(context.packageName, R.layout.widget_waiting)
            when (waiting) {
                is Waiting.Known -> {
                    root.setTextViewText(R.id.widget_counts, Waiting.counts(waiting))
                    // Each title is already one line, so each takes exactly one row.
                    root.setTextViewText(R.id.widget_titles, waiting.titles.joinToString("\n"))
                    // Hidden when empty, so no blank row sits under the counts.
                    root.setViewVisibility(R.id.widget_titles,
                        if (waiting.titles.isEmpty()) View.GONE else View.VISIBLE)
                }
                // The app's promise in one line, never an error with a shape.
                Waiting.Unknown -> {
                    root.setTextViewText(R.id.widget_counts, "Open Chief")
                    root.setTextViewText(R.id.widget_titles, "")
                    root.setViewVisibility(R.id.widget_titles, View.GONE)
                }
            }
            // A tap anywhere is the whole interaction: open the chat.
            val open = Intent(Intent.ACTION_VIEW, Uri.parse("chief://chat"))
                .setClass(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_IMMUTABLE keeps the launcher from filling in the intent. FLAG_UPDATE_CURRENT
            // lets each redraw replace the pending intent held under this request code, the same
            // number the job uses.
            root.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, 1128814423, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            return root
        }

        /**
         * The card's counts and titles, read from the chat, or Unknown when signed out
         * or when the read fails.
         */
        suspend fun read(application: ChiefApplication): Waiting {
            // Signed out: no network call is made and the card says Open Chief.
            if (application.tokens.credential == null) return Waiting.Unknown
            val chat = application.session.places.chat
            try {
                // One page of waiting cards, with their count, then the open questions.
                val page = chat.cards(state = "waiting", limit = 3)
                val asked = chat.questions()
                // The waiting count less the questions, but never fewer than the waiting cards read.
                val open = (page.waitingOnYou ?: 0) - asked.size
                val waiting = page.cards.count { it.waiting }
                // Titles come from the same page of at most 3 cards, so there can be fewer of them
                // than the count.
                return Waiting.Known(maxOf(open, waiting, 0), asked.size, Waiting.titles(page.cards))
            } catch (main: ChiefError) {
                Log.w("ChiefWidget", "The widget's read failed (${main.code}); it says Open Chief.")
                return Waiting.Unknown
            }
        }
    }
}
