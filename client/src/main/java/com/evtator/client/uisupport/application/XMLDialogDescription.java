package com.evtator.client.uisupport.application;

import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.uisupport.xmleditor2.XMLWidgetFactory;
import com.evtator.support.xml.AXml;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

public class XMLDialogDescription {
    public String type;
    public String key;
    public String permissionKey;
    public String title;
    /**
     * Dialogs are modal unless this is cleared.
     */
    public boolean isModal = true;

    public AXml editorDef;

    /**
     * Additional content to put into this dialog.
     */
    public AXml[] content;

    public CachedTableGenerator cachedTableGenerator;
    public CachedTableGenerator filteredCachedTableGenerator;

    public Window owner;

    /** preferred width */
    public int defaultWidth = 0;
    /** preferred height */
    public int defaultHeight = 0;

    /**
     * If true a readonly editor is used, e.g. all fields are in "disabled" state. Default false.
     */
    public boolean readonly = false;

    /**
     * If true a validating editor is used. Default true.
     */
    public boolean validating = true;

    /** Map of named widget factories of the parent window. */
    public Map<String,XMLWidgetFactory> widgetFactories;

    /**
     * Starts empty and mutable, so content can be put into named slots without a null check.
     */
    public Map<String, AXml[]> slots = new HashMap<String, AXml[]>();
}
