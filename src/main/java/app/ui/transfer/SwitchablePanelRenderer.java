/*
 * Restart callback shared by two settings panels. It captures the switch state, expanded state,
 * SharedPreferences and two Function1 callbacks, and invoke replays either LargeImageSettingsPanel
 * or TransferSettingsPanel with them, chosen by kind. Both replays pass the same arguments in the
 * same order and return Unit.
 */
package app.ui.transfer;

import android.content.SharedPreferences;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

public final class SwitchablePanelRenderer implements Function2 {
   public final boolean checked;
   public final boolean expanded;
   public final SharedPreferences preferences;
   public final Function1 primaryCallback;
   public final Function1 secondaryCallback;
   public final int flags;
   public final int kind;

   public SwitchablePanelRenderer(boolean checked, boolean expanded, SharedPreferences preferences, Function1 primaryCallback, Function1 secondaryCallback, int flags, int kind) {
      super();
      this.kind = kind;
      this.checked = checked;
      this.expanded = expanded;
      this.preferences = preferences;
      this.primaryCallback = primaryCallback;
      this.secondaryCallback = secondaryCallback;
      this.flags = flags;
   }

   @Override
   public final Object invoke(Object composerObject, Object changed) {
      Composer composer = (Composer)composerObject;
      ((Integer)changed).intValue();
      int updatedFlags;
      // Kind 0 picks LargeImageSettingsPanel; every other value, not just 1, falls to
      // TransferSettingsPanel.
      switch(this.kind) {
      case 0:
         // Bit 0 is set on the captured flags before updateChangedFlags so the replayed panel is
         // forced to recompose; the changed argument is unboxed but otherwise unused.
         updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
         SettingsPanelHostKt.LargeImageSettingsPanel(this.checked, this.expanded, this.preferences, this.primaryCallback, this.secondaryCallback, composer, updatedFlags);
         break;
      default:
         updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
         SettingsPanelHostKt.TransferSettingsPanel(this.checked, this.expanded, this.preferences, this.primaryCallback, this.secondaryCallback, composer, updatedFlags);
      }

      return Unit.INSTANCE;
   }
}
