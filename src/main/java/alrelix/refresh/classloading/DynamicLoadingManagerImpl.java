/*
 * Installs a custom file-system watcher in springloaded's TypeRegistry for this class loader, then
 * drives reloads through a ready, execute, cancel handshake. The constructor swaps the registry's
 * private watcher field by reflection, and later calls read that same field back to reach the
 * watcher thread. Ready sets the thread's ready flag, Execute runs a reload only while the flag is
 * set and then clears it, and Cancel clears it without running anything.
 */
package alrelix.refresh.classloading;

import alrelix.exception.DevonException;
import alrelix.refresh.classloading.agent.DynamicLoadingFileSystemWatcher;
import alrelix.refresh.classloading.agent.DynamicLoadingFileSystemWatcherThread;
import alrelix.refresh.classloading.model.DynamicLoadingResult;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springsource.loaded.FileChangeListener;
import org.springsource.loaded.GlobalConfiguration;
import org.springsource.loaded.TypePattern;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.agent.FileSystemWatcher;
import org.springsource.loaded.agent.ReloadableFileChangeListener;

public class DynamicLoadingManagerImpl implements DynamicLoadingManager {

	private static Logger	log	= Logger.getLogger(DynamicLoadingManagerImpl.class.getName());

	/** Puts a DynamicLoadingFileSystemWatcher into the TypeRegistry of this web application, in place of springloaded's own. */
	public DynamicLoadingManagerImpl() {
		// With no registry, springloaded is not active for this loader, so nothing is changed here
		// and later ready, execute and cancel calls throw.
		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		if (typeRegistry == null) {
			return;
		}
		String className = "org.springsource.loaded.TypeRegistry";
		// The new watcher needs a listener to forward changes to. When the registry has none yet,
		// one is created and stored back, so the registry and the watcher share the same instance.
		FileChangeListener listener = getFieldInstance(className, "fileChangeListener", typeRegistry, FileChangeListener.class);
		if (listener == null) {
			listener = new ReloadableFileChangeListener(typeRegistry);
			setFieldInstance(className, "fileChangeListener", typeRegistry, listener);
		}
		DynamicLoadingFileSystemWatcher fsWatcher = new DynamicLoadingFileSystemWatcher(listener, typeRegistry.getId(),
				getClass().getClassLoader().toString());
		// The old watcher is read before the field is overwritten. Otherwise it could no longer be
		// shut down, and its watched files could not be carried over.
		FileSystemWatcher agentWatcher = getFieldInstance(className, "fsWatcher", typeRegistry, FileSystemWatcher.class);
		setFieldInstance(className, "fsWatcher", typeRegistry, fsWatcher);
		if (agentWatcher != null) {
			agentWatcher.shutdown();
			// Each entry of the registry's watching set is cast to String and registered again as
			// a File, so files watched before the swap are still watched.
			for (Object file : getFieldInstance(className, "watching", typeRegistry, Set.class)) {
				fsWatcher.register(new File((String) file));
			}
		}
	}

	public DynamicLoadingResult executeDynamicLoading(String requestId) {
		if (GlobalConfiguration.verboseMode && log.isLoggable(Level.INFO)) {
			log.info("RequestId[" + requestId + "] Excute Start!!");
		}

		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		if (typeRegistry == null) {
			throw new DevonException("DSODYL001", "Instance of TypeRegistry is not exist.");
		}

		// If the field holds any other watcher type, the cast fails and surfaces as DevonException
		// DSODYL004.
		DynamicLoadingFileSystemWatcher fsWatcher = getFieldInstance(
				"org.springsource.loaded.TypeRegistry", "fsWatcher", typeRegistry, DynamicLoadingFileSystemWatcher.class);
		DynamicLoadingFileSystemWatcherThread watcherThread = fsWatcher.getWatcher();
		// --------------------------------------------------------------------------------------
		// 이 부분은 DynamicLoadingFileSystemWatcher에 의해 재 로딩될때 관련 로직을 수행하는 부분이다.
		// --------------------------------------------------------------------------------------
		boolean isSuccess = false;
		// The ready flag is consumed here: one Ready allows one execute, and a repeated Execute
		// gets the failure result below. If execute throws, the flag stays set and the exception
		// propagates.
		if (watcherThread.isReady()) {
			watcherThread.execute();
			isSuccess = true;
			watcherThread.setReady(false);
		}
		DynamicLoadingResult result = null;
		if (isSuccess) {
			// The outcome is looked up by the same registry id that the watcher was built with in
			// the constructor, together with the request id.
			result = DynamicLoadingResultManager.getDynamicLoadingResultFor(typeRegistry.getId(), requestId);
		}
		else {
			result = new DynamicLoadingResult();
			result.setRequestId(requestId);
			result.setSuccess(false);
			result.setReason("Dynamic Loading Execution must be preceded by a call to Ready.");
		}
		return result;

	}

	public DynamicLoadingRequestState executeReadyDynamicLoading(String requestId) {
		if (GlobalConfiguration.verboseMode && log.isLoggable(Level.INFO)) {
			log.info("RequestId[" + requestId + "] Ready Start!!");
		}

		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		if (typeRegistry == null) {
			throw new DevonException("DSODYL002", "Instance of TypeRegistry is not exist.");
		}

		DynamicLoadingFileSystemWatcher fsWatcher = getFieldInstance(
				"org.springsource.loaded.TypeRegistry", "fsWatcher", typeRegistry, DynamicLoadingFileSystemWatcher.class);
		DynamicLoadingFileSystemWatcherThread watcherThread = fsWatcher.getWatcher();
		// The flag is set even while the thread is paused. The returned success only reports the
		// pause, and false means paused.
		watcherThread.setReady(true);
		DynamicLoadingRequestState result = new DynamicLoadingRequestState();
		result.setSuccess(!watcherThread.isPaused());
		result.setRequestId(requestId);
		return result;
	}

	/**
	 * Clears the ready flag, so a following Execute fails until Ready is called again. It reports
	 * success unconditionally.
	 */
	@Override
	public DynamicLoadingRequestState executeCancelDynamicLoading(String requestId) {
		if (GlobalConfiguration.verboseMode && log.isLoggable(Level.INFO)) {
			log.info("RequestId[" + requestId + "] Cancel Start!!");
		}

		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		if (typeRegistry == null) {
			throw new DevonException("DSODYL003", "Instance of TypeRegistry is not exist.");
		}

		DynamicLoadingFileSystemWatcher fsWatcher = getFieldInstance(
				"org.springsource.loaded.TypeRegistry", "fsWatcher", typeRegistry, DynamicLoadingFileSystemWatcher.class);
		DynamicLoadingFileSystemWatcherThread watcherThread = fsWatcher.getWatcher();
		watcherThread.setReady(false);
		DynamicLoadingRequestState result = new DynamicLoadingRequestState();
		result.setSuccess(true);
		result.setRequestId(requestId);
		return result;
	}

	/**
	 * Reads a declared, possibly private field by reflection. A missing class or field, or a value
	 * of the wrong type, is rethrown as DSODYL004, and a null value comes back as null.
	 */
	private static <T> T getFieldInstance(String className, String fieldName, Object instance, Class<T> classObject) {
		T t = null;
		try {
			Class<?> clazz = Class.forName(className);
			Field field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			t = classObject.cast(field.get(instance));
		}
		catch (Exception e) {
			throw new DevonException("DSODYL004", "Error while getting field instance.", e);
		}
		return t;
	}

	/**
	 * Writes a declared field by reflection, bypassing access checks. Failures become DSODYL006.
	 */
	private static void setFieldInstance(String className, String fieldName, Object instance, Object value) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(instance, value);
		}
		catch (Exception e) {
			throw new DevonException("DSODYL006", "Error while setting field instance.", e);
		}
	}

	/**
	 * These three values come from static fields of DynamicLoadingGlobalConfiguration, not from
	 * the registry.
	 */
	private boolean isOnDemandMode() {
		return DynamicLoadingGlobalConfiguration.onDemandMode;
	}

	private long getScanInterval() {
		return DynamicLoadingGlobalConfiguration.scanInterval;
	}

	private String getServerName() {
		return DynamicLoadingGlobalConfiguration.serverName;
	}

	/**
	 * Converts each pattern to a string by dropping the first five characters of its toString(). A
	 * shorter string would throw StringIndexOutOfBoundsException. getExclusions does the same for
	 * exclusions.
	 */
	private List<String> getInclusions() {
		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		List<TypePattern> patterns = typeRegistry.getInclusionPatterns();
		List<String> inclusions = new ArrayList<String>();
		for(TypePattern typePattern : patterns) {
			inclusions.add(typePattern.toString().substring(5));
		}
		return inclusions;
	}

	private List<String> getExclusions() {
		TypeRegistry typeRegistry = TypeRegistry.getTypeRegistryFor(getClass().getClassLoader());
		List<TypePattern> patterns = typeRegistry.getExclusionPatterns();
		List<String> exclusions = new ArrayList<String>();
		for(TypePattern typePattern : patterns) {
			exclusions.add(typePattern.toString().substring(5));
		}
		return exclusions;
	}

	public DynamicLoadingState getDynamicLoadingState() {
		DynamicLoadingState state = new DynamicLoadingState();
		
		state.setServerName(getServerName());
		state.setScanInterval(getScanInterval());
		state.setOnDemandMode(isOnDemandMode());
		state.setInclusions(getInclusions());
		state.setExclusions(getExclusions());
		if (GlobalConfiguration.verboseMode && log.isLoggable(Level.INFO)) {
			log.info(state.toString());
		}
		return state;
	}

}
