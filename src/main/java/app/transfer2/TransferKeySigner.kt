/*
 * Holds a device EC key pair in the Android keystore, created on first use, and derives from it a
 * device identity and compact signatures. currentKey returns the base64url public key and an ID
 * built from its SHA-256 fingerprint. sign signs length-prefixed parts with SHA256withECDSA, then
 * turns the keystore's DER signature into fixed 32-byte r and s with s in low form. Both methods
 * call ensureKeyPair first, so no separate setup call is needed.
 */
package app.transfer2

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.photo.util.DiagnosticUtil
import app.photo.util.PhoneDeviceIdentity
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class TransferKeySigner {
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun ensureKeyPair() {
        // An existing key is kept, so the device ID stays stable across calls.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return
        }
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
        generator.initialize(builder.build())
        generator.generateKeyPair()
    }

    fun currentKey(): PhoneDeviceIdentity {
        ensureKeyPair()
        // The encoded form is the standard X.509 public key structure, and its hash becomes the
        // fingerprint.
        val encodedPublicKey = keyStore.getCertificate(KEY_ALIAS)
            .publicKey
            .encoded
        val publicKey = Base64.encodeToString(encodedPublicKey, BASE64_FLAGS)
        val fingerprint = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(encodedPublicKey),
            BASE64_FLAGS
        )
        return PhoneDeviceIdentity(
            deviceId = "sha256:$fingerprint",
            publicKey = publicKey
        )
    }

    fun sign(parts: List<String>): String {
        ensureKeyPair()
        // AndroidKeyStore keys take no password here, so null is passed.
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        val message = DiagnosticUtil.packLengthPrefixed(parts)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message)
            sign()
        }
        val (r, s) = readDerSignature(signature)
        // Output is r followed by s, 64 bytes, encoded without padding to 86 characters.
        return Base64.encodeToString(toFixedBytes(r) + toFixedBytes(s), BASE64_FLAGS)
    }

    // 把 DER 编码的 ECDSA 签名拆成 r、s，并把 s 规范为低 S 形式。
    private fun readDerSignature(signature: ByteArray): Pair<BigInteger, BigInteger> {
        var offset = 0
        // The sequence tag must come first, and require throws on any other layout; the sequence
        // length is skipped, not checked.
        require(signature[offset++] == 0x30.toByte())
        val (_, sequenceLengthSize) = signature.readDerLength(offset)
        offset += sequenceLengthSize
        require(signature[offset++] == 0x02.toByte())
        val (rLength, rLengthSize) = signature.readDerLength(offset)
        val r = BigInteger(1, signature.copyOfRange(offset + rLengthSize, offset + rLengthSize + rLength))
        offset += rLengthSize + rLength
        require(signature[offset++] == 0x02.toByte())
        val (sLength, sLengthSize) = signature.readDerLength(offset)
        var s = BigInteger(1, signature.copyOfRange(offset + sLengthSize, offset + sLengthSize + sLength))
        // Both s and the order minus s verify, so keeping the lower half gives one canonical
        // signature.
        if (s > CURVE_ORDER.shiftRight(1)) {
            s = CURVE_ORDER.subtract(s)
        }
        return r to s
    }

    private companion object {
        private const val KEY_ALIAS = "paimalink_transfer_p256_v2"
        private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        private val CURVE_ORDER = BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
            16
        )

        /**
         * Returns the length and the number of bytes that encoded it. In short form, 0x46 gives 70
         * and 1; in long form, 0x81 0x48 gives 72 and 2.
         */
        private fun ByteArray.readDerLength(offset: Int): Pair<Int, Int> {
            val first = this[offset].toInt() and 0xff
            if (first < 0x80) {
                return first to 1
            }
            val lengthBytes = first and 0x7f
            var length = 0
            repeat(lengthBytes) { index ->
                length = (length shl 8) or (this[offset + 1 + index].toInt() and 0xff)
            }
            return length to lengthBytes + 1
        }

        private fun toFixedBytes(value: BigInteger): ByteArray {
            // toByteArray adds a leading zero when the top bit is set, giving 33 bytes. Stripping
            // zeros and left-padding always yields exactly 32, so a 31-byte value gets one zero in
            // front.
            val raw = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            require(raw.size <= 32)
            return ByteArray(32 - raw.size) + raw
        }
    }
}
