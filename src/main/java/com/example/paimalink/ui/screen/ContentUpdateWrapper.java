/*
 * Holds the arguments of one info-row call so that Compose can run it again as a restart lambda.
 * invoke receives the composer and hands title, subtitle, modifier, color and the adjusted changed
 * flags to ComposeCalls.impl, naming SettingsScreenKt and the infoRow member.
 */
package com.example.paimalink.ui.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

public final class ContentUpdateWrapper implements Function2 {
    public final int changed;

    public final long color;

    public final Modifier modifier;

    public final String subtitle;

    public final String title;

    public ContentUpdateWrapper(String str, String str2, Modifier modifier, long j, int i) {
        super();
        this.title = str;
        this.subtitle = str2;
        this.modifier = modifier;
        this.color = j;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // OR-ing 1 into the saved flags marks the call as forced, so the row is recomposed instead
        // of skipped. The second argument of invoke is not used.
        app.ui.ComposeCalls.impl(SettingsScreenKt.class, "infoRow-ww6aTOc", this.title, this.subtitle, this.modifier, this.color, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), 0);
        return Unit.INSTANCE;
    }
}
