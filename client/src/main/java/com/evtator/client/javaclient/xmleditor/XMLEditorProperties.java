package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.javaclient.contenteditor.assetplacements.ChildAssetRelUpdater;
import com.evtator.client.support.applet.structureeditor.StructureEditor;
import com.evtator.client.support.applet.util.Key;
import com.evtator.client.support.transformation.TransformationDefs;

import java.util.Map;

/**
 * Defines key property identifiers used to attach extended properties to the context object of an
 * xml editor widget.
 */
public class XMLEditorProperties
{
    /**
     * The name given to each key differs from the constant name in some cases; the key name is the
     * one actually in use.
     */
    public static final Key<ChildAssetRelUpdater> CHILD_REL_UPDATER = Key.create("CHILD_REL_UPDATER");
    /**
     * This key is named ACCESS_METHOD_DEFS although the constant says transformation defs; code
     * that looks it up by name must use ACCESS_METHOD_DEFS.
     */
    public static final Key<TransformationDefs> PROPERTY_TRANSFORMATION_DEFS = Key.create("ACCESS_METHOD_DEFS");
    public static final Key<Map<Object, StructureEditor>> PROPERTY_STRUCTURE_EDITOR_MAP = Key.create("STRUCTURE_EDITOR_MAP");
}
