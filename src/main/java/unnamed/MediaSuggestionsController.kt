/*
 * Decides whether the media suggestion category is shown and which items it supplies.
 * updateMediaSuggestions runs at construction and again on entitlement, preference or
 * refresh-request changes. It seeds the feed once and enables the category only when the feed
 * holds items and the user is premium. Enabling registers a receiver for audio output broadcasts
 * and disabling unregisters it. The receiver and a poll of current outputs set the wired and
 * bluetooth flags, and each flag change goes through refreshMediaItems, which pushes the feed to
 * the home screen only when visibility flips.
 */
package unnamed

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.logError

/** The media items are the stored feed 10 (the media app category). */
private val ListFeed.mediaItems get() = items
private fun ListFeed.addMediaItem(itemInfo: ItemInfo) = add(itemInfo)

class MediaSuggestionsController(mainViewModel: LauncherComponent) : SuggestionCategory(mainViewModel), PurchaseModel.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
    // Assigned in init before updateMediaSuggestions first reads it.
    private val itemRepository: ListFeed

    // Holds the last result of updateMediaSuggestions; the receiver is registered only while it is
    // true.
    private var mediaCategoryEnabled = false
    private var receiverRegistered = false

    private var mediaEnabled = false
    private var mediaVisible = false
    private var bluetoothConnected = false
    private var wiredHeadsetConnected = false

    // Tracks wired headset and bluetooth A2DP connection changes
    private val receiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action)  {
                Intent.ACTION_HEADSET_PLUG -> {
                    // A missing extra gives -1, which falls into the logged else branch.
                    val state = intent.getIntExtra("state", -1)
                    when(state) {
                        1 -> {
                            setWiredHeadsetConnected(true)
                        }
                        0 -> {
                            setWiredHeadsetConnected(false)
                        }
                        else -> {
                            SwitchCaseException(state).logError()
                        }
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // With STATE_ON as the default, a missing extra changes nothing. Only the
                    // adapter turning off clears the flag, and connecting is left to the A2DP
                    // broadcast.
                    if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON) == BluetoothAdapter.STATE_OFF) {
                        setBluetoothConnected(false)
                    }
                }
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED ->
                    setBluetoothConnected(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED)

                else -> {
                    SwitchCaseException(intent.action).logError()
                }
            }
        }
    }

    init {
        itemRepository = mainViewModel.feedManager.popularFeed
        mainViewModel.dataBinder.addListener(this)

        mainViewModel.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        updateMediaSuggestions()
    }

    private fun updateMediaSuggestions() {
        val preferences = mainViewModel.sharedPreferences
        // The flag is written even when no media app is found, so once a premium user has passed
        // through, this block is skipped for good. Example: media apps with primaryOrder 3 and 7
        // leave only the one with 7 added.
        if (!preferences.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false) &&
                mainViewModel.dataBinder.entitlements.isPremium) {
            // Seed the media category once with the most used media app
            // An app's category is held in lastUsed and its usage count in primaryOrder.
            val mostUsedMediaApp = mainViewModel.saveSystem.getAppItemInfos().filter { it.lastUsed == 10L }.maxByOrNull { it.primaryOrder }
            mainViewModel.sharedPreferences.edit().putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true).apply()
            if (mostUsedMediaApp != null) {
                itemRepository.addMediaItem(mostUsedMediaApp)
            }
        }

        val mediaEnabled = !itemRepository.mediaItems.isEmpty() && mainViewModel.dataBinder.entitlements.isPremium
        // Returns early when nothing changed, so register and unregister run only on a transition.
        if (mediaCategoryEnabled == mediaEnabled) return
        mediaCategoryEnabled = mediaEnabled

        if (mediaCategoryEnabled) {
            registerOutputReceiver()
        } else {
            unregisterOutputReceiver()
        }
    }


    private fun refreshMediaItems() {
        // Example: category enabled and a wired headset plugged in gives true; with the category
        // off it is false whatever is connected.
        val newMediaVisible = mediaCategoryEnabled && (bluetoothConnected || wiredHeadsetConnected || mediaEnabled)
        // Only a flip reaches the home screen, so repeated device events with the same outcome
        // cause no re-apply.
        if (mediaVisible == newMediaVisible) return

        mediaVisible = newMediaVisible

        if (newMediaVisible && mainViewModel.sharedPreferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)) {
            homeScreen.infoManager.updateHsiForType(13)
        }
        // The same feed is applied on both show and hide; getItems and createItem are what return
        // nothing while mediaVisible is false.
        homeScreen.applyItemInfos(itemRepository.mediaItems)
    }

    fun isMediaCategoryEnabled() = mediaCategoryEnabled

    fun registerOutputReceiver() {
        // Guards against registering the receiver twice and against listening while the category
        // is off.
        if (receiverRegistered || !mediaCategoryEnabled) return
        // Polls outputs that are already attached before listening, so a headset connected earlier
        // is counted without waiting for a broadcast.
        updateAudioDevices()

        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        mainViewModel.context.registerReceiver(receiver, filter)
        receiverRegistered = true
    }

    fun unregisterOutputReceiver() {
        if (!receiverRegistered) return
        mainViewModel.context.unregisterReceiver(receiver)
        // Resets both flags, since connection changes go unseen once the receiver is gone.
        setWiredHeadsetConnected(false)
        setBluetoothConnected(false)
        receiverRegistered = false
    }

    private fun updateAudioDevices() {
        var wiredHeadset = false
        var bluetooth = false
        // Before Marshmallow no devices are queried, and both flags end up false.
        if (FeatureFlags.isMarshmallowOrNewer) {
            val audioManager = mainViewModel.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            for (device in audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: emptyArray()) {
                when (device.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> wiredHeadset = true
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> bluetooth = true
                }
            }
        }
        setWiredHeadsetConnected(wiredHeadset)
        setBluetoothConnected(bluetooth)

        if(mediaEnabled) refreshMediaItems()
    }

    override fun onEntitlementsChanged(entitlements: PurchaseModel.Entitlements) {
        updateMediaSuggestions()
    }

    fun onRefreshRequest(id: Int) {
        when(id) {
            // Only id 1 triggers a recheck; other ids are ignored.
            1 -> updateMediaSuggestions()
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only key_media_category triggers a recheck, so the seeding flag written inside
        // updateMediaSuggestions does not call it again.
        when (key) {
            "key_media_category" -> updateMediaSuggestions()
        }
    }

    private fun setBluetoothConnected(newConnected: Boolean) {
        // Returns on no change, so refreshMediaItems runs once per real transition.
        if (newConnected == bluetoothConnected) return
        bluetoothConnected = newConnected
        refreshMediaItems()
    }


    override fun getItems(): List<ItemInfo> {
        // A hidden category yields an empty list rather than the stored feed.
        return if(mediaVisible) itemRepository.mediaItems else emptyList()
    }

    private fun setWiredHeadsetConnected(newConnected: Boolean) {
        if (newConnected == wiredHeadsetConnected) return
        wiredHeadsetConnected = newConnected
        refreshMediaItems()
    }


    override fun createItem(itemInfo: ItemInfo): InfoHsi? {
        if(!mediaVisible) return null
        // The item's position in the feed becomes its MusicItemHsi index. An item not in the feed
        // gives null, as does any item while hidden.
        val newIndex = itemRepository.mediaItems.indexOf(itemInfo)
        if(newIndex >= 0){
            return MusicItemHsi(mainViewModel, newIndex, itemInfo)
        }
        return null
    }

}
