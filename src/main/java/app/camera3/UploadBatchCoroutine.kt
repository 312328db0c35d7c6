/*
 * Uploads the paths one after another and returns how many executeSafely calls returned true.
 */
package app.camera3

import app.transfer2.TemplateChoice

object UploadBatchCoroutine {
    suspend fun run(paths: List<String>, queue: UploadQueueManager, template: TemplateChoice): Int {
        return paths.count { path ->
            queue.executeSafely { queue.uploadPath(path, template) }
        }
    }
}
