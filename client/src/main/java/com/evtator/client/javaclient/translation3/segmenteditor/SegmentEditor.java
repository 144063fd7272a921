/*
 * Defines the contract for a segment editor: it exposes a Swing component and its text pane, takes
 * content as an ElementContentNode, and reports and resets an uncommitted-changes state.
 */
package com.evtator.client.javaclient.translation3.segmenteditor;

import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.textediting.ETextPane;

import javax.swing.JComponent;

public interface SegmentEditor {
    public JComponent getComponent();
    
    public ETextPane getEditPane();
    
    public boolean hasUncommittedChanges();
    
    public void setUnchanged();
    
    public void setContent(ElementContentNode content);
}
