/*
 * Provides the properties editor for a link node: a left-aligned row with a localized caption and
 * an AssetLabel that is given the content handler, the document, this pane and the read-only flag.
 * setup records the node being edited and then refreshes the label; getDocument and
 * getStructureNode expose the fixed document and the last node passed to setup.
 */
package com.evtator.client.javaclient.contenteditor.assetplacements;

import com.evtator.client.support.applet.structureeditor.PropertiesEditor;
import com.evtator.client.support.applet.structureeditor.impl.StructureNode;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.application.ApplicationSession;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class LinkPropertiesPane extends JPanel implements PropertiesEditor
{
    private final StructuredDocument document;
    private StructureNode structureNode;

    private JLabel label;
    private AssetLabel assetLabel;

    public LinkPropertiesPane( StructuredDocument document, boolean readOnly, AssetRefContentHandler contentHandler)
    {
        super( new FlowLayout( FlowLayout.LEFT));
        this.document = document;

        String labelText = ApplicationSession.getSession().getLocalizedString( "incopy-editor-link-handler-label"); 
        label = new JLabel( labelText);
        assetLabel = new AssetLabel( contentHandler, document, this, readOnly);
        // The dash is shown only until setup refreshes the label.
        assetLabel.setText("-");

        add( label);
        add( assetLabel);
    }

    public void setup( StructureNode node)
    {
        // The node is stored first, so getStructureNode already returns the new node while
        // assetLabel.setup runs.
        structureNode = node;
        assetLabel.setup();
    }

    public StructuredDocument getDocument()
    {
        return document;
    }

    public StructureNode getStructureNode()
    {
        return structureNode;
    }
}
