package stubs

import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Stand-in for the signing root of the LAN PC's secure (v2) protocol. Its public key is the one
 * entry (kid [KID]) of the app's asset transfer_v2_trusted_roots.json; the private key below
 * exists only here, for the stand-in PC and the tests. [jwt] signs ES256 tokens the way the
 * app's TokenVerifier checks them: raw r||s, low-S, base64url without padding.
 */
object V2Root {
    const val KID = "standin-root-1"
    private const val PKCS8 =
        "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgn9Jb1VUR5DkRfnCNS50o/vrdRh56wmKwRVrWpPmbfvChRANCAAQMUwHHTYVCVYSW4rU+G2O/ySt+LgpfzVfgUJmlb5B8uBaopYOTo8Lx+EHA8BI3KVRLOJZRXbirDhTjnB6OXBRZ"
    private val ORDER = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)

    val privateKey: PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PKCS8)))

    fun b64u(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun jwt(typ: String, claims: JsonObject, key: PrivateKey = privateKey, kid: String = KID): String {
        val header = JsonObject().apply { addProperty("alg", "ES256"); addProperty("typ", typ); addProperty("kid", kid) }
        val input = b64u(header.toString().toByteArray()) + "." + b64u(claims.toString().toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").run { initSign(key); update(input.toByteArray()); sign() }
        // DER SEQUENCE { INTEGER r, INTEGER s } to raw 32-byte r || s, with s in its low form
        val rLen = der[3].toInt()
        val r = BigInteger(1, der.copyOfRange(4, 4 + rLen))
        var s = BigInteger(1, der.copyOfRange(6 + rLen, der.size))
        if (s > ORDER.shiftRight(1)) s = ORDER - s
        return input + "." + b64u(fixed32(r) + fixed32(s))
    }

    private fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray().takeLast(32).toByteArray()
        return ByteArray(32 - b.size) + b
    }
}
