/*
 * Computes a Float from two captured counts, with caseIndex choosing the formula.
 */
package com.example.paimalink.ui.screen;

import app.transfer3.PtpUtils;

public final class ProgressFractionSupplier implements kotlin.jvm.functions.Function0 {
    public final int caseIndex;
    public final int current;
    public final int total;

    public ProgressFractionSupplier(int current, int total, int caseIndex) {
        this.caseIndex = caseIndex;
        this.current = current;
        this.total = total;
    }

    @Override
    public final Object invoke() {
        float fraction;
        switch (caseIndex) {
            case 0:
                // Divides total by current and guards only current. For example, total 10 with
                // current 4 gives 2.5, and current 0 or below gives 0.
                return current > 0 ? (float) total / current : 0.0F;
            case 1:
                // Passes current over total to coerceIn with bounds 0 and 1, so 3 of 4 gives 0.75.
                // A total of 0 does not throw, because float division yields Infinity or NaN.
                fraction = PtpUtils.INSTANCE.coerceIn((float) current / total, 0.0F, 1.0F);
                break;
            // Uses the same formula as case 1 for every other index.
            default:
                fraction = PtpUtils.INSTANCE.coerceIn((float) current / total, 0.0F, 1.0F);
                break;
        }
        return fraction;
    }
}
