package com.evtator.client.support.applet.contenteditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;

import java.util.List;

/**
 * Provides information about a mimetype-specific content handling for an asset editor.
 */
public interface ContentEditorType {
	//
	// Static
	//
	
	// Commonly needed attributes
	public final String ATTR_WORD_COUNT = "word_count";
	/**
	 * Attribute names shared by content editor types.
	 */
	public final String ATTR_CHAR_COUNT = "char_count";
	/**
	 * DTD identifiers kept with the content.
	 */
	public final String ATTR_DTD_PUBLIC_ID = "dtd-publicid";
	public final String ATTR_DTD_SYSTEM_ID = "dtd-systemid";

	
	//
	// ContentEditorType implementation
	// 
	
	/**
	 * Returns this ContentEditorType's unique ID.
	 * 
	 * @return never <code>null</code>
	 */
	public String getID();
	
	/**
	 * Returns name of the MIME type this ContentEditorType applies to.
	 * 
	 * @return never <code>null</code>
	 */
	public String getMimetypeName();
	
	/**
	 * Indicates whether this ContentEditorType instance holds any changes do not persisted so far. 
	 * Must return true, if an editor component associated with this type got changed; otherwise false.
	 * 
	 * @return true, if an editor component associated with this type got changed; otherwise false
	 */
	public boolean isChanged();
	
	
	/**
	 * Returns the content that will be exported from this asset editor.
	 * 
	 * @param reset
	 * @return the exported content or <code>null</code> if this asset editor would put nothing after a "save"
	 * @throws ContentNotValidException if this editor rely on some <em>well-formed</em>/<em>valid</em> content and 
	 *             its content is not in that state
	 */
	public ElementTreeNode getContentForExport(boolean reset) throws ContentNotValidException;

	/**
	 * Instructs this editor to commit its pending changes to its underlying document.
	 */
	public void handleCommit();
	
	/**
	 * Gets this editor's internal <code>EditorComponent</code> for the given <em>in memory</em> contents.
	 * 
	 * @param isOriginal
	 * @param content the content to edit
	 * @return never <code>null</code>.
	 */
	public EditorComponent createEditorComponent(boolean isOriginal, String content);

	
	/**
	 * Returns child asset infos listed inside these edit content.
	 * @return never <code>null</code>
	 */
	public abstract List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos();
	
	/**
	 * Returns the application name of this editor type.
	 * 
	 * @return A <code>String</code> instance. Never <code>null</code>.
	 */
	public String getAppName();
	
	
	// 
	// Inner types
	//
	
	public class ContentNotValidException extends Exception {
	}
}
