/*
 * Supplies the encoded public key through one stateless accessor that callers read when needed.
 */
package unnamed

/**
 * Holds the backend's public key (Base64 of an X.509 RSA key) that launcher tokens are checked
 * against. The backend's key is not part of this project, so none is held: building a device
 * identity fails, and no token verifies.
 */
object KeyProvider {
    fun getEncodedKey(): CharSequence = ""
}
