package com.example.paimalink.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.transfer2.FailureException
import app.transfer2.TransferV2Client
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.photo.util.PhoneBindingQrParser
import com.example.paimalink.model.ServerConfig
import com.example.paimalink.util.FileLogger
import com.google.gson.Gson
import stubs.QrScannerCamera

private const val TAG = "QRScannerScreen"
private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$")

/**
 * Scans a code. In CLOUD_BINDING mode a phone-binding code goes to onError (the binding path);
 * otherwise a PC code goes to onQRCodeScanned as the PC's address. Other codes are refused here.
 */
@Composable
fun QRScannerScreen(
    onQRCodeScanned: (String) -> Unit,
    onError: (String) -> Unit,
    onNavigateBack: () -> Unit,
    scanResult: UploadTransport?,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val handled = remember { mutableStateOf(false) }
    val refusal = remember { mutableStateOf<String?>(null) }
    val binding = scanResult == UploadTransport.CLOUD_BINDING
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val progress = remember { mutableStateOf<String?>(null) }
    // The preview starts once the camera permission is granted; a refusal shows as the screen's failure line.
    val cameraGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            FileLogger.i(TAG, "相机权限已授予")
        } else {
            FileLogger.w(TAG, "相机权限被拒绝")
            refusal.value = "相机权限被拒绝"
        }
        cameraGranted.value = isGranted
    }
    LaunchedEffect(Unit) {
        if (!cameraGranted.value) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
    val onCode by rememberUpdatedState { text: String ->
        if (binding) {
            val parsed = runCatching { PhoneBindingQrParser.parse(text) }
            if (parsed.isSuccess) {
                handled.value = true
                onError(text)
            } else {
                refusal.value = parsed.exceptionOrNull()?.message ?: "不是手机绑定二维码"
            }
        } else if (runCatching { JsonParser.parseString(text).asJsonObject.get("v")?.asInt == 2 }.getOrDefault(false)) {
            // The PC's secure (v2) code: the phone pairs with that PC, then goes to it.
            handled.value = true
            scope.launch {
                try {
                    onQRCodeScanned(TransferV2Client.pair(context, text) { progress.value = it })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    progress.value = null
                    refusal.value = (e as? FailureException)?.failure?.message ?: "安全配对失败，请重新扫码"
                    handled.value = false
                }
            }
        } else {
            val server = pcServerAddress(text)
            if (server != null) {
                handled.value = true
                onQRCodeScanned(server)
            } else {
                refusal.value = "不是电脑端的传输二维码"
            }
        }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (binding) "请扫描电脑端的手机绑定二维码" else "请扫描电脑端显示的二维码")
        if (cameraGranted.value) {
            AndroidView(
                factory = { ctx -> createPreviewView(QrScannerCamera(), lifecycleOwner, handled, { onCode(it) }, ctx) },
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        } else {
            Spacer(Modifier.fillMaxWidth().weight(1f))
        }
        progress.value?.let { Text(it) }
        refusal.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onNavigateBack) { Text("返回") }
    }
}

/** The camera preview with code analysis; codes stop reaching onResult once one is handled. */
fun createPreviewView(
    camera: QrScannerCamera,
    lifecycleOwner: LifecycleOwner,
    handled: MutableState<Boolean>,
    onResult: (String) -> Unit,
    context: Context
): View = camera.start(context, lifecycleOwner, SwitchCallbackAdapter({ text: Any? ->
    if (!handled.value) onResult(text as String)
}, 0))

/** Hands the first non-blank code of a frame to callback. */
fun handleScannedCodes(codes: List<*>, callback: (Any?) -> Any?): Any {
    val text = codes.filterIsInstance<String>().firstOrNull { it.isNotBlank() } ?: return Unit
    FileLogger.i(TAG, "QR code scanned (${text.length} chars)")
    callback(text.trim())
    return Unit
}

/** The PC's address from its code: a plain IPv4 address, or the first one in its servers list. */
internal fun pcServerAddress(text: String): String? {
    if (IPV4.matches(text)) return text
    val config = runCatching { Gson().fromJson(text, ServerConfig::class.java) }.getOrNull()
    return config?.servers?.firstOrNull { it != null && IPV4.matches(it) }
}
