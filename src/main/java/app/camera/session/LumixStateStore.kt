/*
 * Keeps Lumix session state in a store chosen by constructor: mode 1 gives a 24-byte little-endian
 * buffer that feed fills to reassemble PTP containers, other modes give per-key lists of name
 * entries for assignName, and a Context gives the SharedPreferences behind restore records. Each
 * method casts the store to its own type, so it works only on an instance from the matching
 * constructor. feed keeps a partial container in the buffer between calls.
 */
package app.camera.session

import android.content.Context
import android.content.SharedPreferences
import app.camera.cache.PhotoIdentity
import app.naming.EntryNames
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class LumixStateStore private constructor(private val store: Any) {

    constructor(mode: Int) : this(
        when (mode) {
            1 -> ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            else -> LinkedHashMap<String?, MutableList<NameEntry>>()
        }
    )

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("lumix_target_restore", 0)
    )

    /** Returns the name already bound to this identity, or binds a pending or new entry to it. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun assignName(
        key: String?,
        identity: PhotoIdentity,
        filename: String,
        time: Long,
        reusePending: Boolean
    ): String {
        val entriesByKey = store as LinkedHashMap<String?, MutableList<NameEntry>>
        val entries = entriesByKey.getOrPut(key) { ArrayList() }
        val identityKey = IdentityKey(identity.objectHandle, identity.objectEpoch, identity.storageId)
        // Repeat calls with the same handle, epoch and storage id return the first name unchanged.
        entries.firstOrNull { it.identity == identityKey }?.let { return it.name }

        // The extension is dropped and the rest lowercased, so "P1000123.JPG" gives "p1000123"; a
        // name without a dot is kept whole.
        val shot = Shot(filename.substringBeforeLast('.', filename).lowercase(Locale.ROOT), time)
        val pending = entries.filter { it.identity == null && it.pending != null }
        val matching = pending.filter { it.pending?.shot == shot }
        var entry: NameEntry? = null
        if (reusePending) {
            entry = if (matching.isEmpty()) {
                // Only an unambiguous pending entry without a shot may be reused
                pending.singleOrNull { it.pending?.shot == null }
            } else {
                // Several pending entries may match the same shot; the earliest in list order
                // wins.
                matching.first()
            }
        }
        // Reached when reusePending is false or no entry qualified, so a fresh name is appended.
        if (entry == null) {
            entry = NameEntry(EntryNames.forIdentity(identity, key))
            entries.add(entry)
        }
        entry.identity = identityKey
        entry.shot = shot
        return entry.name
    }

    /** 把 PTP 包喂入缓冲，返回本次收齐的"独立拍摄"事件列表。 */
    fun feed(bytes: ByteArray, length: Int): ArrayList<LumixCapture> {
        val a = store as ByteBuffer
        val out = ArrayList<LumixCapture>()
        var offset = 0
        while (offset < length) {
            // Until the 4-byte length header is complete only header bytes are taken; a 16-byte
            // container thus arrives as 4 then 12 bytes, bringing position to 16.
            val need = if (a.position() < 4) 4 else a.getInt(0)
            val take = minOf(need - a.position(), length - offset)
            a.put(bytes, offset, take)
            offset += take
            if (a.position() < 4) continue
            val packetLength = a.getInt(0)
            // 防失步：包长越界则丢弃缓冲，等下一个残差头同步
            if (packetLength !in 12..24 || packetLength % 4 != 0) {
                // The rest of this chunk is dropped as well, since break leaves the loop.
                a.clear()
                break
            }
            // An incomplete container stays in the buffer for the next chunk or the next call.
            if (a.position() != packetLength) continue

            val type = a.getShort(4).toInt() and 0xFFFF
            val code = a.getShort(6).toInt() and 0xFFFF
            // 只认独立拍摄事件：Event(0x4)，容器长度>=16（带 1 个参数）
            if (packetLength >= 16 && type == 0x4 &&
                (code == 0xC108 ||
                    code == 0xC109 ||
                    code == 0x4002 ||
                    code == 0x4003)
            ) {
                val handle = a.getInt(12).toLong() and 0xFFFF_FFFFL
                // Handles 0 and 0xFFFFFFFF are skipped.
                if (handle in 0x1L..0xFFFF_FFFEL) out.add(LumixCapture(code, handle))
            }
            a.clear()
        }
        return out
    }

    /** The restore records' preferences (the Context constructor). */
    val preferences: SharedPreferences get() = store as SharedPreferences

    /** Writes the value and restores the previous one if the commit fails. */
    fun commitString(key: String?, value: String?): Boolean {
        val preferences = store as SharedPreferences
        synchronized(preferences) {
            val previous = preferences.getString(key, null)
            return if (preferences.edit().putString(key, value).commit()) {
                true
            } else {
                // With no earlier value this writes null, which removes the key.
                preferences.edit().putString(key, previous).commit()
                false
            }
        }
    }

    companion object {
        @JvmStatic
        fun targetByName(name: String?): LumixTarget? =
            LumixTarget.entries.firstOrNull { it.name == name }
    }
}
