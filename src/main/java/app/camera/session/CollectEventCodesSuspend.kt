package app.camera.session

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the object handles of each reported storage (skipping [LumixCameraSession.SLOT_CODES]),
 * keyed by storage ID. Returns null when nothing can be read, a read fails, or the storage list
 * changed in between.
 */
internal class CollectEventCodesSuspend(private val owner: LumixCameraSession) {
    suspend operator fun invoke(): Map<Int, Set<Long>>? {
        val value = owner.targetFlow.value
        // Nothing is read for a RAM target or outside a vendor session.
        if (value == null || !owner.vendorSession || value == LumixTarget.RAM) {
            return null
        }
        val collectionSlots = owner.readSlotList() ?: return null
        val slotSet = collectionSlots.toSet()
        val candidates = slotSet - LumixCameraSession.SLOT_CODES.toSet()
        val byCode = LinkedHashMap<Int, Set<Long>>()
        for (code in candidates) {
            if (code in LumixCameraSession.SLOT_CODES) continue
            when (owner.probeSlot(code, false)) {
                CameraCapability.PRESENT -> Unit
                // ABSENT skips just this storage; UNKNOWN discards the whole result.
                CameraCapability.ABSENT -> continue
                CameraCapability.UNKNOWN -> return null
            }
            // PTP GetObjectHandles(storage, all formats, all parents)
            val answer = owner.transport.transaction(0x1007, intArrayOf(code, 0, 0), expectData = true, timeoutMs = 5000)
            if (answer.responseCode == 0x2008 || answer.responseCode == 0x2013) continue // storage invalid or unavailable
            val body = answer.data?.takeIf { answer.isOk && it.size >= 4 } ?: return null
            val bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
            val count = bb.getInt()
            // The count must exactly fill the rest of the body. A count of 3 needs 12 more bytes,
            // 16 in total.
            if (count < 0 || count.toLong() * 4L != bb.remaining().toLong()) return null
            val lengths = LinkedHashSet<Long>()
            for (j in 0 until count) {
                // The mask reads the handle as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
                // than -1.
                val eventCode = bb.getInt().toLong() and 0xFFFF_FFFFL
                // Handle values 0 and 0xFFFFFFFF fail the whole read.
                if (eventCode !in 1L..0xFFFFFFFEL) return null
                lengths.add(eventCode)
            }
            byCode[code] = lengths
        }
        // An empty map is returned as null.
        if (byCode.isEmpty()) return null
        val after = owner.readSlotList()
        // Reading the list again catches storages added or removed during the scan.
        if (after == null || after.toSet() != slotSet) return null
        return byCode
    }
}
