// The start, the host's part (not a test): as a device would, it starts the manifest's launcher
// activity, or the one that -Dactivity names (the studio: com.taltabex.studio.StudioActivity),
// creates the SurfaceViews' surfaces, runs the posted work, prints the texts the screen shows and
// writes target/screen.png.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	private static final Set<SurfaceHolder> created = Collections.newSetFromMap(new WeakHashMap<SurfaceHolder, Boolean>());

	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("activity");
		if (name == null)
			name = Launcher();
		Class<? extends Activity> activityClass = Class.forName(name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass).setup();
		int firstDialog = 0;
		if (controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			// The screen turns as the activity asks, and the activity starts again in landscape.
			controller.pause().stop().destroy();
			firstDialog = ShadowDialog.getShownDialogs().size();
			RuntimeEnvironment.setQualifiers("+land");
			controller = Robolectric.buildActivity(activityClass).setup();
		}
		Activity activity = controller.get();
		CreateSurfaces(activity);
		System.out.println("== " + name + " ==");
		PrintTexts(activity.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs().subList(firstDialog, ShadowDialog.getShownDialogs().size()))
			if (d.isShowing())
			{
				System.out.println("== dialog ==");
				PrintTexts(d.getWindow().getDecorView());
			}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/** The manifest's first activity with a launcher entry. */
	private static String Launcher() throws Exception
	{
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Set<String> launchers = new HashSet<String>();
		for (ResolveInfo r : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), 0))
			launchers.add(r.activityInfo.name);
		for (ActivityInfo a : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
			if (launchers.contains(a.name))
				return a.name;
		throw new IllegalStateException("No launcher activity in the manifest");
	}

	/** Starts the activity, gives its surfaces to their callbacks and runs the posted work. */
	public static <T extends Activity> T Start(Class<T> activityClass)
	{
		T activity = Robolectric.buildActivity(activityClass).setup().get();
		CreateSurfaces(activity);
		return activity;
	}

	/**
	 * Runs the posted work, then does what the window does for each SurfaceView not yet seen:
	 * tells its holder's callbacks that the surface was created and sized.
	 */
	public static void CreateSurfaces(Activity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		CreateSurfaces(activity.getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the bar at a fraction of its track, as a finger does, and gives its progress. */
	public static int Touch(SeekBar bar, float fraction)
	{
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		return bar.getProgress();
	}

	private static void CreateSurfaces(View v)
	{
		if (v instanceof SurfaceView)
		{
			ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			// The fake holder has no frame; the window's holder frames the view.
			Rect frame = new Rect(0, 0, v.getWidth(), v.getHeight());
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class },
					(proxy, m, args) -> m.getName().equals("getSurfaceFrame") ? frame : m.invoke(fake, args));
			// Each holder gets surfaceCreated and surfaceChanged only once, when it is first seen,
			// and never gets surfaceDestroyed. On Android, by contrast, the window calls
			// surfaceChanged again whenever the surface's size or format changes, and calls
			// surfaceDestroyed when the surface goes away.
			if (created.add(fake))
				for (SurfaceHolder.Callback cb : fake.getCallbacks())
				{
					cb.surfaceCreated(holder);
					cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
				}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				CreateSurfaces(((ViewGroup) v).getChildAt(i));
	}

	private static void PrintTexts(View v)
	{
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				PrintTexts(((ViewGroup) v).getChildAt(i));
	}
}
