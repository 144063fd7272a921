package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.util.CallBack;
import com.evtator.client.support.application.AppService;

/**
 * ContentEditor Preview Interface
 * 
 */
public interface ContentEditorPreviewComponentInterface extends AppService {
	
	/**
	 * @return true if showPreview can be called successfully.
	 */
	boolean isPreviewPossible();
	
	/**
	 * @param openPDF if true pdf will be started by external viewer
	 * @param callBack preview finished callback
	 */
	void showPreview( boolean openPDF, CallBack<Void> callBack);
	
}
