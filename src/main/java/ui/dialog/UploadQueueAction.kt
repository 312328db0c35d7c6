/*
 * Supplies closures that an upload-queue manager runs. The registration closure makes the manager
 * the owner of its storageKey in the shared table kept in ImportLockToken.mutexes. The manager it
 * replaces is marked released, its heartbeat probe and jobs are cancelled, and it leaves the
 * global instances set. Another closure sets up the PC connection monitor and the heartbeat probe,
 * and a third reports whether the manager is running.
 */
package ui.dialog

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import app.camera3.MutexEntry
import app.camera3.PcConnectionMonitor
import app.camera3.PhonePresenceHeartbeat
import app.camera3.ImportLockToken
import app.camera3.UploadQueueManager

// Registers the manager under its key and shuts down the one it replaces
internal fun registerManagerAction(manager: UploadQueueManager): () -> Unit = {
    val previous = synchronized(ImportLockToken) {
        // getOrPut creates the entry on first use of a key. Reading and replacing the owner inside
        // the ImportLockToken lock means two registrations for one key cannot both receive the
        // same previous owner.
        val entry = ImportLockToken.mutexes.getOrPut(manager.storageKey) { MutexEntry() }
        val old = entry.owner
        entry.owner = manager
        old
    }
    manager.predecessor = previous
    val old = manager.predecessor
    if (old != null) {
        old.released = true
        val heartbeat = old.reconnectWatcher
        if (heartbeat != null) {
            heartbeat.probeJob?.cancel()
            heartbeat.probeJob = null
            FileLogger.i("PhonePresenceHeartbeat", "探活任务已停止: server=${heartbeat.serverUrl}")
        }
        val current = old.restoreJob
        old.activeUploadJob?.cancel()
        old.queueJob?.cancel()
        old.persistJob?.cancel()
        current?.cancel()
        // The instances collection has its own lock, separate from ImportLockToken.
        synchronized(UploadQueueManager.instances) {
            UploadQueueManager.instances.remove(old)
        }
    }
    synchronized(UploadQueueManager.instances) {
        UploadQueueManager.instances.add(manager)
    }
    manager.queueJob = manager.scope.launch(start = CoroutineStart.LAZY) {
        manager.processQueue()
    }
}

// Creates the PC monitor if needed and starts the presence probe for a known device
internal fun pcMonitorInitializer(manager: UploadQueueManager): () -> PcConnectionMonitor = {
    manager.checkValid()
    var monitor = manager.pcConnection
    if (monitor == null) {
        monitor = PcConnectionMonitor(manager.photoUploadManager.host)
        manager.pcConnection = monitor
        manager.pcConnection = monitor
    }
    if (!manager.photoUploadManager.host.isBlank() && manager.photoUploadManager.host != "未知") {
        var heartbeat = manager.reconnectWatcher
        if (heartbeat == null) {
            heartbeat = PhonePresenceHeartbeat(
                manager.context.applicationContext,
                manager.photoUploadManager.host,
                monitor
            )
            manager.reconnectWatcher = heartbeat
        }
        val scope = manager.scope
        val job = heartbeat.probeJob
        // A new loop is launched only when there is no job or the old one has finished, so
        // repeated calls never run two probes at once.
        if (job == null || !job.isActive) {
            heartbeat.probeJob = scope.launch(heartbeat.dispatcher) {
                heartbeat.runHeartbeatLoop()
            }
        }
    }
    monitor
}

internal fun isRunningAction(manager: UploadQueueManager): () -> Boolean = {
    manager.isRunning()
}
