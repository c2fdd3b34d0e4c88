package unnamed

/**
 * Keeps track of per-app data
 */
class AppEntity(
	var uid: Int = 0,
	
	val packageName: String,
	
	val className: String,
	
	val firstSeen: Long,
	
	var launchCount: Int,
	
	var priority: Int = 0,
	
	val lastUsed: Long,
	
	var installTime: Long,
	
	var recentScore: Long,
	
	var usageTime: Long,
	
	var flags: Int = 0,
	
	var extraFlags: Int,
	
	val extraValue: Int = 0,
	
	val rank: Long
) {
	/**
	 * These lateinit fields throw UninitializedPropertyAccessException if read before being set.
	 */
	lateinit var icon: ByteArray
	
	lateinit var label: String
	
	lateinit var normalizedLabel: String
}
