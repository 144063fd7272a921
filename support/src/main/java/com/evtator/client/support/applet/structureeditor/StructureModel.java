/*
 * Holds the state one structure editor shares: the edit definition, content locale, optional
 * preferences, the structured document with its undo/redo buffer, and the host context. The
 * constructor builds the document around the undo buffer and caches the defined element names.
 * init must then be called to bind the document to this model and load content, creating an empty
 * root element when none is given. isValidElementName accepts any name when noDTD is set, and
 * otherwise only defined names or the xinclude element name.
 */
package com.evtator.client.support.applet.structureeditor;

import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.structureeditor.impl.DocumentStatistics;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StatisticsInfo;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.structureeditor.impl.StructuredDocument;
import com.evtator.client.support.applet.structureeditor.impl.TextContentManager;
import com.evtator.client.support.applet.translationeditor.TranslationEditorModel;
import com.evtator.client.support.applet.undoredo.UndoRedoBuffer;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StructureModel implements TranslationEditorModel {
    
    private final StructureEditDef editDef;
    private final Locale contentLocaleOpt;
    private final ElementTreeNode prefsOpt;

    private final StructuredDocument document;

    private final UndoRedoBuffer undoRedoManager = new UndoRedoBuffer();
	private final Set<String> elementNameSet;

	private final String xincludeElementName; 
	private StructureEditorContext context;
	private boolean noDTD;
    
    public StructureModel(StructureEditDef editDef, TextContentManager textContentManager, 
    		Locale contentLocaleOpt, ElementTreeNode prefsOpt) {

        this.editDef = editDef;
        this.contentLocaleOpt = contentLocaleOpt;
        this.prefsOpt = prefsOpt;

        // The document gets the same buffer that getUndoRedoBuffer returns, so both share one undo
        // history.
        this.document = new StructuredDocument(undoRedoManager, textContentManager);

        // The names are copied into a set for constant-time lookups; duplicate names collapse into
        // one entry.
        elementNameSet = new HashSet<String>();
        for (String elementName : editDef.getElementNames()) {
            elementNameSet.add(elementName);            
        }
        
        // With no configured prefix this gives "xi:include"; a configured prefix "x" would give
        // "x:include".
        xincludeElementName = editDef.getOption(StructureEditDef.OPTION_KEY_XINCLUDE_NS_PREFIX, "xi") 
    			+ ":include";     
    }

    public void init(ElementContentProvider content) {
    	// Binds the document to this model before any content is loaded into it.
    	this.document.init(this);
        if (content == null) {
            // Without content the document starts as a single empty element named after the edit
            // definition's root element.
            content = new ElementContentNode(this.editDef.getRootElementName());
        }
        document.setContentImpl(content, true);
    }
    
    public void setContext(StructureEditorContext context) {
    	this.context = context;
    }
    
    public StructureEditorContext getContext() {
    	return context;
    }
    
    public void setNoDTD(boolean noDTD) {
		this.noDTD = noDTD;
	}
    
    public boolean isNoDTD() {
    	return noDTD;
    }

    public StructureEditDef getEditDef() {
        return editDef;
    }

    public Locale getContentLocaleOpt() {
        return contentLocaleOpt;
    }
    
    public ElementTreeNode getPrefsOpt() {
		return prefsOpt;
	}

    public StructuredDocument getStructuredDocument() {
        return document;
    }

    public UndoRedoBuffer getUndoRedoBuffer() {
        return undoRedoManager;
    }

	public boolean isValidElementName(String elementName) {
		
		// For example, "para" passes if it is defined, "xi:include" passes under the default
		// prefix, and with noDTD set even an unknown name passes.
		boolean isValid = noDTD || elementNameSet.contains(elementName) || xincludeElementName.equals(elementName);
		
		return isValid;
	}
	
	public StatisticsInfo createStatisticsInfo() {
		// Each call creates a new statistics object over the live document.
		return new DocumentStatistics(document);
	}
}
