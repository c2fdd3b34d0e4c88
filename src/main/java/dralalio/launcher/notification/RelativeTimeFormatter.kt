/*
 * Produces a short relative-time label, such as minutes, hours, days or years, for the gap between
 * the current time and a fixed reference time. The text is cached along with the instant it next
 * goes stale. getText reformats only after that instant, and needsUpdate lets callers check a
 * given time against it.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.Time
import dralalio.launcher.R
import java.util.TimeZone

class RelativeTimeFormatter(private val context: Context, private val referenceTime: Long) {
    private var text = ""
    /**
     * Starts at 0, so the first getText call always formats.
     */
    private var nextUpdate = 0L

    private fun julianDayDiff(zone: TimeZone, previous: Long, now: Long): Int {
        // Converts each instant to a local Julian day using the zone's offset at that instant, in
        // seconds. This way, daylight-saving changes do not shift day boundaries.
        val previousJd = Time.getJulianDay(previous, (zone.getOffset(previous) / 1000).toLong())
        val nowJd = Time.getJulianDay(now, (zone.getOffset(now) / 1000).toLong())
        return nowJd - previousJd
    }

    private fun formatRelative(context: Context, time: Long): String {
        val diff = Math.abs(time - this.referenceTime)
        // True when the reference time is in the past, which selects the "ago" plural forms over
        // the future ones.
        val past = time >= this.referenceTime
        return when {
            diff < 60000L -> {
                // Now
                this.nextUpdate = (time + ((1.0 - diff / 60000.0) * 60000).toInt())
                context.resources.getString(R.string.now_string_shortest)
            }
            diff < 3600000L -> {
                // Minutes
                val minutes = (diff / 60000).toInt()
                val quantityString = context.resources.getQuantityString(if (past) R.plurals.duration_minutes_shortest else R.plurals.duration_minutes_shortest_future, minutes)
                // Points at the next whole-minute boundary of the gap. For example, a 150000 ms
                // gap gives 2 minutes, and the next update is 30000 ms later, when the label reads
                // 3.
                nextUpdate = (time + ((1.0 - (diff / 60000.0 - minutes)) * 60000).toInt())
                String.format(quantityString, minutes)
            }
            diff < 86400000L -> {
                // Hours
                val hours = (diff / 3600000).toInt()
                // A 5400000 ms gap gives 1 hour, and the next update is 1800000 ms later, at 2
                // hours.
                this.nextUpdate = (time + ((1.0 - (diff / 3600000.0 - hours)) * 3600000).toInt())
                val quantityString = context.resources.getQuantityString(if (past) R.plurals.duration_hours_shortest else R.plurals.duration_hours_shortest_future, hours)
                String.format(quantityString, hours)
            }
            // 31449600000 ms is 364 days of 86400000 ms.
            diff < 31449600000L -> {
                // Days
                val jdDiff = Math.abs(julianDayDiff(TimeZone.getDefault(), this.referenceTime, time))
                val days = Math.max(jdDiff, 1)
                // diff / 86400000 is whole-day integer division, so this subtracts only the
                // fraction of the current day. The next update lands on the next full day of
                // elapsed gap.
                this.nextUpdate = (time + ((1.0 - (diff / 86400000.0 - diff / 86400000)) * 86400000).toInt())
                val quantityString = context.resources.getQuantityString(if (past) R.plurals.duration_days_shortest else R.plurals.duration_days_shortest_future, days)
                String.format(quantityString, days)
            }
            else -> {
                // Years
                val years = (diff / 31449600000L).toInt()
                this.nextUpdate = (time + ((1.0 - (diff / 3.14496E10 - years)) * 31449600000).toInt())
                val quantityString = context.resources.getQuantityString(if (past) R.plurals.duration_years_shortest else R.plurals.duration_years_shortest_future, years)
                String.format(quantityString, years)
            }
        }
    }

    fun getText(): String {
        val now = System.currentTimeMillis()
        // Only a time past the scheduled instant reformats. Until then the cached text is returned
        // unchanged.
        if (now > this.nextUpdate) {
            this.text = formatRelative(context, now)
        }
        return this.text
    }

    fun needsUpdate(time: Long): Boolean {
        return time > this.nextUpdate
    }
}
