package app.photo.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * This phone's binding key: an EC P-256 pair kept in the Android Keystore. The server gets its
 * public key with the claim and checks the confirm against it.
 */
class PhoneKeyBinding {
    /** keyId and deviceId are the SHA-256 of the public key; publicKey is its X.509 form, base64url. */
    data class Identity(val keyId: String, val deviceId: String, val publicKey: String)

    fun currentIdentity(): Identity {
        val encoded = publicKey().encoded
        val id = MessageDigest.getInstance("SHA-256").digest(encoded).joinToString("") { "%02x".format(it) }
        return Identity(id, id, Base64.getUrlEncoder().withoutPadding().encodeToString(encoded))
    }

    fun snapshot(): Identity = currentIdentity()

    /** ECDSA (SHA-256) signature of data, base64url. */
    fun sign(data: ByteArray): String {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(store().getKey(ALIAS, null) as PrivateKey)
        signer.update(data)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign())
    }

    private fun store(): KeyStore {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).run {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
                generateKeyPair()
            }
        }
        return store
    }

    private fun publicKey(): PublicKey = store().getCertificate(ALIAS).publicKey

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "paimalink_phone_binding_p256"
    }
}
