/*
 * Builds a device identity from an RSA public key and a per-install id, and checks SHA512withRSA
 * signatures against such a key. createIdentity parses the Base64 text from KeyProvider into a
 * PublicKey and pairs it with an id that is created once and then reread from the given
 * SharedPreferences.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import dralalio.launcher.util.SignatureInvalidException
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

object DeviceVerifier {
    private const val KEY_UID = "dralalio.launcher.key.srk3hJ8LmM"

    fun createIdentity(context: Context, sharedPreferences: SharedPreferences): DeviceCredentials {
        // keyId is left at its null default here.
        return DeviceCredentials(parsePublicKey(KeyProvider.getEncodedKey().toString()), getOrCreateInstallId(context, sharedPreferences))
    }

    /**
     * Verifies that `signature` is a valid signature of `signedData` under this `publicKey`.
     *
     * @return Whether the public key signed `signedData`
     */
    @Throws(SignatureInvalidException::class)
    fun verifySignature(publicKey: PublicKey, signedData: ByteArray, signature: ByteArray): Boolean {
        // Only a signature that does not match yields false; a key the engine rejects or a
        // malformed signature becomes SignatureInvalidException, and a missing algorithm becomes
        // an unchecked RuntimeException.
        try {
            val sig = Signature.getInstance("SHA512withRSA")
            sig.initVerify(publicKey)
            sig.update(signedData)
            return sig.verify(signature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            throw SignatureInvalidException("Invalid key specification.")
        } catch (e: SignatureException) {
            throw SignatureInvalidException("Signature exception.")
        }
    }

    private fun parsePublicKey(source: String): PublicKey {
        try {
            // The text must be Base64 of an X.509 SubjectPublicKeyInfo encoding; bytes that do not
            // form a valid RSA key spec are reported as IOException.
            val keyBytes = Base64.decode(source, Base64.DEFAULT)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(keySpec)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IOException("Invalid key specification: $e")
        }
    }

    private fun getOrCreateInstallId(context: Context, preferences: SharedPreferences): String {
        // The random UUID is written only on the first call, so later calls return the same
        // prefix; apply() persists it asynchronously.
        var uid = preferences.getString(KEY_UID, null)
        if (uid == null) {
            uid = UUID.randomUUID().toString()
            preferences.edit().putString(KEY_UID, uid).apply()
        }

        // The result is the stored UUID followed directly by the ANDROID_ID with no separator, so
        // a 36-character UUID plus a 16-character id gives 52 characters.
        return uid + Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    class DeviceCredentials(val publicKey: PublicKey, val deviceId: String, val keyId: String? = null)
}
