/*
 * Unit tests that drive the watcher with a listener which records each file handed on, or throws
 * with the failure text when it is set. Each test uses its own registry id (101, 102, 103),
 * because DynamicLoadingResultManager keeps results in a static map shared across tests. Results
 * are compared as Gson JSON, where a null reason is left out by Gson's default settings.
 */
package alrelix.refresh.classloading.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alrelix.refresh.classloading.DynamicLoadingGlobalConfiguration;
import alrelix.refresh.classloading.DynamicLoadingResultManager;
import alrelix.refresh.classloading.model.DynamicLoadingResult;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springsource.loaded.FileChangeListener;
import org.springsource.loaded.ReloadableType;

public class DynamicLoadingFileSystemWatcherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A thread-safe list, because the polling thread adds to it while the test thread reads it.
	 */
	private final List<File> handedOn = new CopyOnWriteArrayList<File>();

	private String failure;

	private final FileChangeListener listener = new FileChangeListener() {
		public void fileChanged(File file) {
			if (failure != null) {
				throw new IllegalStateException(failure);
			}
			handedOn.add(file);
		}

		public void register(ReloadableType rtype, File file) {
		}
	};

	/**
	 * Registering the first file starts the watcher thread, so every test has a live polling
	 * thread.
	 */
	private DynamicLoadingFileSystemWatcher watch(int typeRegistryId, File... files) {
		DynamicLoadingFileSystemWatcher watcher = new DynamicLoadingFileSystemWatcher(listener, typeRegistryId, "test");
		for (File file : files) {
			watcher.register(file);
		}
		return watcher;
	}

	private static String toJson(DynamicLoadingResult result) {
		return new Gson().toJson(result);
	}

	private static void touch(File file) {
		// Adds 2000 ms so the new time differs from the one recorded at registration, even where
		// timestamps are coarse.
		file.setLastModified(file.lastModified() + 2000);
	}

	@Test
	public void executeHandsOnChangedFilesOnce() throws Exception {
		File changed = folder.newFile("A.class");
		// B.class is never touched and must not appear in the result.
		DynamicLoadingFileSystemWatcher watcher = watch(101, changed, folder.newFile("B.class"));
		touch(changed);
		watcher.getWatcher().execute();
		assertEquals("{\"requestId\":\"r1\",\"success\":true,\"files\":[\"" + changed.getPath() + "\"]}",
				toJson(DynamicLoadingResultManager.getDynamicLoadingResultFor(101, "r1")));
		assertEquals(Arrays.asList(changed), handedOn);
		// The second run finds no new change, so the fresh result for r2 lists no files.
		watcher.getWatcher().execute();
		assertEquals(Collections.emptyList(), DynamicLoadingResultManager.getDynamicLoadingResultFor(101, "r2").getFiles());
	}

	@Test
	public void executeReportsAFailingListener() throws Exception {
		File changed = folder.newFile("A.class");
		DynamicLoadingFileSystemWatcher watcher = watch(102, changed);
		touch(changed);
		// Set before execute, so the listener throws and the result must carry this text.
		failure = "cannot reload A";
		watcher.getWatcher().execute();
		String json = toJson(DynamicLoadingResultManager.getDynamicLoadingResultFor(102, "r1"));
		assertTrue(json, json.contains("\"success\":false") && json.contains("cannot reload A"));
	}

	@Test
	public void threadHandsOnChangesByItselfWhenNotOnDemand() throws Exception {
		// Turned off so run() hands changes on by itself. The finally block restores true, so
		// later tests' threads leave changes to execute().
		DynamicLoadingGlobalConfiguration.onDemandMode = false;
		try {
			File changed = folder.newFile("A.class");
			DynamicLoadingFileSystemWatcher watcher = watch(103, changed);
			touch(changed);
			// Waits up to 50 × 100 ms, 5 s in all, for the thread's scan to hand on the file.
			for (int i = 0; i < 50 && handedOn.isEmpty(); i++) {
				Thread.sleep(100);
			}
			// Interrupts the thread so it stops polling once the assertion is reached.
			watcher.shutdown();
			assertEquals(Arrays.asList(changed), handedOn);
		}
		finally {
			DynamicLoadingGlobalConfiguration.onDemandMode = true;
		}
	}

}
