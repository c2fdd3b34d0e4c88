/*
 * Builds the home-screen tile for a media notification by inflating the tile layout and passing it
 * to a swipe-dismissable base holder. It then sets themed play, pause, skip-previous and skip-next
 * icons. All three transport buttons send their clicks through the shared adapter click listener.
 * A main-thread handler can repeat a per-second tick aligned to whole seconds of uptime, with
 * scheduleNextUpdate reposting itself.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ThemedDrawable

class MediaViewHolder(
    mainViewModel: LauncherComponent,
    adapterClickListener: AdapterClickListener,
    parent: ViewGroup
) : HomeScreenAdapter.SwipeDismissViewHolder(
    mainViewModel,
    adapterClickListener,
    LayoutInflater.from(parent.context).inflate(R.layout.tile_media_notification, parent, false),
    true,
    false
) {

    private val context: Context = itemView.context
    /**
     * Runs scheduleNextUpdate, which posts this same runnable again, forming a once-per-second
     * loop.
     */
    private val updateRunnable = Runnable { scheduleNextUpdate() }
    private val handler = Handler(Looper.getMainLooper())

    val contentTextView: TextView = itemView.findViewById(R.id.content_text_view)
    /**
     * Both state icons are themed once at construction and kept as public fields.
     */
    val playIcon = ThemedDrawable(context.getDrawable(R.drawable.ic_outline_play_circled_48dp)).apply {
        applyTheme(context)
    }
    val pauseIcon = ThemedDrawable(context.getDrawable(R.drawable.ic_outline_pause_circled_48dp)).apply {
        applyTheme(context)
    }

    val playButton: ImageView = itemView.findViewById(R.id.action_play)
    private val skipPrevButton: ImageView = itemView.findViewById(R.id.action_skip_prev)
    private val skipNextButton: ImageView = itemView.findViewById(R.id.action_skip_next)

    override fun canSwipe() = true

    override fun toString(): String {
        return "MediaViewHolder{" + super.toString() + "}"
    }

    init {
        // The previous button reuses the next icon, turned around
        skipPrevButton.setImageDrawable(
            ThemedDrawable(context.getDrawable(R.drawable.ic_outline_skip_next_24px)).apply {
                applyTheme(context)
                setRotation(180f)
            }
        )

        skipNextButton.setImageDrawable(
            ThemedDrawable(context.getDrawable(R.drawable.ic_outline_skip_next_24px)).apply {
                applyTheme(context)
            }
        )

        adapterClickListener.bindClickListener(this, playButton)
        adapterClickListener.bindClickListener(this, skipPrevButton)
        adapterClickListener.bindClickListener(this, skipNextButton)
    }

    private fun scheduleNextUpdate() {
        val now = SystemClock.uptimeMillis()
        // Next full second of uptime
        val nextTimeMs =
            now + (1000L - now % 1000L)
        onTick()
        // postAtTime uses the uptime clock, matching the SystemClock.uptimeMillis value above.
        handler.postAtTime(updateRunnable, nextTimeMs)
    }

    private fun onTick() {

    }
}
