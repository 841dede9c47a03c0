package com.obsator.incaseof;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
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
		Files.createDirectories(dir.resolve("plans"));
		try (Stream<Path> files = Files.walk(Paths.get("stubs/backend"))) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				if (f.toString().endsWith(".xml")) {
					Files.copy(f, dir.resolve(Paths.get("stubs/backend").relativize(f)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		server = new BackendServer(dir, BackendServer.DEFAULT_PORT);
		server.start();
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, as the app's background work finishes. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
