package com.example.paimalink.ui.screen

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import com.example.paimalink.MainActivity

/** MainActivity's content: the body stands in GalleryTopBarContent's default branch. */
@Composable
fun ScreenComposable(activity: MainActivity, savedInstanceState: Bundle?) {
    GalleryTopBarContent(-1, activity, savedInstanceState).invoke(currentComposer, 0)
}
