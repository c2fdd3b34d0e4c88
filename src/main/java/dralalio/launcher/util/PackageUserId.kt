/*
 * Pairs a package name with a numeric user id, giving a value key that needs no profile lookup.
 */
package dralalio.launcher.util

/**
 * The explicit equals and hashCode compare both properties, the same rule the generated versions
 * would use.
 */
data class PackageUserId(val packageName: String, val userId: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageUserId) return false

        if (packageName != other.packageName) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PackageUser(packageName='$packageName', userHandle=$userId)"
    }
}
