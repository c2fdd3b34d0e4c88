// Stand-in for androidx.textclassifier.TextClassification: hands on to the platform's
// android.view.textclassifier.TextClassification (API 28+).
package androidx.textclassifier

import android.app.RemoteAction
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class TextClassification(platform: android.view.textclassifier.TextClassification) {
    /**
     * Platform RemoteAction objects here, where the androidx library's TextClassification gives
     * RemoteActionCompat.
     */
    val actions: List<RemoteAction> = platform.actions

    class Request(val platform: android.view.textclassifier.TextClassification.Request) {
        class Builder(text: CharSequence, startIndex: Int, endIndex: Int) {
            private val builder = android.view.textclassifier.TextClassification.Request.Builder(text, startIndex, endIndex)

            /** Reference time in epoch ms. */
            fun setReferenceTime(timeMillis: Long): Builder {
                builder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault()))
                return this
            }

            fun build() = Request(builder.build())
        }
    }
}
