/*
 * Runs one BackendServer per test on a new temporary directory that holds copies of the .xml files
 * under stubs/backend, so a test can change plans without touching the stubs. start must come
 * before editPlan, install and post, because they read dir or need the server. stop first lets the
 * app's queued work finish. settle, idleFor and waitFor step Robolectric's paused main looper
 * while the app's real background threads run.
 */
package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import backend.BackendServer;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts the backend stand-in in-process on a copy of its data, and waits on the app's threads. */
public final class TestBackend {

	public static Path dir;
	private static BackendServer server;

	private TestBackend() {
	}

	public static void start() throws Exception {
		dir = Files.createTempDirectory("backend");
		// plans is created even when the stubs have none, so editPlan and install can always
		// resolve paths under it.
		Files.createDirectories(dir.resolve("plans"));
		try (Stream<Path> files = Files.walk(Paths.get("stubs/backend"))) {
			// The stream is cast to Iterable so a for-each loop can walk it; directories are
			// filtered out first.
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				if (f.toString().endsWith(".xml")) {
					// Relativizing keeps the layout, so stubs/backend/plans/a.xml is copied to
					// dir/plans/a.xml. Files that are not .xml are skipped.
					Files.copy(f, dir.resolve(Paths.get("stubs/backend").relativize(f)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The port is fixed, so calling start twice without stop fails to bind.
		server = new BackendServer(dir, BackendServer.DEFAULT_PORT);
		server.start();
	}

	/** Lets the app's background work and what it posts back run out, then stops the server. */
	public static void stop() throws InterruptedException {
		// The app's work is settled first so that in-flight requests do not meet a closed server.
		settle();
		if (server != null) {
			server.stop();
			// Clearing the field makes a second stop call do nothing.
			server = null;
		}
	}

	/** The plan file's text with one string replaced, as the backend publishes a change. */
	public static void editPlan(String file, String from, String to) throws Exception {
		Path plan = dir.resolve("plans").resolve(file);
		// String.replace changes every occurrence, and the file is rewritten in place as UTF-8.
		Files.write(plan, new String(Files.readAllBytes(plan), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Saves one of the backend's plans on the device, as an earlier download would have. */
	public static void install(String file) {
		InCaseOfDbAdapter db = new InCaseOfDbAdapter(RuntimeEnvironment.getApplication()).open();
		// The database is opened and its version checked before parsing, then closed before the
		// extractor runs.
		db.checkLatestDBversion();
		db.close();
		PubWebExtractor extractor = new PubWebExtractor(RuntimeEnvironment.getApplication());
		extractor.ParseAndSavePub(new PublicationRequest(), dir.resolve("plans").resolve(file).toString());
		extractor.close();
	}

	/** Posts a form to the backend, as a WebView would, and returns the page. */
	public static String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + BackendServer.DEFAULT_PORT + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The body is written before getInputStream, which sends the request and throws for error
		// statuses.
		conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the app's AsyncTasks, which run one after another, and their results are done. */
	public static void settle() throws InterruptedException {
		// Each round queues a marker on SERIAL_EXECUTOR, which runs only after every task queued
		// earlier. If the looper is then idle, settle returns; otherwise the posted results run
		// and may queue more tasks. The wait is capped at 30 seconds and 50 rounds, after which it
		// returns silently.
		for (int round = 0; round < 50; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(30, TimeUnit.SECONDS);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper for a while, as the app's background work goes on. */
	public static void idleFor(long millis) throws InterruptedException {
		// The looper runs in 25 ms steps, so 100 ms gives four steps and zero or less gives none.
		for (long t = 0; t < millis; t += 25) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Runs the main looper until the condition holds, as the app's background work finishes. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is 800 steps of 25 ms of sleep, about 20 seconds plus the time spent idling,
		// and the condition is checked after each idle.
		for (int i = 0; i < 800; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
