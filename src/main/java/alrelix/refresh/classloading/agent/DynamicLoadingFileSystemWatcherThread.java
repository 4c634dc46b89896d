/*
 * Daemon thread that polls the modification times of registered class files. register() records
 * each file's current time once and starts the thread on the first registration. run() then sleeps
 * scanInterval ms per loop and, unless paused or in on-demand mode, passes changed files to the
 * listener, logging failures only in verbose mode. execute() computes the same changed set on the
 * calling thread and reports each file to DynamicLoadingResultManager under this registry id. Both
 * paths share lastModified through the synchronized changedFiles(), so a change is taken by
 * whichever path scans first.
 */
package alrelix.refresh.classloading.agent;

import alrelix.refresh.classloading.DynamicLoadingGlobalConfiguration;
import alrelix.refresh.classloading.DynamicLoadingResultManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springsource.loaded.FileChangeListener;
import org.springsource.loaded.GlobalConfiguration;

/**
 * Watches the registered class files. When onDemandMode is off it hands each changed file to the listener every
 * scanInterval ms, as springloaded's own watcher does; when it is on, changes wait for execute().
 */
public class DynamicLoadingFileSystemWatcherThread extends Thread {

	private static Logger	log	= Logger.getLogger(DynamicLoadingFileSystemWatcherThread.class.getName());

	private final FileChangeListener listener;
	private final int typeRegistryId;
	/**
	 * Last seen modification time per file, read and written only under this object's lock.
	 */
	private final Map<File, Long> lastModified = new HashMap<File, Long>();
	/**
	 * Only stored and read here; volatile so a value set on one thread is seen on another.
	 */
	private volatile boolean ready;
	private volatile boolean paused;

	public DynamicLoadingFileSystemWatcherThread(FileChangeListener listener, int typeRegistryId, String classloadername) {
		super("DynamicLoadingFileSystemWatcher for " + classloadername);
		setDaemon(true);
		this.listener = listener;
		this.typeRegistryId = typeRegistryId;
	}

	synchronized void register(File file) {
		if (!lastModified.containsKey(file)) {
			lastModified.put(file, file.lastModified());
			// Starting only from NEW stops a later registration from calling start() a second
			// time, which would throw IllegalThreadStateException.
			if (getState() == State.NEW) {
				start();
			}
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(DynamicLoadingGlobalConfiguration.scanInterval);
			}
			catch (InterruptedException e) {
				// An interrupt during sleep ends the thread; shutdown() relies on this.
				return;
			}
			if (!paused && !DynamicLoadingGlobalConfiguration.onDemandMode) {
				for (File file : changedFiles()) {
					try {
						listener.fileChanged(file);
					}
					catch (RuntimeException e) {
						if (GlobalConfiguration.verboseMode && log.isLoggable(Level.WARNING)) {
							log.log(Level.WARNING, "Reloading " + file + " failed.", e);
						}
					}
				}
			}
		}
	}

	/** Hands every file changed since it was last seen to the listener now, and reports each one. */
	public void execute() {
		for (File file : changedFiles()) {
			try {
				listener.fileChanged(file);
				DynamicLoadingResultManager.report(typeRegistryId, file, null);
			}
			catch (RuntimeException e) {
				DynamicLoadingResultManager.report(typeRegistryId, file, e);
			}
		}
	}

	private synchronized List<File> changedFiles() {
		List<File> changed = new ArrayList<File>();
		for (Map.Entry<File, Long> entry : lastModified.entrySet()) {
			long time = entry.getKey().lastModified();
			// Any difference counts, not only a later time: stored 1000 and now 3000 is a change,
			// and 3000 is stored.
			if (time != entry.getValue()) {
				// Storing the new time here means the next scan skips this file until it changes
				// again.
				entry.setValue(time);
				changed.add(entry.getKey());
			}
		}
		return changed;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isPaused() {
		return paused;
	}

	void setPaused(boolean paused) {
		this.paused = paused;
	}

}
