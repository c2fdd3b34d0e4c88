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
     * Copies every AppEntity field one to one, with no conversion or defaults, so the two types
     * must keep matching fields.
     */
    constructor(appEntity: AppEntity) : this(
        uid = appEntity.uid,
        packageName = appEntity.packageName,
        className = appEntity.className,
        firstInstallTime = appEntity.firstInstallTime,
        flags = appEntity.flags,
        iconResId = appEntity.iconResId,
        label = appEntity.label,
        normalizedLabel = appEntity.normalizedLabel,
        versionCode = appEntity.versionCode,
        targetSdk = appEntity.targetSdk,
        lastUpdateTime = appEntity.lastUpdateTime
    )
}
