/*
 * Confirmation helpers that first close their dialog through the given setter and then run the
 * follow-up action, such as finishing.
 */
package app.transfer3

import com.example.paimalink.util.FileLogger

fun onConfirm(setShowDialog: (Boolean) -> Unit, onConfirmed: () -> Unit) {
    setShowDialog(false)
    onConfirmed()
}

fun onConfirm_and_exit(setShowExitConfirmDialog: (Boolean) -> Unit, finish: () -> Unit) {
    setShowExitConfirmDialog(false)
    FileLogger.i("TransferActivity", "用户确认退出")
    finish()
}
