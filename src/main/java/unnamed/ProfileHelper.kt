/*
 * Process-wide singleton over UserManager that converts between user handles and their serial
 * numbers, the form in which users are stored. The profile list is cached on first read until
 * reload is called. The serial lookups take a null handle as the current user. Several members are
 * aliases that return the same results: userHandle and currentUserHandle; getUserSerial and
 * resolveUserId; resolveUserHandle.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.os.UserManager

/**
 * The model's view of the device's user profiles: serial numbers (the user ids stored in the
 * database), handles and work-profile state.
 */
class ProfileHelper private constructor(context: Context) {
    /**
     * The application context is kept so the singleton does not hold on to an Activity; the given
     * context is used only when it has no application context.
     */
    private val context = context.applicationContext ?: context
    private val userManager = this.context.getSystemService(Context.USER_SERVICE) as UserManager
    private var profiles: List<UserHandle>? = null

    val currentUser: UserHandle = Process.myUserHandle()
    val userHandle: UserHandle get() = currentUser

    /** Every profile of the current user, read once until [reload]. */
    val userProfiles: List<UserHandle>
        get() = profiles ?: userManager.userProfiles.also { profiles = it }

    val profileId: Long get() = currentUserId()

    /** Drops the cached profiles, after a work profile was added or removed. */
    fun reload() {
        profiles = null
    }

    fun currentUserHandle(): UserHandle = currentUser

    fun currentUserId(): Long = getSerialNumber(currentUser)

    fun getSerialNumber(user: UserHandle?): Long = userManager.getSerialNumberForUser(user ?: currentUser)

    fun getUserSerial(user: UserHandle?): Long = getSerialNumber(user)

    fun resolveUserId(user: UserHandle?): Long = getSerialNumber(user)

    /** The handle of a stored user serial; null when that user no longer exists. */
    fun userHandleFor(serial: Long): UserHandle? = userManager.getUserForSerialNumber(serial)

    fun resolveUserHandle(serial: Long): UserHandle? = userHandleFor(serial)

    /**
     * Any handle other than the current user's counts as a work profile; null never does.
     */
    fun isWorkProfile(user: UserHandle?): Boolean = user != null && user != currentUser

    /** False while a work profile is in quiet mode (turned off). */
    fun isAvailable(user: UserHandle?): Boolean {
        // Quiet mode cannot be queried below Android N, so there every user counts as available,
        // and so does a null user.
        if (user == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return true
        return !userManager.isQuietModeEnabled(user)
    }

    /** The label as the system shows it for that user ("Work Gmail" for a work-profile app). */
    fun resolveLabel(label: CharSequence?, user: UserHandle?): String {
        val text = label ?: ""
        if (user == null || user == currentUser) return text.toString()
        // Other profiles get the system's badged label, while the current user gets the plain
        // text.
        return context.packageManager.getUserBadgedLabel(text, user).toString()
    }

    companion object {
        @Volatile
        private var instance: ProfileHelper? = null

        /**
         * Double-checked locking: the volatile field is read without a lock, and only a miss
         * enters synchronized and checks again, so at most one instance is built.
         */
        fun getInstance(context: Context): ProfileHelper =
                instance ?: synchronized(this) { instance ?: ProfileHelper(context).also { instance = it } }
    }
}
