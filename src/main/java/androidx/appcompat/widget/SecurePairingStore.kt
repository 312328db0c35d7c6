package androidx.appcompat.widget

import android.content.Context
import app.transfer2.TokenVerifier
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * The secure transfer's store (prefs transfer_v2_secure): pairings and the trust floor as JSON,
 * each sealed with the keystore AES-GCM key under its own name, which is also the AAD.
 */
class SecurePairingStore(context: Context) {
    private val prefs = context.getSharedPreferences("transfer_v2_secure", Context.MODE_PRIVATE)
    private val keys = KeystoreKeyManager(context)

    /** The stored object under [name], or null when there is none. */
    fun read(name: String): JsonObject? {
        val sealed = Base64.getDecoder().decode(prefs.getString(name, null) ?: return null)
        val iv = sealed.copyOfRange(0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, checkNotNull(keys.secretKey()) { "安全存储不可用" }, GCMParameterSpec(128, iv))
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        return TokenVerifier.parseJson(cipher.doFinal(sealed, 12, sealed.size - 12), false)
    }

    /** Seals [value] under [name]; commit writes synchronously so a failed write throws. */
    fun write(value: JsonObject, name: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, checkNotNull(keys.secretKey()) { "安全存储不可用" })
        cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
        val body = cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))
        val sealed = ByteBuffer.allocate(cipher.iv.size + body.size).put(cipher.iv).put(body).array()
        check(prefs.edit().putString(name, Base64.getEncoder().encodeToString(sealed)).commit()) { "无法保存安全配对" }
    }
}
