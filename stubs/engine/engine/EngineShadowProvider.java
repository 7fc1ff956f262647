// The host's part (not a stand-in): hands Robolectric the engine stand-in's @Resetter methods, which
// it calls after each test, as the provider that Robolectric's annotation processor generates does.
// A shadow with static state adds its reset here; the shadows themselves are listed in
// robolectric.properties.
package engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EngineShadowProvider implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		ShadowDiapasonApp.reset();
		ShadowAudioDevice.reset();
		ShadowLatencyCompensation.reset();
		ShadowSong.reset();
		ShadowTransport.reset();
		ShadowNamebarFragment.reset();
		ShadowNativeMenu.reset();
		ShadowStudioActivity.reset();
	}

	@Override
	public String[] getProvidedPackageNames()
	{
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows()
	{
		return Collections.emptyList();
	}
}
