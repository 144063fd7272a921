/*
 * Defines what a preview controller reads from the editing side: the asset being edited, its
 * supported preview types and settings, and its current content as XML. getPreviewContent can
 * throw when the content is not valid, and callers turn that into a user message. publisher gives
 * the channel for editor notifications.
 */
package com.evtator.client.javaclient.incopyeditor.preview;

import com.evtator.client.javaclient.collection.preview.CollectionPreviewPanel;
import com.evtator.client.support.applet.contenteditor.ContentEditorType;
import com.evtator.client.support.applet.contenteditor.EditorNotification;
import com.evtator.client.support.applet.misc.Publisher;
import com.evtator.client.support.applet.util.PropertySet;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.support.xml.AXml;

import java.util.EnumSet;

public interface ContentPreviewModel extends AppService {

    public EnumSet<CollectionPreviewPanel.Type> getSupportedPreviewTypes();
    public PropertySet getPropertySet();

    /**
     * The reference that controllers pass along with the content when they build a preview or PDF.
     */
    public AssetRef getAssetRef();
    public boolean isReadOnly();

    /**
     * @return Fields preferences parent element.
     */
    public AXml getPreferencesParentElement();

    /**
     * @return InCopy XML.
     */
    public AXml getPreviewContent() throws ContentEditorType.ContentNotValidException;

    /**
     * @return The selected asset element idx.
     */
    public int selectedAssetElementIdx();

    /**
     * @return The model publisher.
     */
    public Publisher<EditorNotification> publisher();
}
