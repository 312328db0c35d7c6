/*
 * Lays out the phone gallery actions: a header that opens photo management, a divider, and one row
 * of four labelled buttons for upload, manage, share and settings. The class implements a
 * composable function over ColumnScope, so an instance can be passed wherever column content is
 * expected. manageAction is wired to both the header and the manage button, so both lead to the
 * same place.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class PhoneGalleryActionsContent(
    val manageAction: () -> Unit,
    val uploadAction: () -> Unit,
    val shareAction: () -> Unit,
    val settingsAction: () -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        GalleryItemHeader(onClick = manageAction)
        HorizontalDivider()
        // The row fills the width but packs its buttons from the start, in the order upload,
        // manage, share, settings, with their tops aligned.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            GalleryActionButton(
                icon = Icons.Default.CloudUpload,
                label = "上传",
                onClick = uploadAction
            )
            GalleryActionButton(
                icon = Icons.Default.PhotoLibrary,
                label = "照片管理",
                onClick = manageAction
            )
            GalleryActionButton(
                icon = Icons.Default.Share,
                label = "分享",
                onClick = shareAction
            )
            GalleryActionButton(
                icon = Icons.Default.Settings,
                label = "设置",
                onClick = settingsAction
            )
        }
    }
}
