package com.evtator.client.javaclient.contenteditor;

import com.evtator.client.support.applet.structureeditor.StructureEditorContext;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;

/**
 * Context resolver that can be used to create jstructure editor context from an XML widget.
 *
 */
public interface StructureEditorContextResolver {
    /**
     * Key under which a resolver is registered and looked up.
     */
    Key<StructureEditorContextResolver> KEY_CONTEXT_RESOLVER = Key.create("StructureEditorContextResolver");

    /** Create a {@link StructureEditorContext} for the given widget.
     * This also should set the widget context to the same instance of StructureEditorContext
     *
     * @param xmlWidget the XML widget
     * @return a structure editor context
     */
    StructureEditorContext getContext(XMLWidget xmlWidget);
}
