/*
 * Keys an activity within one user profile, and works as a map or set key because equals and
 * hashCode use the same fields. The profile is held as a serial number from ProfileHelper rather
 * than as a handle. createPackageKey drops the class name to key the whole package for that
 * profile.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import unnamed.ProfileHelper

/**
 * Identifies an activity for one user profile. userSerial holds the value from getSerialNumber, so
 * two keys are equal only when both the component and that number match.
 */
class SerialComponentKey(val componentName: ComponentName, private val userSerial: Long) {
    val packageName: String
        get() = componentName.packageName

    /**
     * The serial is kept, so the package key stays bound to the same profile.
     */
    fun createPackageKey(): PackageUserId {
        return PackageUserId(packageName, userSerial)
    }

    constructor(packageName: String, className: String, userSerial: Long)
            : this(ComponentName(packageName, className), userSerial)

    /**
     * The serial is looked up through ProfileHelper.getSerialNumber for the activity's user.
     */
    constructor(userManager: ProfileHelper, launcherActivityInfo: LauncherActivityInfo)
            : this(launcherActivityInfo.componentName, userManager.getSerialNumber(launcherActivityInfo.user))

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is SerialComponentKey -> false
            componentName != other.componentName -> false
            else -> userSerial == other.userSerial
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal keys always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = componentName.hashCode()
        result = 31 * result + userSerial.hashCode()
        return result
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, userHandle=$userSerial)"
    }
}
