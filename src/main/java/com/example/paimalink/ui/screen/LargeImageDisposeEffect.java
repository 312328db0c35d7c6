/*
 * When its effect leaves composition, it logs the large-image performance summary tagged
 * large_image_dispose.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.DisposableEffectResult;

public final class LargeImageDisposeEffect implements DisposableEffectResult {
    @Override
    public final void dispose() {
        LargeImagePerfStats.logSummary("large_image_dispose");
    }
}
