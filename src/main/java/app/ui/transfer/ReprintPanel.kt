/*
 * Sends a reprint request for a named photo to a PC service over HTTP. The ColumnScope variant
 * gets the name text and busy flag from its caller. The other variant keeps them itself and builds
 * a Retrofit ReprintApiService for host digitsText on port 18888. Both hand these MutableStates to
 * requestReprint, which validates the name and then calls addToPrint in a coroutine. It turns the
 * response, or the exception, into a toast and log lines, and keeps the busy flag true until the
 * call ends.
 */
package app.ui.transfer

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.paimalink.api.ReprintApiService
import kotlinx.coroutines.CoroutineScope
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import app.network.NetworkHolder
import com.google.gson.Gson
import okhttp3.OkHttpClient
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException

/**
 * Places its rows straight into the caller's Column; because the caller owns the text and busy
 * states, it sees every change requestReprint makes to them.
 */
@Composable
internal fun ColumnScope.ReprintPanel(
    account: String,
    context: Context,
    scope: CoroutineScope,
    apiService: ReprintApiService,
    digitsText: MutableState<String>,
    busy: MutableState<Boolean>
) {
    Text(
        text = "照片名称和份数",
        color = Color(0XFF333333),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp
    )
    Text(
        text = "末两位是份数，例如 IMG_000302 表示补打 IMG_0003 共 2 份。",
        color = Color(0XFF65615E),
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
    // Remembered so the same transformation instance is reused on every recomposition.
    val visualTransformation = remember { ReprintNameVisualTransformation() }
    // Keyboard Done and the button below call requestReprint with the same arguments; by position,
    // account fills digitsText, apiService fills reprintApi, digitsText fills imageNameState and
    // busy fills isProcessingState.
    OutlinedTextField(
        value = digitsText.value,
        onValueChange = { digitsText.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
        placeholder = { Text(text = "IMG_000302") },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { requestReprint(account, context, scope, apiService, digitsText, busy) }
        ),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color(0XFF333333),
            unfocusedTextColor = Color(0XFF333333),
            cursorColor = Color(0XFFBC600A),
            focusedBorderColor = Color(0XFFBC600A),
            unfocusedBorderColor = Color(0XFFD7CCC1),
        )
    )
    // Disabled together with the field while a request runs, so the input cannot change under it.
    Button(
        onClick = { requestReprint(account, context, scope, apiService, digitsText, busy) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = !busy.value,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0XFFBC600A),
            contentColor = Color.White,
        )
    ) {
        Text(text = if (busy.value) "提交中" else "提交")
    }
}

// ================================================================
// 重打印面板
// ================================================================

@Composable
fun ReprintPanel(
    context: Context,
    digitsText: String,
    modifier: Modifier
) {
    // Owned by this composable and kept across recompositions; requestReprint writes back into
    // both states.
    val imageNameState = remember { mutableStateOf("") }
    val isProcessingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on digitsText, so a new Retrofit service is built only when the host text changes; an
    // empty value or 未知 gives null, which requestReprint reports as an unconfigured server.
    val reprintApi = remember(digitsText) {
        if (digitsText.isNotEmpty() && digitsText != "未知") {
            val baseUrl = "http://$digitsText:18888"
            FileLogger.i("RetrofitClient", "创建 ReprintApiService 实例，baseUrl: $baseUrl")
            FileLogger.i("RetrofitClient", "创建 Retrofit 实例，baseUrl: $baseUrl")
            // Uses the OkHttpClient held by NetworkHolder and the Gson from
            // NetworkHolder.createGson for body conversion.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(NetworkHolder.okHttpClient.value as OkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(NetworkHolder.createGson()))
                .build()
            retrofit.create(ReprintApiService::class.java)
        } else null
    }

    ParameterSettings(modifier = modifier) {
        // Takes free text; the name is only checked when the button is pressed.
        OutlinedTextField(
            value = imageNameState.value,
            onValueChange = { imageNameState.value = it },
            modifier = Modifier.fillMaxWidth()
        )
        // Re-enabled by the finally block in requestReprint once the request ends, whatever its
        // outcome.
        Button(
            onClick = {
                requestReprint(
                    digitsText = digitsText,
                    context = context,
                    scope = scope,
                    reprintApi = reprintApi,
                    imageNameState = imageNameState,
                    isProcessingState = isProcessingState
                )
            },
            enabled = !isProcessingState.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("重打印")
        }
    }
}

/**
 * 处理重打印请求
 */
fun requestReprint(
    digitsText: String,
    context: Context,
    scope: CoroutineScope,
    reprintApi: ReprintApiService?,
    imageNameState: MutableState<String>,
    isProcessingState: MutableState<Boolean>
) {
    // Read once per call, so the name sent is what the field held at the moment of the press.
    val imageName = imageNameState.value
    val isProcessing = isProcessingState.value
    val setIsProcessing: (Boolean) -> Unit = { isProcessingState.value = it }
    val setImageName: (String) -> Unit = { imageNameState.value = it }

    // The checks run in this order, and each failure shows its own toast and sends nothing.
    if (imageName.isBlank()) {
        Toast.makeText(context, "请输入照片名称", Toast.LENGTH_SHORT).show()
        return
    }

    // 最后两位必须是数字（数量）
    if (imageName.length < 3 || !imageName.takeLast(2).all { it.isDigit() }) {
        // Reached for "A1", which has no name before the count, or for "IMG_0003x2"; "IMG_000302"
        // passes with count 02.
        Toast.makeText(context, "格式错误：最后两位必须是数字（数量）", Toast.LENGTH_SHORT).show()
        return
    }

    // Null when the host text was empty or 未知.
    if (reprintApi == null) {
        Toast.makeText(context, "服务器地址未配置", Toast.LENGTH_SHORT).show()
        return
    }

    // A press while a request is still running returns without a toast.
    if (isProcessing) return

    scope.launch {
        setIsProcessing(true)
        try {
            FileLogger.i("ReprintApiService", "========================================")
            FileLogger.i("ReprintApiService", "重打印按钮点击")
            FileLogger.i("ReprintApiService", "========================================")
            FileLogger.i("ReprintApiService", "用户输入的 image_name: $imageName")
            FileLogger.i("ReprintApiService", "当前时间: ${java.util.Locale.getDefault().let { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", it).format(java.util.Date()) }}")

            // Only the addToPrint call is timed; the value is logged in milliseconds.
            val startTime = System.currentTimeMillis()
            val response = reprintApi.addToPrint(imageName)
            val responseTime = System.currentTimeMillis() - startTime
            // The PC answers an empty 2xx, or an error with a JSON {"detail": ...} body.
            val message = if (response.isSuccessful) "已加入打印队列" else
                runCatching { Gson().fromJson(response.errorBody()?.string(), Map::class.java)["detail"] as? String }.getOrNull() ?: "HTTP ${response.code()}"

            // A 404 whose body is {"detail":"no such photo"} gives the message "no such photo". If
            // the body is missing or is not a JSON object, runCatching yields null and the message
            // falls back to "HTTP 404".
            FileLogger.i("ReprintApiService", "========================================")
            FileLogger.i("ReprintApiService", "收到电脑端返回，耗时 ${responseTime}ms")
            FileLogger.i("ReprintApiService", "========================================")
            FileLogger.i("ReprintApiService", "电脑端返回的 HTTP 状态: ${response.code()}")
            FileLogger.i("ReprintApiService", "电脑端返回的 message: $message")
            FileLogger.i("ReprintApiService", "========================================")

            // Only a success clears the input. Any other status keeps the name so it can be
            // resent, and shows the returned message.
            if (response.isSuccessful) {
                // The success toast shows the name that was sent together with the fixed queue
                // message.
                val successMsg = "指令已发送\n照片: $imageName\n$message"
                FileLogger.i("ReprintApiService", "重打印指令发送成功: $successMsg")
                Toast.makeText(context, successMsg, Toast.LENGTH_LONG).show()
                setImageName("")
            } else {
                // The name stays in the field, so pressing again resends it unchanged.
                val errorMsg = "请求失败\n照片: $imageName\n$message"
                FileLogger.e("ReprintApiService", "重打印指令发送失败: $errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
            }
        } catch (e: ConnectException) {
            // The hint about the PC's IP address and port 18888 appears only when the exception
            // carries no message of its own.
            val errorMsg = "连接失败：无法连接到电脑\n${e.message ?: "请检查电脑IP地址和18888端口"}"
            FileLogger.e("ReprintApiService", errorMsg, e)
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        } catch (e: SocketTimeoutException) {
            // A timeout always shows this fixed text, whatever the exception says.
            val errorMsg = "连接超时\n请检查网络连接或电脑防火墙设置"
            FileLogger.e("ReprintApiService", errorMsg, e)
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope, for example when the composable leaves
            // composition, ends the coroutine instead of falling into the generic branch below and
            // showing a toast.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its own message, or 未知错误 when it has none.
            val errorMsg = "请求异常\n${e.message ?: "未知错误"}"
            FileLogger.e("ReprintApiService", errorMsg, e)
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        } finally {
            // Runs on every exit, cancellation included, so the button and field are always
            // re-enabled.
            setIsProcessing(false)
        }
    }
}
