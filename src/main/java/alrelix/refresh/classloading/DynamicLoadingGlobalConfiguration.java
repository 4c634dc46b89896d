/*
 * Static settings read from system properties when the class loads; tests may overwrite them.
 */
package alrelix.refresh.classloading;

public class DynamicLoadingGlobalConfiguration {

	public static boolean onDemandMode = Boolean.getBoolean("dynamicloading.onDemandMode");

	/**
	 * Falls back to 1100 ms when the property is absent or not a number.
	 */
	public static long scanInterval = Long.getLong("dynamicloading.scanInterval", 1100);

	public static String serverName = System.getProperty("dynamicloading.serverName");

}
