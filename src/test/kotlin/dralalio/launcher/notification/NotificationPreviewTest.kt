/*
 * Checks what the user sees of a held notification: the app row's preview and expanded form, reply
 * and smart-action chips, the flows for missing or broken listener access, the stream activity and
 * the debug dump. Tests bind and post through Posting, then create view holders straight from the
 * home adapter and bind the row into them without laying out the list. Text classification is
 * replaced by a test classifier, so the choice of chips depends only on its fixed scores. unbind()
 * after each test drops the listener connection.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteAction
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextLinks
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.TestLauncher
import dralalio.launcher.stream.NiagaraStreamActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import unnamed.HomeScreenAdapter.ExpandedNotificationViewHolder
import unnamed.HomeScreenAdapter.PreviewNotificationViewHolder
import java.time.Duration

/** The preview on an app row, its expanded form with chips, the access flows and the stream. */
@RunWith(RobolectricTestRunner::class)
class NotificationPreviewTest {
    /**
     * A getter, so TestLauncher.app is read on each use.
     */
    private val app get() = TestLauncher.app

    @After
    fun unbind() = Posting.unbind()

    /**
     * Builds a holder for the given view type inside a detached FrameLayout, so bind() can be
     * checked without layout; it needs Posting.home, which is set by bind().
     */
    private fun holder(type: Int) = TestLauncher.component().homeScreen.getAdapter()
        .onCreateViewHolder(FrameLayout(Posting.home), type)

    /**
     * Every child of the chip group is cast to Button; a child of any other kind throws.
     */
    private fun chips(h: ExpandedNotificationViewHolder) = (0 until h.chipGroup.childCount).map { h.chipGroup.getChildAt(it) as Button }

    /**
     * A blank bitmap for BigPictureStyle; its pixels are never checked.
     */
    private fun picture() = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)

    @Test
    fun rowShowsThePreviewExpandsWithChipsRepliesAndSwipesAway() {
        val service = Posting.bind()
        // The receiver collects every broadcast for "test.REPLY", which is the action the reply
        // PendingIntent sends.
        val replies = ArrayList<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { replies.add(intent) }
        }, IntentFilter("test.REPLY"), Context.RECEIVER_EXPORTED)
        // FLAG_MUTABLE lets the sender fill the RemoteInput results into the broadcast intent.
        val reply = PendingIntent.getBroadcast(app, 0, Intent("test.REPLY"), PendingIntent.FLAG_MUTABLE)
        // The RemoteInput's choices "Yes" and "No" become the reply chips.
        val action = Notification.Action.Builder(Icon.createWithResource(app, android.R.drawable.star_on), "Reply", reply)
            .addRemoteInput(RemoteInput.Builder("answer").setChoices(arrayOf("Yes", "No")).build()).build()
        // Posted 5 min 1 s ago, so the preview reads "5m"; the extra second keeps it past the
        // boundary despite test timing.
        val n = Posting.sbn("com.chat", 1, "Ann", "Lunch?", Posting.builder("Ann", "Lunch?")
            .setStyle(Notification.BigPictureStyle().bigPicture(picture())).addAction(action).build(),
            postTime = System.currentTimeMillis() - 5 * 60_000L - 1_000L)
        // Added to the active list as well, so the swipe's cancel has something to remove.
        shadowOf(service).addActiveNotification(n)
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()

        val row = Posting.row() as NotificationItem
        // A row holding a notification reports view type 4, and the holder is created for that
        // type.
        assertEquals(4, row.viewType)
        val preview = holder(4) as PreviewNotificationViewHolder
        row.bind(preview)
        assertEquals("Chat", preview.appNameTextView.text.toString())
        assertEquals("5m", preview.timeTextView.text.toString())
        assertEquals("Ann: Lunch?", preview.contentTextView.text.toString())

        // This call switches the row to view type 5, the expanded form.
        row.handleAction(0, 16)
        assertEquals(5, row.viewType)
        val expanded = holder(5) as ExpandedNotificationViewHolder
        row.bind(expanded)
        // The expanded header shows the title alone, without the text.
        assertEquals("Ann", expanded.headerTextView2.text.toString())
        assertEquals(View.VISIBLE, expanded.bigPictureView.visibility)
        assertEquals(listOf("Yes", "No"), chips(expanded).map { it.text.toString() })

        // Clicking "No" sends the reply; idle delivers the broadcast before replies is read.
        chips(expanded)[1].performClick()
        TestLauncher.idle()
        assertEquals(1, replies.size)
        // The chosen text is stored under the RemoteInput key "answer".
        assertEquals("No", RemoteInput.getResultsFromIntent(replies[0]).getCharSequence("answer").toString())

        // Swiping cancels the notification, which empties the shadow's active list.
        row.onSwiped(0, 0)
        assertTrue(service.activeNotifications.isEmpty())
    }

    @Test
    fun smartChipsKeepTwoConfidentLinksOfDistinctTypes() {
        // One text holding an address, an email, two phone numbers and a URL.
        val text = "Visit 1 Main St, mail a@b.com, call 555 1234 or 555 9999, x.com"
        // Returns the start and end offsets of s in text.
        fun span(s: String) = text.indexOf(s).let { it to it + s.length }
        // The classifier is set on the app's manager, so generateLinks and classifyText below are
        // the only sources of chips.
        app.getSystemService(TextClassificationManager::class.java).setTextClassifier(object : TextClassifier {
            override fun generateLinks(request: TextLinks.Request): TextLinks {
                val b = TextLinks.Builder(request.text.toString())
                for ((s, type, score) in listOf(Triple("1 Main St", TextClassifier.TYPE_ADDRESS, 0.95f),
                        Triple("a@b.com", TextClassifier.TYPE_EMAIL, 0.95f), Triple("555 1234", TextClassifier.TYPE_PHONE, 0.95f),
                        Triple("555 9999", TextClassifier.TYPE_PHONE, 0.99f), Triple("x.com", TextClassifier.TYPE_URL, 0.5f))) {
                    val (start, end) = span(s)
                    // Each link carries a single type with its score; only the URL's 0.5 is low.
                    b.addLink(start, end, mapOf(type to score))
                }
                return b.build()
            }

            override fun classifyText(request: TextClassification.Request): TextClassification {
                // Each action is labelled "act:" plus the classified span, so a chip shows which
                // link it came from.
                val label = request.text.subSequence(request.startIndex, request.endIndex).toString()
                return TextClassification.Builder().addAction(RemoteAction(Icon.createWithResource(app, android.R.drawable.star_on),
                    "act:$label", label, PendingIntent.getBroadcast(app, 1, Intent("test.SMART"), PendingIntent.FLAG_IMMUTABLE))).build()
            }
        })
        val service = Posting.bind()
        val n = Posting.sbn("com.chat", 1, "Ann", text, Posting.builder("Ann", text)
            .setStyle(Notification.BigPictureStyle().bigPicture(picture())).build())
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()

        val row = Posting.row() as NotificationItem
        row.handleAction(0, 16)
        val expanded = holder(5) as ExpandedNotificationViewHolder
        row.bind(expanded)
        // The URL at 0.5 is dropped, the 0.99 phone wins over the 0.95 phone of the same type, and
        // only two chips remain: the 0.99 phone, then the email.
        assertEquals(listOf("act:555 9999", "act:a@b.com"), chips(expanded).map { it.text.toString() })
    }

    @Test
    fun withoutAccessTheCardAndDialogLeadToTheListenerSettings() {
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        val c = TestLauncher.component()
        // With no access, the home list carries an info card of type 1, matched by its toString.
        assertTrue(c.homeScreen.getAdapter().items.any { it.toString() == "InfoHSI{infoType=1}" })
        // requestAccess shows a dialog; its positive button must start the listener settings
        // screen.
        c.notificationHandler.requestAccess()
        TestLauncher.idle()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_positive).performClick()
        TestLauncher.idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun dotsCheckShowsTheBrokenCardWhenTheEnabledListenerNeverConnects() {
        // Access is listed as granted, but no service is set up, so the listener never connects.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
        TestLauncher.acceptedTerms()
        TestLauncher.startHome()
        // A lambda, so each call re-reads the adapter's current items.
        val items = { TestLauncher.component().homeScreen.getAdapter().items.map { it.toString() } }
        // After 61 s, only the reminder toast has appeared and there is no type 3 card yet.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(app.getString(R.string.notification_access_reminder), ShadowToast.getTextOfLatestToast())
        assertTrue(items().none { it == "InfoHSI{infoType=3}" })
        // After another 61 s with still no connect, the type 3 card is on the list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(items().any { it == "InfoHSI{infoType=3}" })
    }

    @Test
    fun streamOpensFromHomeAndListsHeldNotifications() {
        val service = Posting.bind()
        val n = Posting.sbn("com.chat", 1, "Ann", "Lunch?")
        service.onNotificationPosted(n, Posting.rankings(n))
        TestLauncher.idle()
        // Action 33 starts NiagaraStreamActivity; the activity is then built from that exact
        // intent.
        TestLauncher.component().tasks.postAction(33)
        TestLauncher.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NiagaraStreamActivity::class.java.name, started.component!!.className)
        val stream = Robolectric.buildActivity(NiagaraStreamActivity::class.java, started).setup().get()
        // The stream's content view is a ListView; one held notification gives one entry, with the
        // title in text1 and the text in text2.
        val list = stream.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(1, list.adapter.count)
        val view = list.adapter.getView(0, null, list)
        assertEquals("Ann", view.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("Lunch?", view.findViewById<TextView>(android.R.id.text2).text.toString())
    }

    @Test
    fun debugLogCommandListsTheActiveNotifications() {
        val service = Posting.bind()
        val n = Posting.sbn("com.chat", 1, "Ann", "Lunch?")
        // n is only added to the shadow's active list and ranking, never posted, so the dump must
        // read the listener's active notifications.
        shadowOf(service).addActiveNotification(n)
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(service), "emptyRankingMap", Posting.rankings(n))
        // runSecretCommand is called by reflection with "notifications", and the dump appears in a
        // dialog.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(Posting.home, "runSecretCommand",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(String::class.java, "notifications"))
        TestLauncher.idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString()
        assertTrue(message, message.contains("Key: ${n.key}\nPackage: com.chat"))
        assertTrue(message, message.contains("No. of visible notifications: 1"))
    }
}
