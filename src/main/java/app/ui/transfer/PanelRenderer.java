/*
 * Restart callback for SettingsHeading. It holds the heading's title, subtitle, state function and
 * flags so Compose can call it again, and each invoke replays the call with those captured values.
 */
package app.ui.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class PanelRenderer implements Function2 {
   public final String title;
   public final String subtitle;
   public final Function0 state;
   public final int changedFlags;
   public final int flags;

   public PanelRenderer(String title, String subtitle, Function0 state, int changedFlags, int flags) {
      super();
      this.title = title;
      this.subtitle = subtitle;
      this.state = state;
      this.changedFlags = changedFlags;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerObject, Object changed) {
      Composer composer = (Composer)composerObject;
      ((Integer)changed).getClass();
      // The incoming change value is only type-checked by the cast above. The captured flags get
      // bit 0 set before updateChangedFlags, so the replayed call is marked forced rather than
      // skippable.
      int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
      SettingsPanelHostKt.SettingsHeading(this.title, this.subtitle, this.state, composer, updatedFlags, this.flags);
      return Unit.INSTANCE;
   }
}
