/*
 * Mutable holder for the reloading configuration, filled by
 * DynamicLoadingManagerImpl.getDynamicLoadingState and written out as JSON by
 * DynamicLoadingStateController. toString gives a multi-line form for the verbose log. The list
 * setters keep the caller's list reference, so later changes to that list show through.
 */
package alrelix.refresh.classloading;

import java.util.List;

public class DynamicLoadingState {
	/**
	 * This field is static, so Gson leaves it out of the JSON. It supplies the platform line
	 * separator for toString.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
    private String serverName;
	private long scanInterval;
	private boolean onDemandMode;
	private List<String> inclusions;
	private List<String> exclusions;
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public long getScanInterval() {
		return scanInterval;
	}
	
	public void setScanInterval(long scanInterval) {
		this.scanInterval = scanInterval;
	}
	
	public boolean isOnDemandMode() {
		return onDemandMode;
	}
	
	public void setOnDemandMode(boolean onDemandMode) {
		this.onDemandMode = onDemandMode;
	}
	
	public List<String> getInclusions() {
		return inclusions;
	}
	
	public void setInclusions(List<String> inclusions) {
		this.inclusions = inclusions;
	}
	
	public List<String> getExclusions() {
		return exclusions;
	}
	
	public void setExclusions(List<String> exclusions) {
		this.exclusions = exclusions;
	}
	
	/**
	 * Writes one labelled line per field, each ending with the line separator. A null name or list
	 * prints as null.
	 */
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("### DynamicLoadingState ###");
	    sb.append(NEW_LINE);
	    sb.append("serverName: ");
	    sb.append(serverName);
	    sb.append(NEW_LINE);
	    sb.append("scanInterval: ");
	    sb.append(scanInterval);
	    sb.append(NEW_LINE);
	    sb.append("onDemandMode: ");
	    sb.append(onDemandMode);
	    sb.append(NEW_LINE);
	    sb.append("inclusions: ");
	    sb.append(inclusions);
	    sb.append(NEW_LINE);
	    sb.append("exclusions: ");
	    sb.append(exclusions);
	    sb.append(NEW_LINE);
		return sb.toString();
	}
	
}
