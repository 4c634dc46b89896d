/*
 * Spring MVC handler for the cancel step. It passes requestId to the manager, which clears the
 * ready flag, and writes the returned state as JSON.
 */
package alrelix.refresh.classloading.controller;

import alrelix.refresh.classloading.DynamicLoadingManager;
import alrelix.refresh.classloading.DynamicLoadingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class DynamicLoadingExecuteCancelController implements Controller {
	
	/**
	 * Injected through the setter. It must be set before the first request.
	 */
	protected DynamicLoadingManager dynamicLoadingManager;
	
	public void setDynamicLoadingManager(DynamicLoadingManager dynamicLoadingManager) {
		this.dynamicLoadingManager = dynamicLoadingManager;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// requestId is null when the parameter is absent. It is passed on as is, and the manager
		// only logs it and echoes it back.
		String requestId = request.getParameter("requestId");
		DynamicLoadingUtil.writeObjectToJson(response, dynamicLoadingManager.executeCancelDynamicLoading(requestId));
		return null;
	}

}
