/*
 * Tests a new install under Robolectric. Each test resets the static first-run flags in
 * MainActivity and SplashActivity and starts TestBackend on fresh data; afterwards the app's work
 * is settled and the server is stopped. One test goes from splash to login to an empty plan list
 * that opens HowToUseActivity only once. The other refuses the permissions three times, expects
 * the app's system settings page to open, then grants them and expects MainActivity.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.obsator.incaseofcrisis.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new install: splash, its permissions, login, then the plan list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newInstall() throws Exception {
		// Static fields outlive a single test, so they are set back to the new-install state
		// before each one.
		MainActivity.noPlansYet = true;
		SplashActivity._activity = null;
		TestBackend.start();
	}

	@After
	public void stopBackend() throws Exception {
		TestBackend.stop();
	}

	@Test
	public void splashLeadsToLoginThenContinueToEmptyPlanList() throws Exception {
		Activity login = StartApp.launch(false);
		assertTrue(login instanceof LoginActivity);

		login.findViewById(R.id.btnContinue).performClick();
		// The click only queues an intent, so the test checks it and builds MainActivity itself.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(0, ((ListView) main.findViewById(R.id.planList)).getAdapter().getCount());
		// The first open of an empty list starts HowToUseActivity.
		assertEquals(HowToUseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A second MainActivity, built without an intent, starts nothing, so the guide appears
		// only on the first open.
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Whether the splash started an activity of this action or class since the last look. */
	private static boolean started(Activity a, String actionOrClass) {
		boolean found = false;
		Intent next;
		// The whole queue is drained even after a match, using |=, so the next call sees only
		// intents started after this one. A null component is guarded against because settings
		// intents are implicit.
		while ((next = shadowOf(a).getNextStartedActivity()) != null) {
			found |= actionOrClass.equals(next.getAction())
					|| (next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()));
		}
		return found;
	}

	@Test
	public void splashGoesOnWhenTheUserGrantsThePermissionsInTheAppSettings() {
		// The counter is reset so the three refusals below are counted from zero.
		SplashActivity.permissionAskedCount = 0;
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// The first requested set is kept so that exactly those permissions are granted later.
		String[] all = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		for (int refusal = 0; refusal < 3; refusal++) {
			// the user refuses in the system's permission screen, which answers the request
			Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
			// The names come from the request intent itself, since each retry may ask for fewer
			// permissions than the first one did.
			String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			int[] results = new int[names.length];
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
			// The denial is fed back as the permission screen's activity result, with RESULT_OK
			// and PERMISSION_DENIED for every name, as the platform reports a refusal.
			shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
			// Each refusal shows a dialog; pressing its positive button and idling runs the retry
			// that it posts.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the third refusal the splash is expected to open the app details settings screen.
		assertTrue(started(splash, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));

		shadowOf(splash.getApplication()).grantPermissions(all);
		// The lifecycle steps replay a return from the settings screen, and the two idle seconds
		// let the splash delay pass.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(started(splash, MainActivity.class.getName()));
	}
}
