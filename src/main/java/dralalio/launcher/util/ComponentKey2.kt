package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import unnamed.ProfileHelper

/**
 * Identifies an activity for one user profile. userHandle holds the value from getSerialNumber, so
 * two keys are equal only when both the component and that number match.
 */
class ComponentKey2(val componentName: ComponentName, private val userHandle: Long) {
    val packageName: String
        get() = componentName.packageName

    fun createPackageKey(): PackageUserId {
        return PackageUserId(packageName, userHandle)
    }

    constructor(packageName: String, className: String, userHandle: Long)
            : this(ComponentName(packageName, className), userHandle)

    constructor(userManager: ProfileHelper, launcherActivityInfo: LauncherActivityInfo)
            : this(launcherActivityInfo.componentName, userManager.getSerialNumber(launcherActivityInfo.user))

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ComponentKey2 -> false
            componentName != other.componentName -> false
            else -> userHandle == other.userHandle
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal keys always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = componentName.hashCode()
        result = 31 * result + userHandle.hashCode()
        return result
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, userHandle=$userHandle)"
    }
}
