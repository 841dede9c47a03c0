/*
 * Starts the backend server on the stubs/backend data, launches SplashActivity with a launcher
 * intent, and grants whatever permissions it asks for. It then runs the main looper for two
 * seconds, follows each activity that gets started to the last one, and prints that screen's
 * visible text. The tests reuse launch and follow, which are package-visible and static.
 */
package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs SplashActivity in Robolectric, the host, as the launcher intent does, with the
 * backend stand-in running; grants the permissions it asks for; lets the splash pass; and prints
 * what the screen that opens shows. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			// A BindException means something already listens on DEFAULT_PORT, so the run carries
			// on against it instead of failing.
			new BackendServer(Paths.get("stubs/backend"), BackendServer.DEFAULT_PORT).start();
		} catch (BindException e) {
			System.out.println("(backend stand-in already running)");
		}
		show(launch(true));
	}

	private static void show(Activity screen) {
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/** Launches the app and follows the activities it starts; returns the one that stays. */
	static Activity launch(boolean showSplash) {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
		// setup() takes the activity through create, start and resume, so any permission request
		// and the splash delay are already queued when it returns.
		Activity current = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		if (showSplash) {
			show(current);
		}
		// This is null when the splash asked for nothing, and then the grant step is skipped.
		ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
		if (asked != null) {
			// This consumes the intent the permission request queued, so follow does not try to
			// build the system's permission screen as an app activity.
			shadowOf(current).getNextStartedActivity();
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			// There is one result per permission, all granted; for example, three requested names
			// give three PERMISSION_GRANTED entries.
			int[] results = new int[asked.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
		}
		// Robolectric's main looper does not advance on its own, so the splash's delayed work runs
		// only after the clock moves two seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return follow(current);
	}

	/** Starts each activity that the current one starts, as the system would. */
	@SuppressWarnings("unchecked")
	static Activity follow(Activity current) {
		Intent next;
		// Each call removes the intent it returns, and the loop ends at the first built activity
		// that starts nothing.
		while ((next = shadowOf(current).getNextStartedActivity()) != null) {
			try {
				// Only explicit intents work here, because an intent without a component has no
				// class name to load.
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				current = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return current;
	}

	private static void print(View view) {
		// A view that is hidden, or has a hidden ancestor, is skipped together with its whole
		// subtree.
		if (!view.isShown()) {
			return;
		}
		// ListView is tested before ViewGroup because it is one. Its rows are read from the
		// adapter, so rows that were never laid out still print.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("  plan: " + list.getAdapter().getItem(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Buttons are TextViews too, so their labels print here. An empty TextView matches no
			// branch and prints nothing.
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
