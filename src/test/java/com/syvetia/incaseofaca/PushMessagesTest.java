package com.syvetia.incaseofaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obsator.incaseof.DocTocActivity;
import com.obsator.incaseof.MainActivity;
import com.obsator.incaseof.SplashActivity;
import com.obsator.incaseof.TestBackend;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The push handlers, called as their hosts call them. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	private static final String RIVER = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1001";
	private static final String CAMPUS = "7d1e0a52-4b1f-4c2e-9a61-2f0c8e5b1002";

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.start();
		TestBackend.install("river-flood.xml");
	}

	@After
	public void tearDown() throws Exception {
		TestBackend.stop();
	}

	private static void assertOpensMainWithMessage(Notification n, String title) {
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(RIVER, open.getStringExtra("PubGUID"));
		assertEquals("evacuate", open.getStringExtra("action"));
		assertEquals(title, open.getStringExtra("msgtitle"));
		assertEquals("Leave the river road now", open.getStringExtra("msgbody"));
	}

	@Test
	public void firebaseDataMessagePostsANotificationAndSchedulesTheJob() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage("sender", Map.of("msgbody", "Leave the river road now", "planguid", RIVER,
				"action", "evacuate"), null));

		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals(app.getString(R.string.icoAppShortName), shadowOf(n).getContentTitle().toString());
		assertEquals("Leave the river road now", shadowOf(n).getContentText().toString());
		assertEquals("android.resource://com.syvetia.incaseofaca/2131165184", n.sound.toString());
		assertOpensMainWithMessage(n, app.getString(R.string.icoAppShortName));
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
		assertEquals(FirebaseJobDispatcher.ACTION_EXECUTE, job.getAction());
		assertEquals(R.raw.alert_tone, 2131165184);

		service.onMessageReceived(new RemoteMessage("sender", Map.of("msgbody", "", "planguid", RIVER), null));
		assertEquals(1, shadowOf(notifications).size());
	}

	private static Bundle message(String keyName, String key) {
		Bundle b = new Bundle();
		b.putString("msgbody", "Leave the river road now");
		b.putString("planguid", RIVER);
		b.putString("eventname", "Flash Flood Warning");
		b.putString("action", "evacuate");
		b.putString(keyName, key);
		return b;
	}

	/** The message as the push host hands it to a FirebaseMessagingService. */
	private static RemoteMessage remote(Bundle b) {
		Map<String, String> data = new HashMap<>();
		for (String key : b.keySet()) {
			data.put(key, b.getString(key));
		}
		return new RemoteMessage("sender", data, null);
	}

	private static FirebaseMessagingService gcmService() {
		return Robolectric.setupService(MyGcmListenerService.class);
	}

	@Test
	public void gcmAndAdmMessagesPostNotificationTwelve() {
		gcmService().onMessageReceived(remote(message("collapse_key", "12")));
		Notification gcm = shadowOf(notifications).getNotification(12);
		assertOpensMainWithMessage(gcm, app.getString(R.string.icoAppShortName));
		assertEquals("Flash Flood Warning", shadowOf(gcm.contentIntent).getSavedIntent().getStringExtra("eventname"));
		assertTrue((gcm.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((gcm.defaults & Notification.DEFAULT_SOUND) != 0);
		notifications.cancelAll();

		Robolectric.setupService(MyADMMessageHandler.class).onMessage(new Intent().putExtras(message("consolidationKey", "12.3")));
		Notification adm = shadowOf(notifications).getNotification(12);
		assertOpensMainWithMessage(adm, app.getString(R.string.icoAppShortName));
		assertTrue((adm.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void messagesWithoutANumericKeyPostNotificationZero() {
		Bundle noKey = message("collapse_key", "12");
		noKey.remove("collapse_key");
		gcmService().onMessageReceived(remote(noKey));
		assertOpensMainWithMessage(shadowOf(notifications).getNotification(0), app.getString(R.string.icoAppShortName));
		notifications.cancelAll();

		Robolectric.setupService(MyADMMessageHandler.class).onMessage(new Intent().putExtras(message("consolidationKey", "flood")));
		assertOpensMainWithMessage(shadowOf(notifications).getNotification(0), app.getString(R.string.icoAppShortName));
	}

	@Test
	public void aNewerMessageReplacesWhatItsNotificationOpens() {
		TestBackend.install("campus-lockdown.xml");
		MyFirebaseMessagingService firebase = Robolectric.setupService(MyFirebaseMessagingService.class);
		firebase.onMessageReceived(new RemoteMessage("sender", Map.of("msgbody", "Leave the river road now", "planguid", RIVER), null));
		firebase.onMessageReceived(new RemoteMessage("sender", Map.of("msgbody", "Lock the doors", "planguid", CAMPUS), null));
		Intent open = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
		assertEquals("Lock the doors", open.getStringExtra("msgbody"));
		assertEquals(CAMPUS, open.getStringExtra("PubGUID"));

		Bundle[] second = { message("consolidationKey", "7"), message("collapse_key", "8") };
		for (Bundle b : second) {
			b.putString("msgbody", "Lock the doors");
		}
		MyADMMessageHandler adm = Robolectric.setupService(MyADMMessageHandler.class);
		adm.onMessage(new Intent().putExtras(message("consolidationKey", "7")));
		adm.onMessage(new Intent().putExtras(second[0]));
		FirebaseMessagingService gcm = gcmService();
		gcm.onMessageReceived(remote(message("collapse_key", "8")));
		gcm.onMessageReceived(remote(second[1]));
		for (int id : new int[] { 7, 8 }) {
			assertEquals("Lock the doors", shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent().getStringExtra("msgbody"));
		}
	}

	private static String log() {
		try {
			return TestBackend.post("/AppBackend/PushMessageLog/", "PubGUID=" + RIVER);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void registrationsPostTheTokenOnlyWithThePhonePermission() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).create();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		Robolectric.setupService(MyADMMessageHandler.class).onRegistered("adm-registration-1");
		TestBackend.waitFor(() -> log().contains("kindle device"));
		assertTrue(log().contains("token adm-registration-1"));
		assertFalse(log().contains("android device"));

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
		TestBackend.waitFor(() -> log().contains("android device"));
		assertTrue(log().contains("token " + FirebaseInstanceId.getInstance().getToken()));
	}

	@Test
	public void openingTheNotificationShowsTheMessageAndOpensThePlan() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("howToUseShown", true).commit();
		gcmService().onMessageReceived(remote(message("collapse_key", "5")));
		Intent open = shadowOf(shadowOf(notifications).getNotification(5).contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.icoAppShortName), shadowOf(shown).getTitle().toString());
		assertEquals("Leave the river road now", shadowOf(shown).getMessage().toString());
		Intent plan = shadowOf(main).getNextStartedActivity();
		assertEquals(DocTocActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals(RIVER, plan.getStringExtra("PubGUID"));
	}
}
