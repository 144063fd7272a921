package com.evtator.client.support.serveractions;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.exception.UserCancelledException;
import com.evtator.support.xml.AXml;

/**
 * Handler for the different server-action client commands. The handler
 * is called from the {@link ServerActionAction#executeClientAction}.
 * This class is there to easily customize the behavior for a project.
 */
public abstract class ServerActionHandler
{
	/** The CommandName for this handler. Read only. */
	protected final String commandName;
	/** The Action for this handler. Read only. */
	protected final Action action;
	
	/** Convenience value for the current command key. */
	protected String cmdKey;
	/** Convenience value for the current command xml. */
	protected AXml cmdXml;
	/** Convenience value for the current used sub command xml. */
	protected AXml currentCmdXml;

	
	/**
	 * Called by the application's handler factory for one action and command; the fields then stay
	 * fixed for the handler's lifetime.
	 */
	protected ServerActionHandler(String commandName, Action action)
	{
		this.commandName = commandName;
		this.action = action;
	}
	
	/**
	 * Called when the action has finished executing.
	 */
	protected void dispose()
	{
	}
	
	/**
	 * Method to execute the client command for upload.
	 */
	public abstract AXml upload() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command for download.
	 */
	public abstract AXml download() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to showMessage.
	 */
	public abstract AXml showMessage() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to showDialog. The dialog
	 * content is defined in the form.xml from the command xml.
	 * The result data (maybe changed UI settings, changes to the content) returnd
	 * from the dialogHandler are put in the field values of the returned xml.
	 */
	public abstract AXml showDialog(String title) throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to showAssetDialog. The form.xml 
	 * contains the registered data asset(s) to be modified.
	 * The result data (maybe changed asset data) returned
	 * from the dialogHandler are put in the field value of the returned xml.
	 */
	public abstract AXml showAssetDialog() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to start a asset query.
	 */
	public abstract AXml assetQuery() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to start a asset query in a tab.
	 */
	public abstract AXml assetQueryTab() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to start an application.
	 */
	public abstract AXml exec() throws Exception, UserCancelledException;
	/**
	 * Method to execute the client command to show an URL in the browser.
	 */
	public abstract AXml showURLInBrowser() throws Exception, UserCancelledException;


	/**
	 * Package-private so only ServerActionAction sets the context, once before each client call;
	 * the fields then hold that call's data.
	 */
	void setContextData(String cmdKey, AXml cmdXml, AXml currentCmdXml)
	{
		this.cmdKey = cmdKey;
		this.cmdXml = cmdXml;
		this.currentCmdXml = currentCmdXml;
	}
}
