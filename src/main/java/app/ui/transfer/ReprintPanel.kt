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

/**
 * Emits into the caller's column. Text and busy state live with the caller, so they outlive this
 * panel's recompositions.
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
    // The last two digits are a copy count: IMG_000302 reprints IMG_0003 twice.
    Text(
        text = "末两位是份数，例如 IMG_000302 表示补打 IMG_0003 共 2 份。",
        color = Color(0XFF65615E),
        fontSize = 12.sp,
        lineHeight = 16.sp
    )
    // Remembered so the same transformation instance is reused across recompositions.
    val visualTransformation = remember { ReprintNameVisualTransformation() }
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
            onDone = { submitReprint(account, context, scope, apiService, digitsText, busy) }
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
    Button(
        onClick = { submitReprint(account, context, scope, apiService, digitsText, busy) },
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
