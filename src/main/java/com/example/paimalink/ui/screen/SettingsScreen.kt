package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** One label/value row of a settings card; the value takes color unless it is unspecified. */
@Composable
fun infoRow(title: String, value: String, modifier: Modifier?, color: Color = Color.Unspecified) {
    Row(
        modifier = (modifier ?: Modifier).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** A status row: the value is drawn in its status colour. */
@Composable
fun statusRow(label: String, status: String, modifier: Modifier?, color: Color) = infoRow(label, status, modifier, color)

/** A device-info row. */
@Composable
fun ContentHeader(label: String, value: String, modifier: Modifier?) = infoRow(label, value, modifier)
