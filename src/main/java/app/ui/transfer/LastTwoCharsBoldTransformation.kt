/*
 * Displays a field's value with its last two characters in bold and a fixed color, while the
 * stored value stays unchanged. Styling adds no characters, so an identity offset mapping keeps
 * the cursor and selection aligned.
 */
package app.ui.transfer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle

class LastTwoCharsBoldTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        // With zero or one character there is nothing to split, so the input passes through
        // unchanged.
        if (originalText.length >= 2) {
            val builder = AnnotatedString.Builder()
            // For "1234" the plain part is "12" and the styled part is "34". The rebuilt string
            // has the same length as the input, which the identity mapping depends on.
            builder.append(originalText.substring(0, originalText.length - 2))
            builder.withStyle(SpanStyle(color = Color(0xFF854300), fontWeight = FontWeight.Bold)) { append(originalText.takeLast(2)) }
            return TransformedText(builder.toAnnotatedString(), IdentityOffsetMapping())
        }
        return TransformedText(text, IdentityOffsetMapping())
    }
    private class IdentityOffsetMapping() : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int = offset
        override fun transformedToOriginal(offset: Int): Int = offset
    }
}
