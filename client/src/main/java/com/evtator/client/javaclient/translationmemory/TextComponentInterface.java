package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.translation3.segmenteditor.SegmentEditorFormatter;
import com.evtator.client.support.translation3.segmenteditor.SegmentEditorParser;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/** 
 * Interface for a text component, giving access to the underlying Swing component,
 * its document and the segment editor parser and formatter.
 */
public interface TextComponentInterface {

    public abstract JTextComponent getTextComponent();

    /**
     * May throw because an implementation can need conversion between the document and the segment
     * markup.
     */
    public abstract String getText() throws Exception;

    public abstract Font getDefaultFont();

    /**
     * May throw for the same reason as getText, when the string cannot be turned into document
     * content.
     */
    public abstract void setText(String string) throws Exception;

    public abstract JComponent getSwingComponent();

    public abstract Document getDocument();

    public abstract void setDocument(Document document);

    /**
     * Parser and formatter belong to the segment editor and go with the document returned by
     * getDocument.
     */
    public abstract SegmentEditorParser getParser();

    public abstract SegmentEditorFormatter getFormatter();

    public abstract void setLineWrap(boolean lineWrap);

}
