/*
 * Covers the tuner's side screens and the app's Java timers. The tests check the info screen's
 * links, the error screen's support mail, and the test screen that copies assets and shows the
 * engine report. They also check timers whose posted events ShadowDiapasonApp counts per id. Each
 * started screen is built from the intent taken from the shadow of the activity that launched it.
 */
package com.taltabex.diapason;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.ViewGroup;

import com.taltabex.tuner.TunerPagerActivity;
import com.taltabex.tuner.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import engine.ShadowDiapasonApp;
import engine.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DiapasonScreensTest
{
	@Test
	public void theInfoScreenOpensTheSiteAndTheFacebookProfile()
	{
		TunerPagerActivity tuner = StartApp.Start(TunerPagerActivity.class);
		tuner.getWindow().getDecorView().findViewWithTag("info").performClick();
		// The info screen is built from the intent the tuner started, as the system would do.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(tuner).getNextStartedActivity()).setup().get();

		// views and links pair by index. The profile button appears twice because its target
		// changes once the app package is installed.
		int[] views = { R.id.nTrackPreview, R.id.textViewURL, R.id.buttonFacebook, R.id.textViewFacebook, R.id.buttonFacebook };
		String[] links = { "http://www.company.example", "http://www.company.example", "https://www.facebook.com/exampleprofile",
				"https://www.facebook.com/exampleprofile", "fb://profile/000000000000" };
		for (int i = 0; i < views.length; i++)
		{
			// Before the fifth click the app package is installed, so the same button opens the
			// app's profile URI instead of the web page.
			if (i == 4)
			{
				PackageInfo facebook = new PackageInfo();
				facebook.packageName = "com.facebook.katana";
				shadowOf(info.getPackageManager()).installPackage(facebook);
			}
			info.findViewById(views[i]).performClick();
			Intent browse = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertEquals(links[i], browse.getDataString());
		}
	}

	@Test
	public void theErrorScreenMailsTheLibraryErrorAndTheDeviceDetails()
	{
		// With the library error set, creating the tuner is enough to start the error screen.
		DiapasonApp.libraryLoadingError = true;
		TunerPagerActivity tuner = Robolectric.buildActivity(TunerPagerActivity.class).create().get();
		ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, shadowOf(tuner).getNextStartedActivity()).setup().get();
		error.findViewById(R.id.buttonMail).performClick();

		Intent chooser = shadowOf(error).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] { "support@company.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Couldn't load needed libraries.\n\n"));
		// The body lists the app version, Android release and API level, and ends with model and
		// product.
		assertTrue(text, text.contains("App version: 1.0\nAndroid version: " + Build.VERSION.RELEASE + "\nAPI level: 35\n"));
		assertTrue(text, text.endsWith("Model: " + Build.MODEL + "\nProduct: " + Build.PRODUCT + "\n"));
	}

	@Test
	public void theTestScreenCopiesTheTestAssetsAndShowsTheEngineReport() throws Exception
	{
		DiapasonApp app = (DiapasonApp) RuntimeEnvironment.getApplication();
		nTrack screen = Robolectric.buildActivity(nTrack.class, new Intent(app, nTrack.class)).setup().get();
		// The buttons sit in the first child of the content view's first child. Child 0 copies the
		// assets and child 1 shows the report.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		File copy = new File(app.getCacheDir(), "pitches.csv");

		buttons.getChildAt(0).performClick();
		assertTrue(Files.readString(copy.toPath()).startsWith("note,frequency\nA4,440.00\n"));
		buttons.getChildAt(1).performClick();
		assertTrue(screen.tv.getText().length() > 0);

		// Overwriting the copy and copying again leaves "kept", so an existing cache file is not
		// replaced.
		Files.writeString(copy.toPath(), "kept");
		buttons.getChildAt(0).performClick();
		assertEquals("kept", Files.readString(copy.toPath()));
	}

	private static int Messages(long id)
	{
		// Returns zero for an id that has never posted.
		return ShadowDiapasonApp.timerMessages.getOrDefault(id, 0);
	}

	@Test
	public void javaTimersPostTheirEventUntilEveryTimerWithItsIdIsKilled() throws Exception
	{
		DiapasonApp app = (DiapasonApp) RuntimeEnvironment.getApplication();
		// Two timers share id 7 and one has id 8, all with the same interval argument.
		app.SetJavaTimer(7, 5);
		app.SetJavaTimer(7, 5);
		app.SetJavaTimer(8, 5);
		// Waits up to 5 s for both ids to post, polling every 5 ms.
		for (long end = System.currentTimeMillis() + 5000; (Messages(7) < 4 || Messages(8) < 2) && System.currentTimeMillis() < end;)
			Thread.sleep(5);
		assertTrue(Messages(7) >= 4);

		// One kill with id 7 stops both of its timers. After a 20 ms settle, the count for 7 must
		// stay still while the count for 8 keeps rising.
		assertTrue(app.KillJavaTimer(7));
		Thread.sleep(20);
		int seven = Messages(7), eight = Messages(8);
		Thread.sleep(50);
		assertEquals(seven, Messages(7));
		assertTrue(Messages(8) > eight);
		// A second kill of 7 finds no timer and returns false.
		assertFalse(app.KillJavaTimer(7));
		assertTrue(app.KillJavaTimer(8));
	}
}
