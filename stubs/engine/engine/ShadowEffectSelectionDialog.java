// Stand-in for the engine's effect host (the engine is not rebuilt): a Robolectric shadow of
// EffectSelectionDialog that adds the chosen available effect to the channel (see ShadowEffectBox).
package engine;

import com.taltabex.studio.EffectSelectionDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EffectSelectionDialog.class)
public class ShadowEffectSelectionDialog
{
	@Implementation
	protected boolean NativeAddEffectToChannel(int channelID, int effectID)
	{
		return ShadowEffectBox.Add(channelID, effectID);
	}
}
