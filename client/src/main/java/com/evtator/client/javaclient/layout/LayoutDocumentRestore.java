/*
 * Contract for a saved document state that can be put back after a layout operation fails, with
 * the restore action code selecting how. restore may throw LayoutException or
 * UserCancelledException, and restoreNoEx declares no exception.
 */
package com.evtator.client.javaclient.layout;

import com.evtator.client.javaclient.layout.docmodel.LayoutDocument;
import com.evtator.client.support.exception.UserCancelledException;

/** To restore doc 
  */
public interface LayoutDocumentRestore {

	/**
	 * Codes for the restoreAction passed to saveDocumentForRestore and read back with
	 * getRestoreAction.
	 */
	public static final int RESTORE_ACTION_CLOSE = 0;
	public static final int RESTORE_ACTION_REVERT_TO_LAST_SAVED = 1;
	public static final int RESTORE_ACTION_REVERT_TO_COPY = 2;
	public static final int RESTORE_ACTION_REVERT_TO_ORIGINAL_FILE = 3;
	public static final int RESTORE_ACTION_SAVE_AT_TEMP_FOLDER = 4;
	
	public LayoutDocument getDocument();
	public void setDocument(LayoutDocument document);
	public int getRestoreAction();
	public void restore() throws LayoutException, UserCancelledException;
	void restoreNoEx();
	
}
