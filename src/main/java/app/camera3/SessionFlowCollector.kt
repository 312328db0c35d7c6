/*
 * Routes each emitted value by kind. Kind 0 sets a CloudAlbumVerifier's busy state, 1 replaces the
 * selection in a TemplateCatalogController's UI state, and 2 passes a transport-dead event to a
 * UsbConnectionHandler. Any other kind restores a template on an UploadQueueManager. Owner and
 * value are cast unchecked, so a kind that does not match them throws ClassCastException.
 */
package app.camera3

import app.transfer2.DispatchUpdate
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.FlowCollector

class SessionFlowCollector(
        private val kind: Int,
        private val owner: Any
    ) : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            when (kind) {
                0 -> {
                    val value = value as Boolean
                    val mutableState = (owner as CloudAlbumVerifier).busyState
                    // Logs only when the value changes, so repeated equal values write nothing.
                    if (mutableState.value != value) {
                        FileLogger.i("CloudTransferSession", "\u4e91\u7aef\u4e0a\u4f20\u653e\u884c\u72b6\u6001: $value")
                    }
                    mutableState.value = value
                }

                1 -> {
                    val value = value as TemplateSelection
                    val state = (owner as TemplateCatalogController)._uiState
                    // If another writer changes the state between the read and the write,
                    // compareAndSet fails and the copy is rebuilt from the newer value, so that
                    // writer's other fields are kept.
                    while (true) {
                        val old = state.value
                        if (state.compareAndSet(old, old.copy(selection = value))) break
                    }
                }

                2 -> {
                    val value = value as TransportDeadEvent
                    (owner as UsbConnectionHandler).handleTransportDead(value)
                }

                else -> (owner as UploadQueueManager).restoreTemplate(value as DispatchUpdate)
            }
        }
    }
