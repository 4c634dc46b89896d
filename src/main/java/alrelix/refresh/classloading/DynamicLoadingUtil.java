/*
 * Serializes any object with a new Gson instance and writes the JSON text to the response writer.
 * All four controllers use it.
 */
package alrelix.refresh.classloading;

import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class DynamicLoadingUtil {
	
	public static void writeObjectToJson(HttpServletResponse response, Object value) throws IOException {
		Gson gson = new Gson();
		String json = gson.toJson(value);
		response.getWriter().write(json);
	}

}
