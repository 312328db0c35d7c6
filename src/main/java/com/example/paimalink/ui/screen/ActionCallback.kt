/*
 * Each instance is bound to one MutableState and one actionId, and every call writes the fixed
 * value chosen by that id into the state, sometimes with a log line before or after. The state is
 * shared with whoever created the instance, so the caller must pair each id with a state of the
 * matching type.
 */
package com.example.paimalink.ui.screen

import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger

// 按 actionId 分派的状态回调；19 返回当前列表值，其余返回 Unit
internal class ActionCallback(
    state: MutableState<*>,
    private val actionId: Int,
) : () -> Any? {
    /**
     * The cast is unchecked, so writing a value of the wrong type is not caught here.
     */
    @Suppress("UNCHECKED_CAST")
    private val state = state as MutableState<Any?>

    override fun invoke(): Any? {
        when (actionId) {
            0 -> state.value = false
            1 -> state.value = false
            2 -> { FileLogger.i("SettingsScreen", "用户取消清空绑定"); state.value = false }
            3 -> { FileLogger.i("StartupCleanupPrompt", "用户选择本次保留缓存"); state.value = false }
            4 -> state.value = false
            5 -> state.value = true
            6 -> state.value = null
            7 -> state.value = false
            8 -> state.value = false
            9 -> state.value = true
            10 -> state.value = true
            11 -> state.value = emptySet<Any?>()
            12 -> state.value = true
            13 -> state.value = false
            14 -> state.value = false
            15 -> state.value = true
            16 -> {
                // The toggle reads the current value as a non-null Boolean, so a null or
                // non-Boolean state throws ClassCastException here; the log line then reads the
                // new value.
                state.value = !(state.value as Boolean)
                FileLogger.i("TransferActivity", "键盘区域${if (state.value as Boolean) "展开" else "折叠"}")
            }
            17 -> { state.value = true; FileLogger.i("TransferActivity", "打开网络详情对话框") }
            18 -> state.value = true
            // Only id 19 returns data: it reads the state as a nullable List without changing it,
            // so a state holding [a, b] returns [a, b], and any other non-null type throws.
            19 -> return state.value as List<*>?
            20 -> { state.value = false; FileLogger.i("TransferActivity", "用户取消启动FTP服务") }
            21 -> { state.value = false; FileLogger.i("TransferActivity", "关闭网络详情对话框") }
            22 -> state.value = false
            23 -> { state.value = false; FileLogger.i("TransferActivity", "用户取消导入") }
            24 -> { FileLogger.i("TransferActivity", "用户选择从手机导入"); state.value = true }
            25 -> { FileLogger.i("TransferActivity", "清除缓存按钮被点击"); state.value = true }
            26 -> { state.value = false; FileLogger.i("TransferActivity", "用户取消选择照片源") }
            27 -> state.value = false
            28 -> state.value = true
            else -> state.value = false
        }
        // Every id except 19 returns Unit, including unknown ids, which fall to else and write
        // false.
        return Unit
    }
}
