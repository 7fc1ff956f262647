// Stand-in for the native engine's self tests (not rebuilt): a Robolectric shadow of the test
// screen's GetTestString that reports which of the bundled test files (assets/test) the cache holds.
package engine;

import android.content.Context;

import com.taltabex.diapason.nTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

@Implements(nTrack.class)
public class ShadowTestScreen extends ShadowActivity
{
	@Implementation
	protected static String GetTestString() throws IOException
	{
		Context app = RuntimeEnvironment.getApplication();
		StringBuilder report = new StringBuilder();
		for (String name : app.getAssets().list("test"))
			report.append(name).append(new File(app.getCacheDir(), name).exists() ? ": present\n" : ": missing\n");
		return report.toString();
	}
}
