/*
 * Home screen item for one media session, showing title, subtitle, artwork and play, pause and
 * skip controls. A MediaController callback and a forever-observed color scheme feed state changes
 * into notifyAdapter, which asks the home screen to rebind through bindViewHolder. onRecycle must
 * run to unregister both. The icon is picked in this order: the metadata bitmap, then notification
 * artwork loaded off the main thread, then a default music note tinted with the current colors.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.LauncherNotification
import dralalio.launcher.notification.NotificationDotsManager
import dralalio.launcher.sesame.ScaledDrawable
import dralalio.launcher.util.BinarySearchUtils
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.getScreenBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The media notification HSI, with playback controls
 */
class MediaNotificationHSI(
	mainViewModel: LauncherComponent,
	mediaData: NotificationDotsManager.MediaNotificationPair
) : BaseHSI(mainViewModel, 6), HomeHSI, Observer<ColorAndWallpaperInfo> {
	
	private val mediaController: MediaController = mediaData.mediaController
	private val transportControls = mediaController.transportControls
	private var mediaNotification: LauncherNotification = mediaData.mediaNotification
	
	private var description = mediaController.metadata?.description
	private var descriptionIcon: Drawable? = createIcon(description)
	
	/**
	 * Negative start velocity for the skip nudge. With a minimum fling velocity of 50 px/s this is
	 * -250, and playOffset is -2.5.
	 */
	private val skipOffset = -ViewConfiguration.get(mainViewModel.context).scaledMinimumFlingVelocity * 5f
	private val playOffset = -ViewConfiguration.get(mainViewModel.context).scaledMinimumFlingVelocity * 0.05f
	
	/**
	 * Scale springs back to 1 with low damping, so the press dip overshoots slightly.
	 */
	private val playSpring = SpringForce(1f).apply {
		setDampingRatio(0.6f)
		setStiffness(400f)
	}
	/**
	 * Translation always settles back at 0 after a skip nudge.
	 */
	private val skipSpring = SpringForce(0f).apply {
		setDampingRatio(0.75f)
		setStiffness(200f)
	}
	
	private val callback = object : MediaController.Callback() {
		override fun onMetadataChanged(metadata: MediaMetadata?) {
			description = mediaController.metadata?.description
			descriptionIcon = createIcon(description)
			notifyAdapter()
		}
		
		override fun onPlaybackStateChanged(state: PlaybackState?) {
			if (state != null) {
				updatePlaybackState(state, true)
			}
		}
	}
	
	/**
	 * Only `== true` is checked, so null counts as not playing. It starts true, so a pause icon
	 * shows until a state arrives.
	 */
	private var isPlaying: Boolean? = true
	
	private var artwork: Drawable? = null
	private var defaultIcon: Drawable? = null
	private var artworkJob: Job? = null
	private var artworkPending = false
	
	init {
		// Applied without animation, since no view is bound yet.
		mediaController.playbackState?.let { updatePlaybackState(it, false) }
		mediaController.registerCallback(callback)
		
		mainViewModel.wallpaperThemeManager.getColorSchemeLiveData().observeForever(this)
		// A load is pending only when metadata has no bitmap and the notification reports artwork.
		artworkPending = descriptionIcon == null && mediaNotification.hasArtwork()
	}
	
	/**
	 * Returns null when there is no description or it has no icon.
	 */
	private fun createIcon(description: MediaDescription?): BitmapDrawable? {
		return description?.iconBitmap?.let { BitmapDrawable(context.resources, it) }
	}
	
	fun getLayoutType(): Int {
		// Priority notifications get layout 3; all others get 0.
		return if (mediaNotification.isPriority()) 3 else 0
	}
	
	override val viewType: Int
		get() = 6
	
	override val sortOrder: Int
		get() = 0
	
	fun onRecycle() {
		mediaController.unregisterCallback(callback)
		mainViewModel.wallpaperThemeManager.getColorSchemeLiveData().removeObserver(this)
	}
	
	private fun loadDefaultIcon(): Drawable {
		// Cached until onChanged clears it, so the tint follows the color scheme.
		defaultIcon?.let { return it }
		val drawable = context.getDrawable(R.drawable.ic_outline_music_note_24px)!!
		// The `!!` requires the color scheme live data to already hold a value.
		val colorInfo = mainViewModel.wallpaperThemeManager.getColorSchemeLiveData().value!!
		val icon = ScaledDrawable(drawable, colorInfo.primaryColor, colorInfo.secondaryColor, 0.5f)
		defaultIcon = icon
		return icon
	}
	
	private fun notifyAdapter(animate: Boolean = false) {
		mainViewModel.homeScreen.getHomeScreen().updateMediaHsi(this, animate)
	}
	
	override fun onSwiped(position: Int, direction: Int) {
		// The notification may consume the swipe itself
		if (mediaNotification.onSwiped(false)) {
			return
		}
		super.onSwiped(position, direction)
	}
	
	override fun onChanged(info: ColorAndWallpaperInfo) {
		// Dropping the cache makes the next bind rebuild the default icon in the new colors.
		defaultIcon = null
		notifyAdapter()
	}
	
	private fun setPlayingState(isPlaying: Boolean, animate: Boolean) {
		// Only real transitions count. With animate false the flag changes without a rebind, as in
		// init.
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying
			if (animate) {
				notifyAdapter(true)
			}
		}
	}
	
	private fun updatePlaybackState(state: PlaybackState, animate: Boolean) {
		val value = state.state
		// Buffering keeps the current state
		if (value == PlaybackState.STATE_BUFFERING) {
			return
		}
		// Otherwise, update according to this
		setPlayingState(value == PlaybackState.STATE_PLAYING, animate)
	}
	
	private fun applyArtwork(holder: MediaViewHolder) {
		descriptionIcon?.let {
			holder.applyIconDrawable(it)
			return
		}
		// The load runs on Dispatchers.Default, and the result is applied back in mainViewModel's
		// scope.
		if (artworkPending) {
			// Load in the background
			val job = mainViewModel.launch {
				// Captured at launch, so a notification swapped in later does not change which one
				// is loaded.
				val notification = mediaNotification
				val loadedArtwork = withContext(Dispatchers.Default) { notification.loadArtwork() }
				// If the job was cancelled, for example by onNotificationUpdated, the loaded
				// artwork is discarded.
				if (isActive) {
					artwork = loadedArtwork
					artworkPending = false
					artworkJob = null
					// Set the icon, placeholder or otherwise
					val drawable = descriptionIcon ?: artwork ?: loadDefaultIcon()
					holder.setIconDrawable(drawable)
				}
			}
			artworkJob = job
			holder.replaceJob(job)
		} else {
			// Set the placeholder, assuming there is no artwork
			holder.applyIconDrawable(artwork ?: loadDefaultIcon())
		}
	}
	
	override fun onClick(viewHolder: HomeScreenAdapter.BaseViewHolder, v: View) {
		when (v.id) {
			R.id.action_play -> {
				// A null or false state sends play.
				if (isPlaying == true) {
					transportControls.pause()
				} else {
					transportControls.play()
				}
				val scaleX = SpringAnimation(v, DynamicAnimation.SCALE_X)
				scaleX.setSpring(playSpring)
				scaleX.setStartVelocity(playOffset)
				scaleX.animateToFinalPosition(1f)
				val scaleY = SpringAnimation(v, DynamicAnimation.SCALE_Y)
				scaleY.setSpring(playSpring)
				scaleY.setStartVelocity(playOffset)
				scaleY.animateToFinalPosition(1f)
			}
			R.id.action_skip_next -> {
				skip(true, viewHolder.itemView)
			}
			R.id.action_skip_prev -> {
				skip(false, viewHolder.itemView)
			}
			else -> {
				// Tries the session's own activity first, then the notification's click, then the
				// app's launcher activity.
				if (BinarySearchUtils.sendPendingIntent(mainViewModel.context, mediaController.sessionActivity, null, v)) {
					return
				}
				// Start the media activity
				if (!mediaNotification.performClick(v)) {
					val intent = Intent(Intent.ACTION_MAIN)
						.addCategory(Intent.CATEGORY_LAUNCHER)
						.setPackage(mediaController.packageName)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
					// Tells the launched activity which on-screen area it was opened from.
					intent.sourceBounds = v.getScreenBounds()
					try {
						ActivityStarter.startActivity(context, intent, FeatureFlags.makeLaunchOptions(v))
					} catch (e: ActivityNotFoundException) {
						ErrorToaster.show(context)
					}
				}
			}
		}
	}
	
	private fun skip(forward: Boolean, view: View) {
		// RTL flips direction. For example, forward true with isRtl true gives next false, so
		// skipToPrevious is sent.
		val next = forward xor FeatureFlags.isRtl
		if (next) {
			transportControls.skipToNext()
		} else {
			transportControls.skipToPrevious()
		}
		
		val animation = SpringAnimation(view, DynamicAnimation.TRANSLATION_X)
		animation.setSpring(skipSpring)
		// Skipping next starts with positive velocity (+250 in the earlier example) and skipping
		// back with negative; both spring home to 0.
		animation.setStartVelocity(if (next) -skipOffset else skipOffset)
		animation.animateToFinalPosition(0f)
	}
	
	override fun bindViewHolder(holder: HomeScreenAdapter.BaseViewHolder) {
		// Throws IllegalArgumentException for any other holder type.
		require(holder is MediaViewHolder)
		holder.headerTextView.text = description?.title
		holder.contentTextView.text = description?.subtitle
		
		// Get the play/pause icon
		val icon = if (isPlaying == true) holder.pauseIcon else holder.playIcon
		holder.playButton.setImageDrawable(icon)
		
		// Apply the artwork
		applyArtwork(holder)
	}
	
	fun onNotificationUpdated(mediaNotification: LauncherNotification) {
		// The new notification is stored even when its artwork is ignored, because performClick
		// and swipes use it.
		this.mediaNotification = mediaNotification
		if (descriptionIcon != null) {
			// No update needed if the description icon is present
			return
		}
		
		val oldArtworkJob = artworkJob
		if (oldArtworkJob != null) {
			// Stops a load from the old notification so its artwork cannot overwrite the new
			// state.
			oldArtworkJob.cancel()
		}
		val hasArtwork = mediaNotification.hasArtwork()
		artworkPending = hasArtwork
		// With artwork, rebinding starts a fresh load. Without it, a rebind happens only if stale
		// artwork was showing.
		if (hasArtwork) {
			notifyAdapter()
		} else {
			if (artwork != null) {
				artwork = null
				notifyAdapter()
			}
		}
	}
	
	override fun toString(): String {
		return "MediaNotificationHSI"
	}
	
	companion object
}
