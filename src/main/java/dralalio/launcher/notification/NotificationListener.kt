/*
 * Notification listener service that forwards notification, ranking, connection and media-session
 * events to a single static callback. Its companion holds the callback, the connection flag and
 * the latest instance, shared by all instances. Notification and ranking events are posted to a
 * handler as small tasks. Each task checks the connection again when it runs, so events queued
 * before a disconnect are dropped. registerCallback sends the current state right away, so a late
 * registrant does not wait for the next event.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.MediaSessionManager.OnActiveSessionsChangedListener
import android.os.Handler
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification

class NotificationListener : NotificationListenerService(), OnActiveSessionsChangedListener {
    interface NotificationListenerCallback {
        fun onMediaSessionsChanged(sessions: List<MediaController>)

        fun onConnected()

        fun onDisconnected()

        fun onNotificationChanged(notification: StatusBarNotification, posted: Boolean, rankingMap: RankingMap?)

        fun onRankingUpdated(rankingMap: RankingMap)
    }

    /**
     * Delivers onConnected on the handler, but only if the service is still connected when the
     * task runs.
     */
    private object ListenerConnectedTask : Runnable {
        override fun run() {
            if (NotificationListener.isConnected()) {
                callback?.onConnected()
            }
        }
    }

    /**
     * Holds the ranking map captured when the update arrived, not the ranking current when the
     * task runs.
     */
    private class RankingUpdateTask(private val rankingMap: RankingMap) : Runnable {
        override fun run() {
            if (NotificationListener.isConnected()) {
                callback?.onRankingUpdated(this.rankingMap)
            }
        }
    }

    /**
     * Passes posted = true so a single callback method covers both posts and removals.
     */
    private class NotificationPostedTask(private val notification: StatusBarNotification, private val rankingMap: RankingMap?) : Runnable {
        override fun run() {
            if (NotificationListener.isConnected()) {
                callback?.onNotificationChanged(this.notification, true, this.rankingMap)
            }
        }
    }

    private class NotificationRemovedTask(private val notification: StatusBarNotification, private val rankingMap: RankingMap?) : Runnable {
        override fun run() {
            if (NotificationListener.isConnected()) {
                callback?.onNotificationChanged(this.notification, false, this.rankingMap)
            }
        }
    }

    private var sessionManager: MediaSessionManager? = null
    private var componentName: ComponentName? = null
    /**
     * Created on the thread that constructs the service, which is where all posted tasks run.
     */
    private val handler = Handler()

    companion object {
        private var callback: NotificationListenerCallback? = null
        private var connected = false
        // Set by each constructed instance, so it always refers to the most recently created one.
        private var instance: NotificationListener? = null

        fun isConnected(): Boolean {
            return connected
        }

        // Gives null while disconnected, even if an instance exists.
        fun getConnectedListener(): NotificationListener? {
            return if (isConnected()) instance else null
        }

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        // Replaces any previous callback. It reports the current connection state first, then the
        // current media sessions if an instance exists; any failure, such as missing notification
        // access, yields an empty list.
        fun registerCallback(listener: NotificationListenerCallback) {
            callback = listener
            if (connected) listener.onConnected() else listener.onDisconnected()
            val current = instance
            if (current != null) {
                val sessions = try {
                    current.sessionManager?.getActiveSessions(current.componentName) ?: emptyList()
                } catch (e: Exception) {
                    emptyList<MediaController>()
                }
                listener.onMediaSessionsChanged(sessions)
            }
        }

        fun clearCallback() {
            callback = null
        }

        fun getRanking(statusBarNotification: StatusBarNotification, map: RankingMap?, outRanking: Ranking): Boolean {
            // Returns false when there is no map or the key is absent. Otherwise outRanking is
            // filled in.
            return map?.getRanking(statusBarNotification.key, outRanking) ?: false
        }
    }

    init {
        instance = this
    }

    override fun onActiveSessionsChanged(list: MutableList<MediaController>?) {
        // A null list is reported as an empty list, so the callback never receives null.
        callback?.onMediaSessionsChanged(list ?: emptyList())
    }

    override fun onCreate() {
        super.onCreate()
        componentName = ComponentName(packageName, NotificationListener::class.java.name)
        // The initial sessions are pushed right after registering for changes. Any failure leaves
        // the service running without media-session updates.
        val sessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        this.sessionManager = sessionManager
        try {
            sessionManager?.apply {
                addOnActiveSessionsChangedListener(this@NotificationListener, componentName)
                callback?.onMediaSessionsChanged(getActiveSessions(componentName))
            }
        } catch (e: Exception) { }
    }

    override fun onDestroy() {
        super.onDestroy()
        sessionManager?.removeOnActiveSessionsChangedListener(this)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = true
        if (callback != null) {
            // The callback is checked again inside the task, and its current value is used.
            handler.post(ListenerConnectedTask)
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // Sets the flag only and sends no onDisconnected. Already-posted tasks see the flag and do
        // nothing.
        connected = false
    }

    override fun onNotificationPosted(notification: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationPosted(notification, rankingMap)
        if (callback != null && notification != null) {
            handler.post(NotificationPostedTask(notification, rankingMap))
        }
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
        if (callback != null && rankingMap != null) {
            handler.post(RankingUpdateTask(rankingMap))
        }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?, rankingMap: RankingMap?) {
        super.onNotificationRemoved(notification, rankingMap)
        if (callback != null && notification != null) {
            handler.post(NotificationRemovedTask(notification, rankingMap))
        }
    }

    /**
     * Uses the service's current ranking map rather than one passed in with an event.
     */
    fun getRanking(statusBarNotification: StatusBarNotification, outRanking: Ranking): Boolean {
        return getRanking(statusBarNotification, currentRanking, outRanking)
    }
}
