/*
 * Spring MVC handler for the execute step. It rejects a requestId that fails
 * ValidationUtil.checkXSS, then runs the reload through the manager and writes the result as JSON.
 */
package alrelix.refresh.classloading.controller;

import alrelix.exception.DevonException;
import alrelix.refresh.classloading.DynamicLoadingManager;
import alrelix.refresh.classloading.DynamicLoadingUtil;
import alrelix.util.ValidationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class DynamicLoadingExecuteController implements Controller {
	
	protected DynamicLoadingManager dynamicLoadingManager;
	
	public void setDynamicLoadingManager(DynamicLoadingManager dynamicLoadingManager) {
		this.dynamicLoadingManager = dynamicLoadingManager;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String requestId = request.getParameter("requestId");
		// The check runs before the manager is called, so a rejected id leaves the ready flag
		// untouched. Among these controllers, only this one validates requestId.
		if(!ValidationUtil.checkXSS(requestId)){
			throw new DevonException("DSODYL005","Invalid requestId. It contains XSS characters.");
		} 
		DynamicLoadingUtil.writeObjectToJson(response, dynamicLoadingManager.executeDynamicLoading(requestId));
		// Returning null tells Spring MVC that the response is already written, so no view is
		// rendered.
		return null;
	}

}
