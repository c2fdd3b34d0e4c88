/*
 * Drives the launcher's notification listener under Robolectric the way the system would, then
 * checks what the notification handler holds and what the home list shows. Posting builds
 * StatusBarNotifications and RankingMaps by hand. It binds the listener after home has started
 * with one installed app, then feeds posts, removals, resyncs and re-rankings into it. Tests read
 * the handler's held wrappers, the home list's row for that app, or its laid-out view holder.
 * Posting keeps the started HomeActivity in a shared field that bind() must set before any row
 * view is read. unbind() runs after every test so that no connected listener or callback carries
 * into the next one.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.TestLauncher
import dralalio.launcher.util.PackageUser
import org.junit.After
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import dralalio.launcher.ui.HomeActivity
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder
import unnamed.InfoHsi

/** Posting hand-built notifications to the listener bound as Android binds it; shared by this package's tests. */
internal object Posting {
    /**
     * Returns the builder unbuilt, so callers can add a style or actions before calling build().
     */
    fun builder(title: String, text: String): Notification.Builder = Notification.Builder(TestLauncher.app, "c")
        .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText(text)

    /**
     * A StatusBarNotification's key is built from user, package, id, tag and uid, so tests vary
     * the id to get distinct keys. The uid 10_001 and the current user are the same for all of
     * them. postTime defaults to now, and the preview's relative time is measured from it.
     */
    fun sbn(pkg: String, id: Int, title: String, text: String, n: Notification = builder(title, text).build(),
            postTime: Long = System.currentTimeMillis()) =
        StatusBarNotification(pkg, pkg, id, null, 10_001, 0, n, Process.myUserHandle(), null, postTime)

    /**
     * Ranks follow argument order: the first sbn gets rank 0, the next rank 1, and so on.
     */
    fun rankings(vararg sbns: StatusBarNotification): RankingMap {
        val list = sbns.mapIndexed { i, s ->
            Ranking().also {
                // Ranking has no public setters for these fields, so each one is written by
                // reflection; every entry gets importance 3 and may show a badge.
                ReflectionHelpers.setField(it, "mKey", s.key)
                ReflectionHelpers.setField(it, "mRank", i)
                ReflectionHelpers.setField(it, "mImportance", 3)
                ReflectionHelpers.setField(it, "mShowBadge", true)
            }
        }
        // RankingMap's array constructor is called reflectively; an empty vararg yields a map with
        // no rankings, which removal calls pass.
        return ReflectionHelpers.callConstructor(RankingMap::class.java,
            ReflectionHelpers.ClassParameter.from(Array<Ranking>::class.java, list.toTypedArray()))
    }

    /**
     * Set by bind(); row view lookups in both test classes read it, so using them before bind()
     * throws UninitializedPropertyAccessException.
     */
    lateinit var home: HomeActivity

    /** Home running with app "com.chat" installed and the listener bound and connected. */
    fun bind(): NotificationListener {
        // The app is installed and terms are accepted before home starts, and settle waits until
        // the save system has app item infos, because row() and the favourites setup look the app
        // up there.
        TestLauncher.installApp("com.chat", "Chat")
        TestLauncher.acceptedTerms()
        home = TestLauncher.startHome().get()
        TestLauncher.settle { TestLauncher.component().saveSystem.getAppItemInfos().isNotEmpty() }
        // setupService creates the listener, but nothing binds it here, so onListenerConnected is
        // called by hand and idle lets the posted work run.
        val service = Robolectric.setupService(NotificationListener::class.java)
        service.onListenerConnected()
        TestLauncher.idle()
        return service
    }

    /** [sbns] become the active notifications, ranked in this order; the listener reconnects and syncs them. */
    fun activate(service: NotificationListener, vararg sbns: StatusBarNotification) {
        // Both the shadow's active list and its ranking map are replaced, so the resync on
        // reconnect sees exactly these sbns in this order.
        sbns.forEach { shadowOf(service).addActiveNotification(it) }
        ReflectionHelpers.setField(shadowOf(service), "emptyRankingMap", rankings(*sbns))
        service.onListenerConnected()
        TestLauncher.idle()
    }

    /** The system re-ranks the active notifications into [order]. */
    fun rerank(service: NotificationListener, vararg order: StatusBarNotification) {
        // The same map is stored in the shadow and passed to the update, so reads of the current
        // ranking and the callback's argument agree.
        val reranked = rankings(*order)
        ReflectionHelpers.setField(shadowOf(service), "emptyRankingMap", reranked)
        service.onNotificationRankingUpdate(reranked)
        TestLauncher.idle()
    }

    /**
     * Returns Any because wrapWithNotification gives back the plain InfoHsi or a NotificationItem,
     * depending on whether the app has notifications; callers cast it. first throws if pkg is not
     * installed.
     */
    fun row(pkg: String = "com.chat"): Any {
        val c = TestLauncher.component()
        val info = c.saveSystem.getAppItemInfos().first { it.packageUser.packageName == pkg }
        return c.notificationHandler.wrapWithNotification(InfoHsi(c, info))
    }

    /**
     * With no connected listener, the ?. skips the disconnect; clearCallback still runs, so the
     * next test's handler registers from scratch.
     */
    fun unbind() {
        NotificationListener.getConnectedListener()?.onListenerDisconnected()
        NotificationListener.clearCallback()
    }

}

/** Notifications posted to the bound listener reach the dots manager's map and the app rows. */
@RunWith(RobolectricTestRunner::class)
class NotificationDotsTest {

    /**
     * Runs after each test; callbackRegisteredAfterConnectIsToldConnected also calls it first, so
     * it starts with no listener.
     */
    @After
    fun unbind() = Posting.unbind()

    /**
     * The number of wrappers held for com.chat under the current user; it is 0 after removal and
     * while dots are off.
     */
    private fun count() = TestLauncher.component().notificationHandler
        .getNotificationWrappers(PackageUser("com.chat", Process.myUserHandle())).size

    /** The home list's row of the app, a favourite. */
    private fun homeRow() = TestLauncher.component().homeScreen.getAdapter().items
        .firstOrNull { it is InfoHsi && it.itemInfo.packageUser.packageName == "com.chat" }

    /** After the badge flush (250 ms), as the system's handler runs it. */
    private fun flush() = ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

    @Test
    fun postedNotificationTurnsItsHomeRowIntoTheNotificationRowAndRemovalBack() {
        val service = Posting.bind()
        val model = TestLauncher.component()
        // Making com.chat a favourite puts its row on the home list; settle waits until the
        // adapter shows it.
        model.feedManager.favoritesFeed.setItems(model.saveSystem.getAppItemInfos().filter { it.packageUser.packageName == "com.chat" })
        TestLauncher.settle { homeRow() != null }
        assertFalse(homeRow() is NotificationItem)

        val n = Posting.sbn("com.chat", 1, "Bea", "Coffee at 4?")
        // flush() advances the main looper past the delayed badge update before count() is read.
        service.onNotificationPosted(n, Posting.rankings(n))
        flush()
        assertEquals(1, count())
        // The cast throws if the row did not turn into a NotificationItem, so this line also
        // checks the swap.
        val index = model.homeScreen.getAdapter().items.indexOf(homeRow() as NotificationItem)
        // Without layout, the RecyclerView has no view holders and
        // findViewHolderForAdapterPosition returns null.
        TestLauncher.layout(Posting.home)
        val holder = Posting.home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(index)
        // The preview joins title and text as "title: text".
        assertEquals("Bea: Coffee at 4?", (holder as PreviewNotificationViewHolder).contentTextView.text.toString())

        // The ranking map passed with the removal is empty, since no notification stays active.
        service.onNotificationRemoved(n, Posting.rankings())
        flush()
        assertEquals(0, count())
        assertFalse(homeRow() is NotificationItem)
    }

    @Test
    fun resyncAndRankingUpdateKeepTheMapEqualToTheActiveNotifications() {
        val service = Posting.bind()
        val old = Posting.sbn("com.chat", 1, "Ann", "old")
        // old is posted but never added to the shadow's active list, so the resync inside activate
        // must drop it.
        service.onNotificationPosted(old, Posting.rankings(old))
        TestLauncher.idle()
        val a = Posting.sbn("com.chat", 2, "Bob", "a")
        val b = Posting.sbn("com.chat", 3, "Cy", "b")
        // After the reconnect, the held keys are exactly a and b, sorted on both sides so that
        // order does not matter.
        Posting.activate(service, a, b)
        val held = TestLauncher.component().notificationHandler.getAllNotifications().map { it.key }.sorted()
        assertEquals(listOf(a.key, b.key).sorted(), held)

        // b moves up; with no shortcut popup open, the new ranks come in with the next full resync.
        Posting.rerank(service, b, a)
        // This reconnect is the full resync that applies the order set by rerank.
        service.onListenerConnected()
        TestLauncher.idle()
        val ranks = TestLauncher.component().notificationHandler.getAllNotifications().associate { it.key to it.getRank() }
        // b, ranked first by rerank, now has rank 0 and a has rank 1.
        assertEquals(mapOf(b.key to 0, a.key to 1), ranks)
    }

    @Test
    fun dotsOffHidesEveryDot() {
        val service = Posting.bind()
        val n = Posting.sbn("com.chat", 1, "Ann", "Lunch?")
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        // Turning dots off clears the held wrappers, so the row falls back to a plain InfoHsi.
        TestLauncher.component().notificationHandler.setDotsEnabled(false)
        TestLauncher.idle()
        assertEquals(0, count())
        assertTrue(Posting.row() is InfoHsi)
        // A repost while dots are off is dropped too, and the count stays 0.
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        assertEquals(0, count())
    }

    /** Access granted and the listener connected before the dots manager registers (a process start may order it so): it is told connected. */
    @Test
    fun callbackRegisteredAfterConnectIsToldConnected() {
        // Drops any connection first, so the only connect the handler can learn of is the one
        // below.
        Posting.unbind()
        val app = TestLauncher.app
        // Writing the listener's flattened component into this secure setting makes access count
        // as granted without a bind.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            NotificationListener.getComponentName(app).flattenToString())
        TestLauncher.acceptedTerms()
        val service = Robolectric.setupService(NotificationListener::class.java)
        val handler = TestLauncher.component().notificationHandler
        // Before any connect, no dots are visible.
        assertFalse(handler.isDotsVisible())
        // The connect comes before startHome, so the handler registers its callback after the
        // listener is already connected and must still end up visible.
        service.onListenerConnected()
        TestLauncher.startHome()
        assertTrue(handler.isDotsVisible())
    }

    /** Robolectric's LauncherApps refuses queries for manifest shortcuts (it has none); this one answers with the dynamic ones. */
    @Implements(LauncherApps::class)
    class DynamicShortcuts : ShadowLauncherApps() {
        /**
         * setQueryFlags replaces the query's flags with dynamic and pinned, then returns the same
         * query for the shadow's own lookup.
         */
        @Implementation
        override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo>? =
            super.getShortcuts(query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED), user)
    }

    /** With the app's shortcut popup open, a ranking update replaces the notifications it re-ranks instead of adding copies. */
    @Test
    @Config(shadows = [DynamicShortcuts::class])
    fun rankingUpdateWithThePopupOpenKeepsOneCopyEach() {
        val service = Posting.bind()
        val model = TestLauncher.component()
        // ShortcutInfo.Builder takes its package from the context, so this wrapper makes the
        // shortcut belong to com.chat.
        val chat = object : ContextWrapper(TestLauncher.app) { override fun getPackageName() = "com.chat" }
        shadowOf(TestLauncher.app.getSystemService(LauncherApps::class.java)).addDynamicShortcut(
            ShortcutInfo.Builder(chat, "s1").setShortLabel("Compose").setIntent(Intent(Intent.ACTION_VIEW)).build())
        model.feedManager.favoritesFeed.setItems(model.saveSystem.getAppItemInfos().filter { it.packageUser.packageName == "com.chat" })
        TestLauncher.settle { homeRow() != null }
        TestLauncher.layout(Posting.home)
        val list = Posting.home.findViewById<RecyclerView>(R.id.recycler_view)
        // If the row is missing, indexOf gives -1 and the holder is null, which fails the cast
        // below.
        val holder = list.findViewHolderForAdapterPosition(model.homeScreen.getAdapter().items.indexOf(homeRow()))
        // The popup opens at the row's icon, as the adapter opens it for a swiped app row.
        model.homeScreen.getAdapter().bindSwipeState(holder as unnamed.HomeScreenAdapter.BaseViewHolder, true)
        // The shortcuts loader must be active before the notifications arrive, so the ranking
        // update goes through the open-popup path.
        assertTrue(model.shortcutsLoader.isActive())

        val a = Posting.sbn("com.chat", 1, "Ann", "a")
        val b = Posting.sbn("com.chat", 2, "Bob", "b")
        Posting.activate(service, a, b)
        // Each key must appear once with its new rank. Sorting by rank makes the check independent
        // of list order, and any extra copy makes the list longer than two, so the assertion
        // fails.
        Posting.rerank(service, b, a)
        val ranks = model.notificationHandler.getAllNotifications().map { it.key to it.getRank() }
        assertEquals(listOf(b.key to 0, a.key to 1), ranks.sortedBy { it.second })
    }
}
