// Part of the engine stand-in: Robolectric calls the @Resetter methods of the shadows that a
// ShadowProvider knows (listed in META-INF/services) after each test, and the engine shadows are
// registered in robolectric.properties only, so this provider resets their static state, and
// what a test made the billing stand-in answer.
package engine;

import com.taltabex.common.billing.IabHelper;

import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

public class EngineShadows implements ShadowProvider
{
	@Override
	public void reset(ClassTracker classTracker)
	{
		IabHelper.ResetForTest();
		try (InputStream in = EngineShadows.class.getResourceAsStream("/robolectric.properties"))
		{
			Properties config = new Properties();
			config.load(in);
			for (String shadow : config.getProperty("shadows").split(","))
				for (Method m : Class.forName(shadow).getMethods())
					if (m.isAnnotationPresent(Resetter.class))
						m.invoke(null);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not reset the engine shadows", e);
		}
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
