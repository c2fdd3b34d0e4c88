/*
 * Turns the message bundles of a messaging-style notification into simple text, time and sender
 * records. Entries that are not bundles, that lack text or time, or whose fields have unexpected
 * types are skipped.
 */
package dralalio.launcher.notification

import android.app.Person
import android.os.Bundle
import android.os.Parcelable
import dralalio.launcher.util.FeatureFlags

class MessageStyle(private val text: CharSequence, private val timestamp: Long, private val sender: androidx.core.app.Person?) {
    companion object {
        fun parseBundles(bundles: Array<Parcelable?>): MutableList<MessageStyle> {
            val result = ArrayList<MessageStyle>(bundles.size)
            for (i in bundles.indices) {
                if (bundles[i] is Bundle) {
                    val parsed = parseBundle(bundles[i] as Bundle)
                    if (parsed != null) {
                        result.add(parsed)
                    }
                }
            }

            return result
        }

        private fun parseBundle(bundle: Bundle): MessageStyle? {
            try {
                // Both "text" and "time" are required. A null or non-text "text", or a sender of
                // the wrong type (ClassCastException), skips the entry.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    val sender = when {
                        // On Android P and later the sender is read as a platform Person and
                        // converted. On earlier versions a plain sender name is wrapped in a
                        // Person that has only that name.
                        FeatureFlags.ATLEAST_P -> (bundle.getParcelable<Parcelable>("sender_person") as Person?)?.let { androidx.core.app.Person.fromAndroidPerson(it) }
                        else -> bundle.getCharSequence("sender")?.let { sender ->
                            androidx.core.app.Person.Builder().apply {
                                setName(sender)
                            }.build()
                        }
                    }
                    val text = bundle.getCharSequence("text") ?: return null
                    // Present because the key was checked above. The value is treated as a
                    // timestamp in milliseconds.
                    val time = bundle.getLong("time")
                    return MessageStyle(text, time, sender)
                }
            } catch (e: ClassCastException) {
            }
            return null
        }
    }

    fun getSender(): androidx.core.app.Person? {
        return sender
    }

    fun getSenderName(): CharSequence? {
        // Falls back to the sender's URI when it has no name, and gives null when there is no
        // sender.
        return sender?.let { it.name ?: it.uri }
    }

    fun getText(): CharSequence {
        return text
    }

    override fun toString(): String {
        return "MessageCompat(text=$text, timestamp=$timestamp, sender=$sender)"
    }
}
