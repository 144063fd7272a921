package com.evtator.client.support.rmi;

import com.evtator.support.rmi.RMIClientType;

import java.io.File;

/**
 * Provide different methods to give information about the rmi connected environment.
 */
public interface RMIEnvironment {

	/** Return the location of the hosts.xml file for this environment. */
	public File getHostsXmlFile(boolean forWrite);

	/** Return the current client type of the application. */
	public RMIClientType getClientType();

	/** Return the current client version. */
	public String getClientVersion();

	/** Callback after logout. */
	public void logoutCallback(String hostname);

	/** Return the debug level of server logging. */
	public String getServerLogginLevelStr();

	/** Caller is just informed that there was a server invoked log. */
	public void serverLog(String log);
	
	/** Return the auto login file inside the client work directory. */
	public File getAutoLoginFileInWorkingDir(String filename);
	
	/** Return the auto login file at the default location. */
	public File getAutoLoginFile(String filename, boolean forWrite);
}
