/*
 * Opens backend-sealed text in two stages: the embedded RSA public key opens a 64-byte block, its
 * second half must equal the SHA-256 of the AES payload, and its first half then keys AES-GCM
 * decryption of that payload. Any failure along the way, from bad Base64 to a wrong tag, ends in
 * null rather than an exception.
 */
package core.encipher

import android.util.Base64
import core.native
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the backend's sealed values (the app config and the IM token).
 *
 * rsa: Base64 of a block the backend made with its RSA private key (PKCS#1 v1.5), holding the
 * 32-byte AES key followed by the SHA-256 of the decoded aes value. Only the public key
 * (native.publicRsaKey(), Base64 X.509) is in the app, so it can open the block and check that it
 * came from the backend.
 * aes: Base64 of a 12-byte IV followed by the AES-256-GCM ciphertext of the UTF-8 text.
 */
object EncipherUtils {

    /**
     * Returns the plain text, or null when either part was altered or does not decrypt.
     */
    fun decryptConfigs(aes: String, rsa: String): String? {
        return try {
            val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(native.publicRsaKey(), Base64.DEFAULT)))
            val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            rsaCipher.init(Cipher.DECRYPT_MODE, publicKey)
            val sealed = rsaCipher.doFinal(Base64.decode(rsa, Base64.DEFAULT))
            val payload = Base64.decode(aes, Base64.DEFAULT)
            // The block must carry the digest of exactly this payload.
            if (sealed.size != 64 || payload.size <= 12) {
                return null
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(payload)
            // The digest is compared against bytes 32 to 63 of the block; a payload changed by
            // even one byte gives a different digest and returns null before any AES work.
            if (!MessageDigest.isEqual(digest, sealed.copyOfRange(32, 64))) {
                return null
            }
            val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The key is sealed bytes 0 to 31, the IV is payload bytes 0 to 11, and the GCM tag is
            // 128 bits long.
            aesCipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sealed, 0, 32, "AES"), GCMParameterSpec(128, payload, 0, 12))
            // Example: a 60-byte payload leaves 48 bytes after the IV, whose last 16 are the tag,
            // so 32 bytes of UTF-8 text come out; a wrong tag throws and is caught below.
            String(aesCipher.doFinal(payload, 12, payload.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            // Bad Base64, key or padding errors and tag mismatches all land here and become null.
            e.printStackTrace()
            null
        }
    }
}
