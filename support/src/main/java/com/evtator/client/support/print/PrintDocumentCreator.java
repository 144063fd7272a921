package com.evtator.client.support.print;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.application.AppService;

/**
 * Creates a {@link PrintDocument} for an action.
 */
public interface PrintDocumentCreator extends AppService {
	
	/**
	 * Creates a PrintDocument for the given action.<br>
	 * @param action The Action.
	 * @param forPrintJob Whether the PrintDocument is prepared for a print job.
	 * @return PrintDocument
	 */
	public PrintDocument createPrintDocument(Action action, boolean forPrintJob);

}
