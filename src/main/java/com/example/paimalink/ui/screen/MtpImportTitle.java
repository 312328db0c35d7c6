package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Title slot of the MTP import top bar: the fixed heading with the device name below it. */
public final class MtpImportTitle implements Function2 {
    public final String title;

    public MtpImportTitle(String title) {
        this.title = title;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        if ((((Number) p2).intValue() & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            MtpImportSubtitleKt.MtpImportSubtitle(this.title, composer, 0);
        }
        return Unit.INSTANCE;
    }
}
