/*
 * Each test starts the tuner activity with AsyncTask execution captured into the tasks list, so a
 * test decides when each queued task runs through Run. The first test runs the task queued at
 * startup and checks the fallback banner's drawable and its click targets. The target is the
 * market URI first, and the web store page once activity checks are on and a browser resolves that
 * address. The second test feeds a server reply straight to onPostExecute, runs the task it
 * queues, and checks the banner width, the target and the stored app id.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.tuner.TunerPagerActivity;
import com.taltabex.tuner.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import engine.StartApp;

/** The banner of the free edition's tuner spectrum tab; its background tasks run when a test says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DiapasonApp.class)
public class AdsBannerTest
{
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private Activity activity;
	private ViewGroup container;

	@Before
	public void StartTheFreeEdition()
	{
		// Tasks are added to the list instead of run, so none run until Run is called.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		activity = StartApp.Start(TunerPagerActivity.class);
		container = (ViewGroup) activity.findViewById(R.id.ads_container);
	}

	/** Runs a queued background task on its own thread, then its result on the main thread. */
	private void Run(int task) throws InterruptedException
	{
		Thread t = new Thread(tasks.get(task));
		t.start();
		t.join();
		// Idling the main looper delivers the result the task posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String ClickTarget()
	{
		container.getChildAt(0).performClick();
		// getNextStartedActivity removes the intent it returns, so each click is checked on its
		// own.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void anUnreachableServerGivesTheLocalBannerThatOpensTheStorePage() throws Exception
	{
		assertEquals(0, container.getChildCount());
		Run(0);
		ImageView banner = (ImageView) container.getChildAt(0);
		assertEquals(R.drawable.banner_studio_portrait, shadowOf(banner.getDrawable()).getCreatedFromResId());
		assertEquals("market://details?id=com.taltabex.studio", ClickTarget());
		((ShadowApplication) Shadow.extract(activity.getApplication())).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.taltabex.studio")), browser);
		assertEquals("http://play.google.com/store/apps/details?id=com.taltabex.studio", ClickTarget());
	}

	private static String Png(int width) throws Exception
	{
		File file = File.createTempFile("banner", ".png");
		// The image is 20 pixels high with the given width, and the test later checks that width.
		ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		// A file URI lets the banner read the image locally through a URL.
		return file.toURI().toString();
	}

	@Test
	public void theServerReplyMakesAnInHouseBannerFromItsImagesAndApp() throws Exception
	{
		AdsBanner ads = ReflectionHelpers.getField(activity, "ads");
		// The dpi is the device's own density, so the 300-pixel width is expected to arrive
		// unscaled.
		ads.new GetBannerInfoFromServer().onPostExecute("admode=inhouse\nadurlportrait=" + Png(300) + "\nadurllandscape=" + Png(500)
				+ "\ntargeturl=http://example.com\nplaystoreid=com.example.app\ndpi=" + activity.getResources().getDisplayMetrics().densityDpi);
		// Index 1 is used because index 0 holds the task queued at startup.
		Run(1);
		ImageView banner = (ImageView) container.getChildAt(0);
		assertEquals(300, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		assertEquals("market://details?id=com.example.app", ClickTarget());
		assertEquals("com.example.app", PrefManager.LoadString("preferences_last_banner_appid", ""));
	}
}
