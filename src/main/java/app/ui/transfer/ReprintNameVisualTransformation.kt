package app.ui.transfer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle

/** Shows a reprint name with its trailing two-digit copy count set apart (IMG_0003 + 02). */
class ReprintNameVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val name = text.text
        if (name.length < 3 || !name.takeLast(2).all { it.isDigit() }) return TransformedText(text, OffsetMapping.Identity)
        val styled = buildAnnotatedString {
            append(name.dropLast(2))
            withStyle(SpanStyle(color = Color(0XFFBC600A), fontWeight = FontWeight.Bold)) { append(name.takeLast(2)) }
        }
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
