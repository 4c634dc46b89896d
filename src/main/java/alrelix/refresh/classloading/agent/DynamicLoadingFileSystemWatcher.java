package alrelix.refresh.classloading.agent;

import java.io.File;

import org.springsource.loaded.FileChangeListener;
import org.springsource.loaded.agent.FileSystemWatcher;

/** Takes the place of springloaded's watcher in a TypeRegistry, so that changed class files can be reloaded on demand. */
public class DynamicLoadingFileSystemWatcher extends FileSystemWatcher {

	private final DynamicLoadingFileSystemWatcherThread watcher;

	public DynamicLoadingFileSystemWatcher(FileChangeListener listener, int typeRegistryId, String classloadername) {
		// The work goes to the thread below. Register, pause and shutdown are all forwarded to it.
		super(listener, typeRegistryId, classloadername);
		watcher = new DynamicLoadingFileSystemWatcherThread(listener, typeRegistryId, classloadername);
	}

	public DynamicLoadingFileSystemWatcherThread getWatcher() {
		return watcher;
	}

	@Override
	public void register(File file) {
		watcher.register(file);
	}

	@Override
	public void setPaused(boolean paused) {
		watcher.setPaused(paused);
	}

	@Override
	public void shutdown() {
		// The interrupt ends run() at its sleep or at the next loop check.
		watcher.interrupt();
	}

}
