package alrelix.refresh.classloading;

import alrelix.refresh.classloading.model.DynamicLoadingResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DynamicLoadingResultManager {

	/**
	 * Keyed by TypeRegistry id. Both methods are static synchronized, so every access holds the
	 * class lock.
	 */
	private static final Map<Integer, DynamicLoadingResult> results = new HashMap<Integer, DynamicLoadingResult>();

	/** Collects a class file handed to springloaded by an execution, with the failure it gave, if any. */
	public static synchronized void report(int typeRegistryId, File file, Exception failure) {
		DynamicLoadingResult result = results.get(typeRegistryId);
		// The first report for a registry starts as a success. Any failure turns it false, and
		// later successes never reset it.
		if (result == null) {
			result = new DynamicLoadingResult();
			result.setSuccess(true);
			results.put(typeRegistryId, result);
		}
		result.getFiles().add(file.getPath());
		if (failure != null) {
			String reason = file.getPath() + ": " + failure;
			result.setSuccess(false);
			// Reasons are joined with "; ", e.g. "A.class: x; B.class: y".
			result.setReason(result.getReason() == null ? reason : result.getReason() + "; " + reason);
		}
	}

	/** The result collected since the last call for this registry; collected results are handed out once. */
	public static synchronized DynamicLoadingResult getDynamicLoadingResultFor(int typeRegistryId, String requestId) {
		// The entry is removed, so a second call with no new reports gets a fresh success with no
		// files.
		DynamicLoadingResult result = results.remove(typeRegistryId);
		if (result == null) {
			result = new DynamicLoadingResult();
			result.setSuccess(true);
		}
		result.setRequestId(requestId);
		return result;
	}

}
