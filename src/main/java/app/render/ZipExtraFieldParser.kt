/*
 * Reads timestamps out of one zip extra-field record each time it is invoked with the record's tag
 * and size. It writes them into three shared reference cells that the caller supplies and reads
 * afterwards. The constructor's parameter order picks the mode: input first gives the
 * extended-timestamp reader, modifiedTime first gives the NTFS reader. Bytes are consumed only for
 * the one tag that matches the mode; other tags are left unread, so the source must already be
 * positioned at the record's data.
 */
package app.render

import okio.BufferedSource
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * Reads one zip extra field record.
 *
 * Mode 0 reads NTFS attribute tag 0x0001 (three 64-bit times), mode 1 reads the
 * extended timestamp extra field 0x5455 (up to three 32-bit times selected by a flag byte).
 */
class ZipExtraFieldParser private constructor(
    private val mode: Int,
    private val input: BufferedSource,
    private val modifiedTime: Ref.ObjectRef<Any?>,
    private val accessTime: Ref.ObjectRef<Any?>,
    private val createTime: Ref.ObjectRef<Any?>,
) : (Int, Long) -> Unit {

    /** Extended timestamp extra field (0x5455). */
    constructor(
        input: BufferedSource,
        modifiedTime: Ref.ObjectRef<Any?>,
        accessTime: Ref.ObjectRef<Any?>,
        createTime: Ref.ObjectRef<Any?>,
    ) : this(1, input, modifiedTime, accessTime, createTime)

    /** NTFS extra field, attribute tag 0x0001. */
    constructor(
        modifiedTime: Ref.ObjectRef<Any?>,
        input: BufferedSource,
        accessTime: Ref.ObjectRef<Any?>,
        createTime: Ref.ObjectRef<Any?>,
    ) : this(0, input, modifiedTime, accessTime, createTime)

    /**
     * Each mode acts on one tag only. In the NTFS mode the size is checked before any read, while
     * the extended-timestamp mode reads the flags byte before its final size check.
     */
    override fun invoke(tag: Int, size: Long) {
        when (mode) {
            0 -> {
                if (tag == 0x0001) {
                    // A non-null modifiedTime means an earlier 0x0001 record already filled the
                    // cells, so a second one throws before reading anything.
                    if (modifiedTime.element != null) throw IOException("bad zip: NTFS extra attribute tag 0x0001 repeated")
                    if (size != 24L) throw IOException("bad zip: NTFS extra attribute tag 0x0001 size != 24")
                    // Stores Long values here, while the extended-timestamp branch stores Int
                    // values into the same cells.
                    modifiedTime.element = (input.readLongLe())
                    accessTime.element = (input.readLongLe())
                    createTime.element = (input.readLongLe())
                }
            }
            else -> {
                if (tag == 0x5455) {
                    if (size < 1) {
                        throw IOException("bad zip: extended timestamp extra too short")
                    }
                    val flags =  input.readByte().toInt()
                    val tunit = flags and 0x01 == 0x01
                    val acunit = flags and 0x02 == 0x02
                    val crunit = flags and 0x04 == 0x04
                    // One byte for the flags plus four per set bit. For example, flags 0x05 needs
                    // 1+4+4 = 9 bytes, so a size of 5 throws.
                    var canRead: Long = 1
                    if (tunit) { canRead += 4 }
                    if (acunit) { canRead += 4 }
                    if (crunit) { canRead += 4 }
                    if (size < canRead) { throw IOException("bad zip: extended timestamp extra too short")}
                    //output
                    if(tunit) { modifiedTime.element = input.readIntLe() }
                    if(acunit){ accessTime.element = input.readIntLe() }
                    if(crunit){ createTime.element = input.readIntLe() }
                }
            }
        }
    }
}
