/*
 * Outcome of one dynamic-loading request: its id, a success flag, a reason text and the paths of
 * the files handled.
 */
package alrelix.refresh.classloading.model;

import java.util.ArrayList;
import java.util.List;

public class DynamicLoadingResult {
	private String requestId;
	private boolean success;
	private String reason;
	/**
	 * Starts empty and is returned as is, so callers append to it directly.
	 */
	private List<String> files = new ArrayList<String>();

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public List<String> getFiles() {
		return files;
	}

}
