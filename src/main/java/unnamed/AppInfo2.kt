package unnamed

class AppInfo2(
    val uid: Int,
    val packageName: String,
    val className: String,
    val firstInstallTime: Long,
    val flags: Int,
    val iconResId: Int,
    val label: String,
    val normalizedLabel: String,
    val versionCode: Int,
    val targetSdk: Int,
    val lastUpdateTime: Long
) {
    /**
     * Takes the same columns from an AppEntity as AppDao.selectAll reads: firstInstallTime is the
     * user serial, iconResId the icon colour, versionCode the rank, targetSdk the usage and
     * lastUpdateTime the category.
     */
    constructor(appEntity: AppEntity) : this(
        uid = appEntity.uid,
        packageName = appEntity.packageName,
        className = appEntity.className,
        firstInstallTime = appEntity.userSerial,
        flags = appEntity.flags,
        iconResId = appEntity.iconColor,
        label = appEntity.label,
        normalizedLabel = appEntity.normalizedLabel,
        versionCode = appEntity.rank.toInt(),
        targetSdk = appEntity.usage,
        lastUpdateTime = appEntity.category.toLong()
    )
}
