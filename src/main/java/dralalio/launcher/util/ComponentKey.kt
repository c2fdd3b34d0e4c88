/*
 * Identifies an activity by its component name together with the user profile it belongs to, and
 * is compared as a value. Each secondary constructor reduces its inputs to a ComponentName and a
 * UserHandle and delegates to the primary constructor. The LauncherModel form asks the model's
 * profileHelper to turn a stored user serial into a handle.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.LauncherModel
import unnamed.AppEntity

class ComponentKey {
    val componentName: ComponentName
    /**
     * May be null. Two keys that both have null handles compare equal.
     */
    val userHandle: UserHandle?

    constructor(componentName: ComponentName, userHandle: UserHandle?) {
        this.componentName = componentName
        this.userHandle = userHandle
    }

    constructor(packageName: String, className: String, userHandle: UserHandle?)
            : this(ComponentName(packageName, className), userHandle)
    constructor(packageUser: PackageUser, className: String)
            : this(ComponentName(packageUser.packageName, className), packageUser.userHandle)
    constructor(activityInfo: LauncherActivityInfo)
            : this(activityInfo.componentName, activityInfo.user)
    constructor(model: LauncherModel, appEntity: AppEntity)
            : this(appEntity.packageName, appEntity.className, model.profileHelper.userHandleFor(appEntity.userSerial))

    val packageName: String
        get() = componentName.packageName
    val className: String
        get() = componentName.className

    /**
     * Drops the class name, so keys for two activities of the same package and user give equal
     * PackageUser values.
     */
    fun toPackageUser() = PackageUser(packageName, userHandle)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComponentKey) return false

        if (componentName != other.componentName) return false
        if (userHandle != other.userHandle) return false

        return true
    }

    /**
     * Matches equals. A null handle adds 0, so a key with no user hashes to 31 times the
     * component's hash.
     */
    override fun hashCode(): Int {
        var result = componentName.hashCode()
        result = 31 * result + (userHandle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, userHandle=$userHandle)"
    }
}
