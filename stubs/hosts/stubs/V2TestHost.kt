package stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * The LAN PC's test host for the secure (v2) protocol. The app sends v2 only to a private IPv4
 * host that it reaches from an address of its own on the same subnet, so the test run makes
 * (as root, with iproute2) a network namespace joined to this machine by a veth pair: this
 * machine's end gets [PHONE]/24 and the namespace's end [PC]/24. A relay in the namespace (this
 * file's main, in a JVM of its own) passes connections to the PC's port on to the stand-in,
 * which listens on this machine's end. Traffic stays on this machine.
 */
object V2TestHost {
    private const val NS = "pmlink-pc"
    const val PHONE = "10.213.7.1"
    const val PC = "10.213.7.2"
    private var relay: Process? = null

    /** Makes the namespace and the veth pair unless this machine already has [PHONE], and starts the relay for [port]. */
    @Synchronized
    fun up(port: Int): String {
        val present = NetworkInterface.networkInterfaces().anyMatch { nif -> nif.inetAddresses().anyMatch { it.hostAddress == PHONE } }
        if (!present) {
            run("ip", "netns", "add", NS)
            run("ip", "link", "add", "pmlink0", "type", "veth", "peer", "name", "pmlink1")
            run("ip", "link", "set", "pmlink1", "netns", NS)
            run("ip", "addr", "add", "$PHONE/24", "dev", "pmlink0")
            run("ip", "link", "set", "pmlink0", "up")
            run("ip", "netns", "exec", NS, "ip", "addr", "add", "$PC/24", "dev", "pmlink1")
            run("ip", "netns", "exec", NS, "ip", "link", "set", "pmlink1", "up")
        }
        if (relay?.isAlive != true) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            relay = ProcessBuilder("ip", "netns", "exec", NS, java, "-cp", System.getProperty("java.class.path"),
                "stubs.V2TestHost", PC, PHONE, port.toString()).redirectErrorStream(true).start()
            // It says "ready" once it listens.
            val line = relay!!.inputStream.bufferedReader().readLine()
            check(line == "ready") { "relay did not start: $line" }
        }
        return PC
    }

    /** Stops the relay and removes the namespace and its veth pair. */
    @Synchronized
    fun down() {
        relay?.destroy()
        relay?.waitFor(5, TimeUnit.SECONDS)
        relay = null
        run("ip", "netns", "del", NS, check = false)
        run("ip", "link", "del", "pmlink0", check = false)
    }

    private fun run(vararg command: String, check: Boolean = true): Int {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        check(!check || code == 0) { "${command.joinToString(" ")}: $output" }
        return code
    }

    /** The relay: listens on args[0]:args[2] and connects each client to args[1]:args[2]. */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = args[2].toInt()
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(args[0], port)) }
        println("ready")
        System.out.flush()
        while (true) {
            val client = server.accept()
            val target = try { Socket(args[1], port) } catch (e: java.io.IOException) { client.close(); continue }
            val open = java.util.concurrent.atomic.AtomicInteger(2)
            for ((from, to) in listOf(client to target, target to client)) {
                Thread {
                    runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                    runCatching { to.shutdownOutput() }
                    if (open.decrementAndGet() == 0) { client.close(); target.close() }
                }.start()
            }
        }
    }
}
