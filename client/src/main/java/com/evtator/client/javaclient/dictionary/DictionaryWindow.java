/*
 * Frame that looks up a term in the dictionary and shows the matches in an XML editor. The editor
 * works on one document: an xml element holding the param element, whose attributes carry the
 * search term and languages, plus a terms element. setParams writes those attributes, search runs
 * a DictionaryQueryAction with a progress dialog, and on completion setQueryResult rebuilds the
 * terms element from the result. init must run before setParams, search or setQueryResult, because
 * all three use the editor it creates. lookup ties these steps together and reuses one registered
 * window.
 */
package com.evtator.client.javaclient.dictionary;

import com.evtator.client.support.action.Action;
import com.evtator.client.support.action.ActionData;
import com.evtator.client.support.action.ActionManager;
import com.evtator.client.support.action.ActionStateListener;
import com.evtator.client.support.action.Progress;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTableGenerator;
import com.evtator.client.support.data.FilteredCachedTables;
import com.evtator.client.support.dictionary.DictionaryQueryAction;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.DefaultActionStateListener;
import com.evtator.client.uisupport.application.DefaultProgressDialog;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.application.WindowRegistry;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.util.Map;

/**
 * Window showing dictionary lookup results.
 */
public class DictionaryWindow extends AbstractWindow
{
    /**
     * Hides the superclass constant of the same name, hence the suppressed warning.
     */
    @SuppressWarnings("hiding")    
    private static final String WINDOW_KEY = "dictionary-window";

    private XMLEditor xmlEditor;
    
    /**
     * Created with the instance, so the getters work before init, which then appends this element
     * to the editor content.
     */
    private AXml searchParam = AXml.createElement("param");
    private AXml xmlEditorContent;
    

    public DictionaryWindow()
    {
        super(WINDOW_KEY);
    }
    
    @Override
    protected WindowImpl createWindowComponent()
    {
        return new FrameImpl(this);
    }

    @Override
    protected void init(Map<String, Object> createParams)
    {
        // The content has the shape <xml><param/><terms/></xml>, and createXmlEditor below reads
        // this field, so it must be built first.
        xmlEditorContent = AXml.createElement("xml");
        xmlEditorContent.appendChild(searchParam);
        xmlEditorContent.appendChild(AXml.createElement("terms"));
        
        xmlEditor = createXmlEditor();
        getMainPane().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
    }


    /** Shows the dictionary window with the search parameters set. */
    public static void lookup(ApplicationSession appSession, String searchTerm, String inLanguage, String outLanguage) throws XMLEditorException
    {
        // Reuses the registered window if one exists, so repeated lookups update a single frame
        // instead of opening new ones.
        DictionaryWindow dictionaryWindow = WindowRegistry.getWindow(DictionaryWindow.class);
        if (dictionaryWindow == null)
        {
            dictionaryWindow = new DictionaryWindow();
            dictionaryWindow.initWindow();
        }
        dictionaryWindow.setParams(searchTerm, inLanguage, outLanguage);
        dictionaryWindow.search();
        dictionaryWindow.showWindow();
    }

    
    /** Gets search term */
    public String getSearchTerm()
    {
        return searchParam.get("@search-term", "");
    }

    /** Gets input language */
    public String getInLanguage()
    {
        // Falls back to "en" when the attribute is absent, just as getOutLanguage falls back to
        // "de".
        return searchParam.get("@in-language", "en");
    }
    
    /** Gets output language */
    public String getOutLanguage()
    {
        return searchParam.get("@out-language", "de");
    }

    /** Sets search parameters and rebuilds periphery */
    public void setParams(String searchTerm, String inLanguage, String outLanguage)
    {
        // A null argument keeps the earlier value: setParams("house", null, null) changes only the
        // term, so a window whose languages were never set still searches from en to de.
        if (searchTerm != null) searchParam.put("@search-term", searchTerm);
        if (inLanguage != null) searchParam.put("@in-language", inLanguage);
        if (outLanguage != null) searchParam.put("@out-language", outLanguage);
        xmlEditor.rebuildAll();
    }
    

    
    public void search()
    {
        // Ends any edit in progress before the parameters are read for the query.
        xmlEditor.stopEditing();

        Action dictionaryQueryAction = new DictionaryQueryAction(appSession, getSearchTerm(), getInLanguage(), getOutLanguage());
        Progress progressListener = new DefaultProgressDialog(appSession, getWindowComponent(), null, null, dictionaryQueryAction);
        ActionStateListener actionStateListener = 
            new DefaultActionStateListener(this, logger)
            {
                public void stateChanged(Action action, Action.ActionState newState)
                {
                    // Only complete states are handled; other state changes skip even the
                    // superclass handling. The result uses just the first content element.
                    if (newState.isCompleteState())
                    {
                        super.stateChanged(action, newState);
                        ActionData data = action.getResultData();
                        AXml contentXml = data.getContentXml()[0]; // the first content
                        setQueryResult(contentXml);
                    }
                }
            };
        ActionManager.execute(dictionaryQueryAction, progressListener, actionStateListener);
    }


    /** Sets the query result to the xml editor (periphery). */
    public void setQueryResult(AXml input)
    {
        AXml terms = AXml.createElement("terms");
        
        AXml term = AXml.createElement("term");
        // The main translation, when present, comes first with a fixed relevance of 1.0. For
        // example, a trans-unit with a target and two alt children yields three term elements,
        // with the main one first.
        String target = input.get("trans-unit.target");
        if (target != null)
        {
            term.setAttr("source", input.get("trans-unit.source"));
            term.setAttr("target", target);
            term.setAttr("id", input.get("trans-unit.source@id"));
            term.setAttr("relevance", "1.0");
            term.setAttr("domain", input.get("@domain"));
            terms.appendChild(term);
        }
        
        // Each alt node keeps its own relevance attribute, while the domain of every term comes
        // from the root of the input.
        for (AXml node: input.find("trans-unit").findAll())
        {
            if (node.getNodeName().equals("alt"))
            {
                term = AXml.createElement("term");
                term.setAttr("source", node.get("source"));
                term.setAttr("target", node.get("target"));
                term.setAttr("id", node.get("source@id"));
                term.setAttr("relevance", node.get("@relevance"));
                term.setAttr("domain", input.get("@domain"));
                terms.appendChild(term);
            }
        }

        // Replacing the terms element and rebuilding makes the editor show the new list, and
        // earlier results are discarded.
        xmlEditorContent.find("terms").replace(terms);
        xmlEditor.rebuildAll();
    }
    
    
    /**
     * Creates the dictionary window's xml editor.
     * @return XMLEditor
     * @throws XMLEditorException if creating the XMLEditor fails.
     */
    private XMLEditor createXmlEditor() throws XMLEditorException
    {
        // include all domains of the configuration
        DomainAccess[] domainAccesses = appSession.getPParty().getAllDomains();
        CachedTableGenerator cachedTables = appSession.getCachedTableGenerator();
        FilteredCachedTables filteredCachedTables = appSession.getFilteredCachedTableGenerator(domainAccesses, false, false);
        AXml editorDef = appSession.getDialogDefinitionXml();
        // Uses the dialog-dictionary editor definition with the session's cached tables, tables
        // filtered to all configured domains, and xmlEditorContent as its only document.
        XMLEditor xmlEditor = AbstractUIApplication.getInstance().createXMLEditor(this, "dialog-dictionary", editorDef, new AXml[] { xmlEditorContent }, cachedTables, filteredCachedTables, null, false);
        xmlEditor.init();
        return xmlEditor;
    }


    /** @return XMLEditor */
    public XMLEditor getXmlEditor()
    {
        return xmlEditor;
    }

    
    protected boolean hasStatusPanel()
    {
        return false; // dictionary does not have a status panel
    }
}
