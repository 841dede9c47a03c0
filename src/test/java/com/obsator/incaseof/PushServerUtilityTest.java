/*
 * Checks that PushServerUtility.notifyServer reaches the backend with the device id, token and
 * installed plan versions only once storage read permission is granted. It also checks that the
 * backend's push-message log lists that registration, both when posted to directly and when shown
 * through WebViewActivityTest.open. The backend runs for each test, and SplashActivity is created
 * in setup before any call.
 */
package com.obsator.incaseof;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration reaching the backend, and the push-message log that lists it. */
@RunWith(RobolectricTestRunner.class)
public class PushServerUtilityTest {

	/**
	 * Post body that selects the log entries for both installed plans.
	 */
	private static final String PLANS = "PubGUID=" + MainActivityTest.RIVER + "," + MainActivityTest.CAMPUS;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		Robolectric.buildActivity(SplashActivity.class).create();
	}

	@After
	public void tearDown() throws Exception {
		TestBackend.stop();
	}

	private static String log() throws Exception {
		return TestBackend.post("/AppBackend/PushMessageLog/", PLANS);
	}

	@Test
	public void registrationSendsPlanVersionsOnlyWithStoragePermission() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestBackend.install("river-flood.xml");
		TestBackend.install("campus-lockdown.xml");

		// The first call is made without the permission and the second with it. The log is polled
		// until the permitted token appears, and only then is the other token checked to be
		// absent.
		new PushServerUtility(app).notifyServer("token-without-permission", 7);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		new PushServerUtility(app).notifyServer("token-with-permission", 7);
		TestBackend.waitFor(() -> {
			try {
				return log().contains("token-with-permission");
			} catch (Exception e) {
				return false;
			}
		});
		String log = log();
		assertFalse(log.contains("token-without-permission"));
		String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Expected entry format: device id, token, then each plan GUID with its version, river 4
		// followed by campus 2.
		assertTrue(log.contains("android device " + device + ", token token-with-permission, plans: "
				+ MainActivityTest.RIVER + " version 4 " + MainActivityTest.CAMPUS + " version 2"));

		String shown = WebViewActivityTest.open("/AppBackend/PushMessageLog/", PLANS).data;
		assertTrue(shown.contains("token-with-permission"));
	}
}
