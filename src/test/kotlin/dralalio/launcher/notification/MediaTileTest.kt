/*
 * Checks that the home screen shows a media tile when an active media session's app has posted a
 * media-style notification, and that the tile's buttons and body drive the session. The test
 * builds a MediaSession, fills its controller through Robolectric shadows with a package,
 * metadata, a playing state and a session activity, and swaps the controller's binder for a proxy
 * that records calls. It posts the notification and then reports the active sessions through the
 * service from Posting.bind. It then binds the tile to a freshly created holder and clicks it. A
 * second test checks that a headset-plug broadcast adds no media category or info item on its own.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.View
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import unnamed.MediaNotificationHSI
import unnamed.MediaViewHolder

/** An active media session whose app posts a media-style notification shows the media tile on home. */
@RunWith(RobolectricTestRunner::class)
class MediaTileTest {
    private val app get() = TestLauncher.app

    /**
     * Undoes the Posting.bind done in a test, so each test binds the service afresh.
     */
    @After
    fun unbind() = Posting.unbind()

    @Test
    fun activeSessionShowsTheTileWhoseButtonsDriveTheSession() {
        val service = Posting.bind()
        val session = MediaSession(app, "player")
        val controller = session.controller
        // Uses the same package as the notification posted below.
        shadowOf(controller).setPackageName("com.music")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(controller).setSessionActivity(PendingIntent.getActivity(app, 0, Intent("test.PLAYER"), PendingIntent.FLAG_IMMUTABLE))
        val n = Posting.sbn("com.music", 7, "Song", "Band", Posting.builder("Song", "Band")
            .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken)).build())
        // The system's session binder, as the controller reaches it: records the transport commands.
        val calls = ArrayList<String>()
        val binder = Class.forName("android.media.session.ISessionController")
        // The proxy returns a default for primitive return types (false, 0, 0L) because returning
        // null there would fail unboxing. Every method name called on it goes into calls.
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, m, _ ->
            calls.add(m.name)
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
        })
        // The notification is posted first and the session list changes afterwards.
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        service.onActiveSessionsChanged(mutableListOf(controller))
        TestLauncher.idle()

        val tile = TestLauncher.component().homeScreen.getAdapter().items.filterIsInstance<MediaNotificationHSI>().single()
        assertEquals(6, tile.viewType)
        // The holder is created with view type 6 to match the tile's viewType, so the cast to
        // MediaViewHolder holds.
        val holder = TestLauncher.component().homeScreen.getAdapter().onCreateViewHolder(FrameLayout(Posting.home), 6) as MediaViewHolder
        tile.bind(holder)
        assertEquals("Song", holder.headerTextView.text.toString())
        assertEquals("Band", holder.contentTextView.text.toString())

        // No artwork in the metadata: the notification's large icon is loaded off the main thread.
        TestLauncher.settle { (holder.iconImageView.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
        assertEquals(8, (holder.iconImageView.drawable as BitmapDrawable).bitmap.width)

        // Since the state is PLAYING, the play button is expected to send pause. The filter below
        // drops every other binder call, leaving only the three transport commands in click order.
        for (id in listOf(R.id.action_play, R.id.action_skip_next, R.id.action_skip_prev)) {
            tile.onClick(holder, holder.itemView.findViewById<View>(id))
        }
        TestLauncher.idle()
        assertEquals(listOf("pause", "next", "previous"), calls.filter { it in setOf("play", "pause", "next", "previous") })

        // Tapping the tile's body sends the session activity, which starts the test.PLAYER intent.
        tile.onClick(holder, holder.itemView)
        assertEquals("test.PLAYER", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun withoutProAPluggedHeadsetShowsNoMusicCategory() {
        TestLauncher.installApp("com.music", "Music")
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val media = TestLauncher.component().homeScreen.getHomeScreen().mediaSection
        // A state of 1 in the headset-plug broadcast marks a headset as plugged in.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        TestLauncher.idle()
        assertFalse(media.isMediaCategoryEnabled())
        assertTrue(media.getItems().isEmpty())
        // The info item is matched by its toString, so a change to that text would make this check
        // pass vacuously.
        assertTrue(TestLauncher.component().homeScreen.getAdapter().items.none { it.toString() == "InfoHSI{infoType=13}" })
    }
}
