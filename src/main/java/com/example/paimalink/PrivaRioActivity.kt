/*
 * Full-screen activity that hosts PrivaRioContent: it keeps the screen on, hides the system bars,
 * asks for camera permission and refreshes network availability on each resume. Its lifecycle is
 * shared with the view model through lifecycleFlow. onCreate binds it with compareAndSet(null,
 * lifecycle), and onDestroy clears it with compareAndSet(lifecycle, null), so an activity never
 * overwrites or clears a lifecycle bound by another.
 */
package com.example.paimalink

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.paimalink.util.FileLogger
import app.photo.util.EnhancedCrashHandler
import app.pages.PrivaRioViewModel2
import app.transfer3.PrivaRioContent
import androidx.compose.runtime.currentComposer

class PrivaRioActivity : ComponentActivity() {

    // 权限请求启动器
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // The result is only logged; a denial does not stop the screen from showing.
            FileLogger.i(Tag.PrivaRioActivity, "相机权限已授予")
        } else {
            FileLogger.w(Tag.PrivaRioActivity, "相机权限被拒绝")
        }
    }

    // ViewModel 实例（Activity 级别）
    val viewModel: PrivaRioViewModel2 by viewModels { PrivaRioViewModel2.Factory }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 隐藏系统导航栏和状态栏（全屏沉浸式体验）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // With bars hidden, a swipe shows them briefly and they hide again.
        WindowInsetsControllerCompat(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // 请求相机权限
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Asynchronous; the answer arrives in the launcher callback above.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }

        // 绑定当前 Activity 生命周期（仅在尚未绑定时）
        val lifecycleFlow = viewModel.dependencies.lifecycleFlow
        // If lifecycleFlow already holds a lifecycle, this call leaves it untouched.
        lifecycleFlow.compareAndSet(null, lifecycle)

        setContent {
            PrivaRioContent(this, 1).invoke(currentComposer, 0)
        }
    }

    /**
     * Activity 销毁时解除生命周期绑定
     */
    override fun onDestroy() {
        // 仅在仍绑定当前生命周期时解除
        val lifecycleFlow = viewModel.dependencies.lifecycleFlow
        // Clears the binding only when it still points at this activity's lifecycle, before
        // super.onDestroy runs.
        lifecycleFlow.compareAndSet(lifecycle, null)

        super.onDestroy()
    }

    /**
     * 处理应用回到前台的逻辑
     */
    override fun onResume() {
        // Each resume records activity and recomputes networkAvailable, so a network change made
        // while the screen was away shows on return.
        super.onResume()
        EnhancedCrashHandler.instance?.updateLastActiveTime(this, "resumed")

        // 检查网络状态
        viewModel.networkAvailable.value = viewModel.dependencies.isNetworkAvailable()
    }

    companion object {
        /** The Compose stability flag the compiler records for this class. */
        const val DEFAULT_FLAG = 8
    }
}
