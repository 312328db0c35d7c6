/*
 * Instances switch on kind: i and j log profile installer diagnostics and result codes unless kind
 * is 11, and m returns a new instance chosen by kind. The companion adds standalone helpers, among
 * them a binary search over sorted newline-separated bytes, a synced file write and hex
 * conversions. Its shared state is a deadline-ordered task list on d7.e. scheduleWatchdog creates
 * the head of that list on first use and inserts tasks into it. awaitNextTimeout needs that head
 * to exist already; it waits on the list and unlinks tasks that are due.
 */
package app.booth

import android.util.Log
import app.camera.CameraBrand
import d7.z
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit
import p6.y_2

class ProfileInstallerHelper(@JvmField val kind: Int) : c1.f_2, l5.i, com.google.gson.internal.n_2<Any> {

    /**
     * Kind 7 logs results and makes m take its default branch.
     */
    constructor(client: y_2) : this(7)

    private fun ignoreDiagnostic() {}

    private fun ignoreResult(code: Int, data: Any?) {}

    override fun i() {
        when (kind) {
            11 -> {}
            else -> Log.d(TAG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun j(
        resultCode: Int,
        diagnostics: Any?
    ) {
        // Kind 11 suppresses result logging, as it does in i.
        if (kind == 11) return
        var msg = ""
        when(resultCode) {
            RESULT_INSTALL_SUCCESS -> msg = "RESULT_INSTALL_SUCCESS"
            RESULT_ALREADY_INSTALLED -> msg = "RESULT_ALREADY_INSTALLED"
            RESULT_UNSUPPORTED_ART_VERSION -> msg = "RESULT_UNSUPPORTED_ART_VERSION"
            RESULT_NOT_WRITABLE -> msg = "RESULT_NOT_WRITABLE"
            RESULT_DESIRED_FORMAT_UNSUPPORTED -> msg = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            RESULT_BASELINE_PROFILE_NOT_FOUND -> msg = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            RESULT_IO_EXCEPTION -> msg = "RESULT_IO_EXCEPTION"
            RESULT_PARSE_EXCEPTION -> msg = "RESULT_PARSE_EXCEPTION"
            RESULT_INSTALL_SKIP_FILE_SUCCESS -> msg = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            RESULT_DELETE_SKIP_FILE_SUCCESS -> msg = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Codes 6, 7 and 8 log at error level with diagnostics cast to Throwable, so diagnostics
        // must be a Throwable or null for them.
        when(resultCode) {
            RESULT_BASELINE_PROFILE_NOT_FOUND,
            RESULT_IO_EXCEPTION,
            RESULT_PARSE_EXCEPTION -> Log.e(TAG, msg, diagnostics as Throwable?)
            else -> Log.d(TAG, msg)
        }
    }

    // Creates an empty collection of the type selected by [kind].
    override fun m(): Any {
        // Each call builds a new instance; kinds outside 18 to 25, such as 7, get an m_2 built
        // with true.
        return when (kind) {
            18 -> TreeSet<Any>()
            19 -> LinkedHashSet<Any>()
            20 -> ArrayDeque<Any>()
            21 -> ArrayList<Any>()
            22 -> ConcurrentSkipListMap<Any, Any>()
            23 -> ConcurrentHashMap<Any, Any>()
            24 -> TreeMap<Any, Any>()
            25 -> LinkedHashMap<Any, Any>()
            else -> com.google.gson.internal.m_2<Any, Any>(true)
        }
    }

    companion object {
        private const val TAG = "ProfileInstaller"
        private const val RESULT_INSTALL_SUCCESS = 1
        private const val RESULT_ALREADY_INSTALLED = 2
        private const val RESULT_UNSUPPORTED_ART_VERSION = 3
        private const val RESULT_NOT_WRITABLE = 4
        private const val RESULT_DESIRED_FORMAT_UNSUPPORTED = 5
        private const val RESULT_BASELINE_PROFILE_NOT_FOUND = 6
        private const val RESULT_IO_EXCEPTION = 7
        private const val RESULT_PARSE_EXCEPTION = 8
        private const val RESULT_INSTALL_SKIP_FILE_SUCCESS = 10
        private const val RESULT_DELETE_SKIP_FILE_SUCCESS = 11

        // Binary search over newline-separated entries in [node] for the one matching
        // the labels of [root] from index [rootLen] on, joined by dots.
        @JvmStatic
        fun binarySearch(
            node: ByteArray,
            root: Array<ByteArray>,
            rootLen: Int
        ): String? {
            // The window [left, right) holds byte offsets. Entries must be sorted by unsigned
            // bytes, and each one, the last included, must end with newline byte 10, because the
            // scan below reads until it finds one.
            var right = node.size
            var left = 0
            while (left < right) {
                var start = (left + right) / 2
                // Back up from the midpoint to the previous entry's newline, or to -1 at the array
                // start.
                while (start > -1 && node[start] != 10.toByte()) {
                    --start
                }

                val offset = start + 1
                var len = 1
                while (node[offset + len] != 10.toByte()) {
                    ++len
                }

                val wordLen = offset + len - offset
                var rootNodeLen = rootLen
                var k = 0
                var i = 0
                var dot = false
                var resultNode: Int
                // Compares the root labels from rootLen on, joined by '.', as unsigned bytes
                // against the entry until a difference appears, the entry ends, or the last label
                // runs out.
                while (true) {
                    val resRootNode: Int
                    if (dot) {
                        resRootNode = 46
                        dot = false
                    } else {
                        resRootNode = root[rootNodeLen][k].toInt() and 0xff
                    }

                    resultNode = resRootNode - (node[offset + i].toInt() and 0xff)
                    if (resultNode != 0) {
                        break
                    }

                    ++i
                    ++k
                    if (i == wordLen) {
                        break
                    }
                    if (root[rootNodeLen].size != k) {
                        continue
                    }
                    if (rootNodeLen == root.size - 1) {
                        break
                    }
                    ++rootNodeLen
                    // k is set to -1 so the increment after the dot comparison brings it back to 0
                    // for the next label.
                    k = -1
                    dot = true
                }

                // A positive result means the target sorts after this entry, so the search resumes
                // past its newline; a negative result falls through to right = start.
                if (resultNode >= 0) {
                    if (resultNode > 0) {
                        left = offset + len + 1
                        continue
                    }
                    val wordBytesLeft = wordLen - i
                    var rootBytesLeft = root[rootNodeLen].size - k
                    for (index in rootNodeLen + 1 until root.size) {
                        rootBytesLeft += root[index].size
                    }
                    // When the bytes match, the longer side sorts after; dots are not counted.
                    // Example: labels [co, uk] from rootLen 0 against entry co stop at its end
                    // with 2 root bytes left and 0 entry bytes, so left moves past it. Against
                    // co.uk both counts reach 0 and the entry is returned.
                    if (rootBytesLeft >= wordBytesLeft) {
                        if (rootBytesLeft <= wordBytesLeft) {
                            return String(node, offset, wordLen, Charsets.UTF_8)
                        }
                        left = offset + len + 1
                        continue
                    }
                }
                right = start
            }

            return null
        }

        @JvmStatic
        fun writeFileSync(file: File, bytes: ByteArray) {
            // Syncs the descriptor before use closes the stream, so the bytes reach storage before
            // the call returns; the stream is closed even when write or sync throws.
            FileOutputStream(file).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
        }

        @JvmStatic
        fun toHex(key: ByteArray): String {
            val hex = StringBuilder()
            hex.append("")
            var proteins = 0
            // Each byte becomes two lowercase hex digits, and a negative byte prints as unsigned,
            // so -1 gives ff.
            for (b in key) {
                ++proteins
                if (proteins > 1) {
                    hex.append("")
                }
                hex.append(String.format("%02x", b))
            }
            hex.append("")
            val keyHex = hex.toString()
            return keyHex
        }

        @JvmStatic
        fun scheduleWatchdog(
            task: d7.e,
            res: Long,
            hasReservation: Boolean
        ) {
            // Start the watchdog thread on first use.
            if (d7.e.l == null) {
                d7.e.l = d7.e()
                val thread = d7.b_2("Okio Watchdog")
                thread.isDaemon = true
                thread.start()
            }

            // The deadline g depends on the inputs. With res and hasReservation it is the earlier
            // of now+res and c(); with only res it is now+res; with only hasReservation it is c();
            // with neither, an AssertionError is thrown. Example: res of 5 s with c() 2 s away
            // gives now+2 s.
            val now = System.nanoTime()
            if (res != 0L && hasReservation) {
                task.g = Math.min(res, task.c() - now) + now
            } else if (res != 0L) {
                task.g = res + now
            } else {
                if (!hasReservation) {
                    throw AssertionError()
                }
                task.g = task.c()
            }

            // Insert the timeout into the list, ordered by time remaining.
            val lastByteNanosToWait = task.g - now
            var node = d7.e.l!!
            var next: d7.e?
            while (true) {
                next = node.f
                // The strict < places a task after others with equal remaining time.
                if (next == null || lastByteNanosToWait < next.g - now) break
                node = next
            }

            task.f = next
            node.f = task
            // Only a new first task moves the soonest deadline, so only then is a waiter signaled.
            if (node === d7.e.l) {
                d7.e.i.signal()
            }
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitNextTimeout(): d7.e? {
            val node = d7.e.l!!
            val next = node.f
            // On an empty list, waits up to d7.e.j ms. It returns the head itself only if the list
            // is still empty after at least d7.e.k_2 ns, which tells a long idle period apart from
            // an early wakeup; an early wakeup returns null.
            if (next == null) {
                val startNs = System.nanoTime()
                d7.e.i.await(d7.e.j, TimeUnit.MILLISECONDS)
                return if (d7.e.l!!.f == null && System.nanoTime() - startNs >= d7.e.k_2) {
                    d7.e.l
                } else {
                    null
                }
            }

            val waitNs = next.g - System.nanoTime()

            // The next node has not yet timed out. Wait for it.
            if (waitNs > 0) {
                d7.e.i.await(waitNs, TimeUnit.NANOSECONDS)
                // Returns null even if the task became due during the wait, so the caller must
                // call again.
                return null
            }

            // The next node has timed out.
            d7.e.l!!.f = next.f
            next.f = null
            next.e = 2
            return next
        }

        @JvmStatic
        @JvmName("decodeHex")
        fun String.decodeHex(): d7.l_2 {
            if (length % 2 != 0) {
                throw IllegalArgumentException("Unexpected hex string: " + this)
            }

            val result = ByteArray(length / 2)
            var i = 0
            while (i < result.size) {
                // The first char's value from e7.b_2.a fills the high four bits and the second's
                // fills the low four, so values 1 and 15 give 0x1f.
                val d1 = e7.b_2.a(this[i * 2]) shl 4
                val d2 = e7.b_2.a(this[i * 2 + 1])
                result[i] = (d2 + d1).toByte()
                i++
            }

            return d7.l_2(result)
        }

        @JvmStatic
        @JvmName("encodeUtf8")
        fun String.encodeUtf8(): d7.l_2 {
            val data = this.toByteArray(Charsets.UTF_8)
            val dataObj = d7.l_2(data)
            dataObj.d = this
            return dataObj
        }

        @JvmStatic
        fun fromValue(value: Int): CameraBrand {
            // The first entry in declaration order with a matching value wins; unmatched values
            // give UNKNOWN instead of throwing.
            return CameraBrand.entries.firstOrNull { it.value == value } ?: CameraBrand.UNKNOWN
        }

        @JvmStatic
        fun String.toPath(): z {
            val buffer = d7.i()
            buffer.U(this)
            return e7.c_2.d(buffer, false)
        }

        @JvmStatic
        fun File.toPath(): z {
            // Goes through File.toString, so the pathname is taken as given and is not made
            // absolute.
            return this.toString().toPath()
        }
    }
}
