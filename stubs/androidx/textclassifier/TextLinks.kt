// Stand-in for androidx.textclassifier.TextLinks: hands on to the platform's
// android.view.textclassifier.TextLinks (API 28+).
package androidx.textclassifier

import android.os.Build
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class TextLinks(platform: android.view.textclassifier.TextLinks) {
    val links: Collection<TextLink> = platform.links.map { TextLink(it) }

    class TextLink(private val platform: android.view.textclassifier.TextLinks.TextLink) {
        val start: Int get() = platform.start
        val end: Int get() = platform.end
        val entityTypeCount: Int get() = platform.entityCount
        fun getEntityType(index: Int): String = platform.getEntity(index)
        fun getConfidenceScore(entityType: String): Float = platform.getConfidenceScore(entityType)
    }

    class Request(val platform: android.view.textclassifier.TextLinks.Request) {
        class Builder(text: CharSequence) {
            private val builder = android.view.textclassifier.TextLinks.Request.Builder(text)

            /** Reference time in epoch ms; the platform takes it from API 29 on. */
            fun setReferenceTime(timeMillis: Long): Builder {
                if (Build.VERSION.SDK_INT >= 29) {
                    builder.setReferenceTime(ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault()))
                }
                return this
            }

            fun build() = Request(builder.build())
        }
    }
}
