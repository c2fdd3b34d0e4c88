/*
 * Pairs a package name with a user profile handle, compared and hashed as a value. Constructors
 * take the fields directly, read them from a status bar notification, or resolve a numeric id to a
 * handle through the model's profileHelper. The no-argument form gives an empty name and a null
 * handle.
 */
package dralalio.launcher.util

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.LauncherModel
import unnamed.AppInfo2

class PackageUser {
    /**
     * The setters are private, but updateFromNotification still changes both fields, and with them
     * hashCode. Do not update an instance while it sits in a hash set or serves as a map key.
     */
    var packageName: String
        private set
    var userHandle: UserHandle?
        private set

    constructor() {
        packageName = ""
        userHandle = null
    }

    constructor(packageName: String, userHandle: UserHandle?) {
        this.packageName = packageName
        this.userHandle = userHandle
    }

    constructor(model: LauncherModel, packageName: String, userId: Long)
            : this(packageName, model.profileHelper.userHandleFor(userId))
    constructor(statbarNotification: StatusBarNotification)
            : this(statbarNotification.packageName, statbarNotification.user)
    constructor(model: LauncherModel, appEntity: AppInfo2)
            : this(appEntity.packageName, model.profileHelper.userHandleFor(appEntity.firstInstallTime))

    fun updateFromNotification(statbarNotification: StatusBarNotification) {
        packageName = statbarNotification.packageName
        userHandle = statbarNotification.user
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageUser) return false

        if (packageName != other.packageName) return false
        if (userHandle != other.userHandle) return false

        return true
    }

    /**
     * Matches equals. A null handle adds 0, so the hash is then 31 times the package name's hash.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + (userHandle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PackageUser(packageName='$packageName', userHandle=$userHandle)"
    }
}
