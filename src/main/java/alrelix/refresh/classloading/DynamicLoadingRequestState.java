/*
 * Mutable holder of a request id and a success flag, exposing setters only.
 */
package alrelix.refresh.classloading;

public class DynamicLoadingRequestState {
	private String requestId;
	private boolean success;

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
