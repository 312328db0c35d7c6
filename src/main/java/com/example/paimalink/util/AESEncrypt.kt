/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode and exchanges the data as lowercase hex
 * text. The constructor decodes the hex key once into keyBytes, and both directions reuse it with
 * a fresh Cipher on each call. encryptStr puts a random 16-byte IV in front of the ciphertext
 * before hex-encoding, and decryptStr expects exactly that layout.
 */
package com.example.paimalink.util

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC 加密工具类
 *
 * 算法：AES-CBC + PKCS7 padding
 * 密钥：Hex 字符串，解码后的字节作为 AES 密钥
 */
class AESEncrypt(private val key: String) {

    companion object {
        private const val TAG = "AESEncrypt"
        private const val ALGORITHM = "AES"
        /**
         * Java's PKCS5Padding pads AES's 16-byte blocks the same way PKCS7 does.
         */
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val IV_SIZE = 16 // AES块大小为16字节
    }

    // 将 Hex 字符串转换为字节数组
    private val keyBytes: ByteArray = hexStringToByteArray(key)

    /**
     * AES/CBC/PKCS7 加密
     *
     * @param plainText 要加密的明文字符串
     * @return Hex 字符串格式的加密结果
     * @throws Exception 加密异常
     */
    @Throws(Exception::class)
    fun encryptStr(plainText: String): String {
        return try {
            FileLogger.d(TAG, "开始加密，明文长度: ${plainText.length}")

            // 生成随机 IV (初始化向量)
            val iv = ByteArray(IV_SIZE)
            SecureRandom().nextBytes(iv)
            FileLogger.d(TAG, "生成随机 IV")

            // The decoded key must be 16, 24 or 32 bytes (32, 48 or 64 hex characters), or
            // cipher.init throws and the catch below wraps the error.
            val secretKey = SecretKeySpec(keyBytes, ALGORITHM)
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)

            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

            // 将IV和加密数据合并
            val result = iv + encrypted
            // Worked size: a 3-byte plaintext pads to 16 bytes, and the 16-byte IV brings it to 32
            // bytes, or 64 hex characters. A 16-byte plaintext gains a whole padding block, giving
            // 48 bytes and 96 hex characters.
            val hexResult = byteArrayToHexString(result)

            FileLogger.d(TAG, "加密成功，总长度: ${result.size} (IV: $IV_SIZE, 内容: ${encrypted.size})")
            hexResult
        } catch (e: Exception) {
            FileLogger.e(TAG, "加密失败", e)
            throw Exception("AES 加密失败: ${e.message}", e)
        }
    }

    /**
     * AES/CBC/PKCS7 解密
     *
     * @param encryptedHex Hex 字符串格式的加密数据
     * @return 解密后的明文字符串
     */
    fun decryptStr(encryptedHex: String): String {
        return try {
            FileLogger.d(TAG, "开始解密，Hex 密文长度: ${encryptedHex.length}")

            // Input shorter than 32 hex characters cannot hold the IV, so copyOfRange throws and
            // the catch rethrows it as a decryption failure.
            val encryptedBytes = hexStringToByteArray(encryptedHex)
            FileLogger.d(TAG, "Hex 解码后字节长度: ${encryptedBytes.size}")

            // 前16字节为IV
            val iv = encryptedBytes.copyOfRange(0, IV_SIZE)
            FileLogger.d(TAG, "提取 IV，长度: ${iv.size}")

            val contentBytes = encryptedBytes.copyOfRange(IV_SIZE, encryptedBytes.size)
            FileLogger.d(TAG, "加密内容长度: ${contentBytes.size}")

            val secretKey = SecretKeySpec(keyBytes, ALGORITHM)
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            val decrypted = cipher.doFinal(contentBytes)
            val result = String(decrypted, Charsets.UTF_8)

            FileLogger.d(TAG, "解密成功，明文长度: ${result.length}")
            result
        } catch (e: Exception) {
            FileLogger.e(TAG, "解密失败", e)
            throw Exception("AES 解密失败: ${e.message}", e)
        }
    }

    /**
     * 将字节数组转换为Hex字符串
     */
    private fun byteArrayToHexString(bytes: ByteArray): String {
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF turns the signed byte into 0..255 so the nibble indexes stay
            // non-negative; byte -1 becomes 255 and prints as ff.
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = "0123456789abcdef"[v ushr 4]
            hexChars[i * 2 + 1] = "0123456789abcdef"[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Hex 字符串转字节数组
     */
    private fun hexStringToByteArray(hex: String): ByteArray {
        val length = hex.length
        val data = ByteArray(length / 2)
        for (i in 0 until length step 2) {
            // Each pair of characters gives one byte, high digit first: "a5" is 10 shl 4 plus 5,
            // which is 165 and is stored as -91. An odd-length string throws when reading hex[i +
            // 1].
            data[i / 2] = ((Character.digit(hex[i], 16) shl 4) + Character.digit(hex[i + 1], 16)).toByte()
        }
        return data
    }
}
