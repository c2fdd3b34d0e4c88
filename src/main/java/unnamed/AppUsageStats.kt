/*
 * Holds launch timestamps, launch count and durations for one package and class.
 */
package unnamed

class AppUsageStats(
    val packageName: String,
    val className: String,
    val lastLaunch: Long,
    val launchCount: Int,
    val totalDuration: Long,
    val firstLaunch: Long,
    val lastDuration: Long,
)
