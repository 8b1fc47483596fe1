// Stand-in for the app's backend: seals the app config and the IM token for
// core.encipher.EncipherUtils.decryptConfigs, with the backend's own RSA key pair made at start.
package backend

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object Sealer {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Base64 of the X.509 public key; the app gets it from native.publicRsaKey(). */
    val publicKey: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /**
     * aseSignature: Base64 of a random 12-byte IV + AES-256-GCM ciphertext of the text under a fresh key.
     * rsaSignature: Base64 of (that key + SHA-256 of the aseSignature bytes), encrypted with the
     * private key (PKCS#1 v1.5), so only this backend can make one and the public key opens it.
     */
    fun seal(text: String): Map<String, String> {
        val key = ByteArray(32).also(State.random::nextBytes)
        val iv = ByteArray(12).also(State.random::nextBytes)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val payload = iv + aes.doFinal(text.toByteArray(Charsets.UTF_8))
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.private)
        val sealed = rsa.doFinal(key + MessageDigest.getInstance("SHA-256").digest(payload))
        val base64 = Base64.getEncoder()
        return mapOf("aseSignature" to base64.encodeToString(payload), "rsaSignature" to base64.encodeToString(sealed))
    }
}
