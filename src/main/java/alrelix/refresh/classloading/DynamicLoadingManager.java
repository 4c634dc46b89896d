/*
 * Defines the ready, execute and cancel steps for reloading changed classes on request, each
 * tagged with a request id, plus a configuration snapshot.
 */
package alrelix.refresh.classloading;

import alrelix.refresh.classloading.model.DynamicLoadingResult;

public interface DynamicLoadingManager {
	
	DynamicLoadingResult executeDynamicLoading(String requestId);
	
	DynamicLoadingRequestState executeReadyDynamicLoading(String requestId);
	
	DynamicLoadingRequestState executeCancelDynamicLoading(String requestId);
	
	DynamicLoadingState getDynamicLoadingState();

}
