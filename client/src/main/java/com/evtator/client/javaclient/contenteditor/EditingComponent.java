/*
 * Contract for the Swing editor that a ContentType creates. It exposes the edited XML and its
 * validity and change state, child asset placements, undo and redo through HasUndoRedoHandler,
 * find actions, zoom, preferences and disposal. SaveTask reads the content with getContent(false)
 * when saving and reports the result through showNotification.
 */
package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.javaclient.incopyeditor.ContentSelectionImpl;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.var.Var;
import com.evtator.client.support.applet.structureeditor.CustomContentHandler;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.HasUndoRedoHandler;
import com.evtator.client.uisupport.application.WindowEditActions;
import com.evtator.support.xml.AXml;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public interface EditingComponent extends HasUndoRedoHandler, Disposable {

    public Var<Float> getScaleOption();

    /**
     * SaveTask passes false for checkVersion when it takes the content to save.
     */
    public AXml getContent(boolean checkVersion);

    public AssetRef getTempAssetRefOpt();

    public List<CustomContentHandler.ChildAssetInfo> getChildAssetInfos();

    public void fixAssetPlacements(AssetRef assetRef);

    public StatisticsInfo getStatisticsInfo();

    public JComponent getSwingComponent();

    public boolean checkContent();

    public boolean isAllowInvalidContent();

    public boolean isChanged();

    public void handleCommit();

    public void stopEditing();

    public void addContentChangeListener(ContentEditorChangeListener listener);

    public void removeContentChangeListener(ContentEditorChangeListener listener);

    public ContentSelectionImpl getContentSelection();

    public WindowEditActions getWindowEditActions();

    public void savePreferences(AXml pref);

    public void handleAssetChanged();

    public void mergeMetadata(AssetRef ref);

    public void handleUserPreferencesChanged();

    public void createTempAssetRef(AssetRef assetRef);

    /**
     * Returns whether the editor could show the message itself. When it returns false, SaveTask
     * shows the message in the window status text for 5000 ms instead.
     */
    public boolean showNotification(String message);

    public Action getFindAction();
    public Action getFindNextAction();
    public Action getFindPreviousAction();
}
