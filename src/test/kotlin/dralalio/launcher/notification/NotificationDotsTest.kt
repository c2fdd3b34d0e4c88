package dralalio.launcher.notification

import android.app.Notification
import android.os.Process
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import dralalio.launcher.ui.HomeActivity
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder
import unnamed.InfoHsi

/** Posting hand-built notifications to the listener bound as Android binds it; shared by this package's tests. */
internal object Posting {
    fun builder(title: String, text: String): Notification.Builder = Notification.Builder(TestLauncher.app, "c")
        .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).setContentText(text)

    fun sbn(pkg: String, id: Int, title: String, text: String, n: Notification = builder(title, text).build(),
            postTime: Long = System.currentTimeMillis()) =
        StatusBarNotification(pkg, pkg, id, null, 10_001, 0, n, Process.myUserHandle(), null, postTime)

    fun rankings(vararg sbns: StatusBarNotification): RankingMap {
        val list = sbns.mapIndexed { i, s ->
            Ranking().also {
                ReflectionHelpers.setField(it, "mKey", s.key)
                ReflectionHelpers.setField(it, "mRank", i)
                ReflectionHelpers.setField(it, "mImportance", 3)
                ReflectionHelpers.setField(it, "mShowBadge", true)
            }
        }
        return ReflectionHelpers.callConstructor(RankingMap::class.java,
            ReflectionHelpers.ClassParameter.from(Array<Ranking>::class.java, list.toTypedArray()))
    }

    lateinit var home: HomeActivity

    /** Home running with app "com.chat" installed and the listener bound and connected. */
    fun bind(): NotificationListener {
        TestLauncher.installApp("com.chat", "Chat")
        TestLauncher.acceptedTerms()
        home = TestLauncher.startHome().get()
        TestLauncher.settle { TestLauncher.component().saveSystem.getAppItemInfos().isNotEmpty() }
        val service = Robolectric.setupService(NotificationListener::class.java)
        service.onListenerConnected()
        TestLauncher.idle()
        return service
    }

    fun row(pkg: String = "com.chat"): Any {
        val c = TestLauncher.component()
        val info = c.saveSystem.getAppItemInfos().first { it.packageUser.packageName == pkg }
        return c.notificationHandler.wrapWithMediaInfo(InfoHsi(c, info))
    }

    fun unbind() {
        NotificationListener.getConnectedListener()?.onListenerDisconnected()
        NotificationListener.clearCallback()
    }

}

/** Notifications posted to the bound listener reach the dots manager's map and the app rows. */
@RunWith(RobolectricTestRunner::class)
class NotificationDotsTest {

    @After
    fun unbind() = Posting.unbind()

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
        model.restoreManager.favoritesFeed.setItems(model.saveSystem.getAppItemInfos().filter { it.packageUser.packageName == "com.chat" })
        TestLauncher.settle { homeRow() != null }
        assertFalse(homeRow() is NotificationItem)

        val n = Posting.sbn("com.chat", 1, "Bea", "Coffee at 4?")
        service.onNotificationPosted(n, Posting.rankings(n))
        flush()
        assertEquals(1, count())
        val index = model.homeScreen.getAdapter().items.indexOf(homeRow() as NotificationItem)
        TestLauncher.layout(Posting.home)
        val holder = Posting.home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(index)
        assertEquals("Bea: Coffee at 4?", (holder as PreviewNotificationViewHolder).contentTextView.text.toString())

        service.onNotificationRemoved(n, Posting.rankings())
        flush()
        assertEquals(0, count())
        assertFalse(homeRow() is NotificationItem)
    }

    @Test
    fun resyncAndRankingUpdateKeepTheMapEqualToTheActiveNotifications() {
        val service = Posting.bind()
        val old = Posting.sbn("com.chat", 1, "Ann", "old")
        service.onNotificationPosted(old, Posting.rankings(old))
        TestLauncher.idle()
        val a = Posting.sbn("com.chat", 2, "Bob", "a")
        val b = Posting.sbn("com.chat", 3, "Cy", "b")
        val shadow = shadowOf(service)
        shadow.addActiveNotification(a)
        shadow.addActiveNotification(b)
        ReflectionHelpers.setField(shadow, "emptyRankingMap", Posting.rankings(a, b))
        service.onListenerConnected()
        TestLauncher.idle()
        val held = TestLauncher.component().notificationHandler.getAllNotifications().map { it.key }.sorted()
        assertEquals(listOf(a.key, b.key).sorted(), held)

        // b moves up; with no shortcut popup open, the new ranks come in with the next full resync.
        val reranked = Posting.rankings(b, a)
        ReflectionHelpers.setField(shadow, "emptyRankingMap", reranked)
        service.onNotificationRankingUpdate(reranked)
        TestLauncher.idle()
        service.onListenerConnected()
        TestLauncher.idle()
        val ranks = TestLauncher.component().notificationHandler.getAllNotifications().associate { it.key to it.getRank() }
        assertEquals(mapOf(b.key to 0, a.key to 1), ranks)
    }

    @Test
    fun dotsOffHidesEveryDot() {
        val service = Posting.bind()
        val n = Posting.sbn("com.chat", 1, "Ann", "Lunch?")
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        TestLauncher.component().notificationHandler.setDotsEnabled(false)
        TestLauncher.idle()
        assertEquals(0, count())
        assertTrue(Posting.row() is InfoHsi)
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        assertEquals(0, count())
    }
}
