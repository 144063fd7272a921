/*
 * Builds a new translation memory entry for the current target and saves it only after the user
 * confirms a modal dialog. The dialog type, the root element name and the id attribute are all
 * looked up in maps keyed by the view controller's current target. When a row is selected, the new
 * entry takes that row's id and original text, and only languages not yet saved for that id are
 * offered. Before saving, the XML is stamped with the user and date and marked new through DXml.
 */
package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * Creates a new translation memory entry.
 */
public class TranslationMemoryCreateUIAction extends TranslationMemoryChangeUIAction {

    public TranslationMemoryCreateUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {

        XMLDialogDescription desc = new XMLDialogDescription();
        TranslationMemoryUtil.Target target = windowDockableComp.getViewController().getCurrentTarget();
        desc.type = editDialogNamesMap.get(target);
             
        AXml newXml = new CXml (TranslationMemoryUtil.newChildNodeNamesMap.get(target));
        newXml.put("@addnew", "true");

        String id = TranslationMemoryUtil.idNamesMap.get(target);
        
        //If a row is selected, check which languages already exist for its id
        // and provide only not existing languages for creation
        AXml localesXml = null;
        if (selected != null && selected.length > 0) {
            AXml contentXml = windowDockableComp.getViewController().getContentXmlForEdit(true);
            // keep reference to original entry for save
            newXml.put(id, contentXml.get(id));
            // Copying the selected row's id and original text ties the new XML to that existing
            // entry, so it is added as another language of it.
            newXml.put("@original_text", contentXml.get("@original_text"));
            desc.content = new AXml[] { newXml };
            localesXml = windowDockableComp.getViewController().createLocalesXml(contentXml.get(id));
            // check count of unsaved languages to create. If all languages already are saved, show error
            int countLocales = localesXml.count("locale");
            // A count of 0 means every language already has a translation for this id, so the
            // action shows an error and stops without opening the dialog.
            if(countLocales == 0) {
                DialogFactory.showErrorDialog(appSession.getLocalizedString("info"), appSession.getLocalizedString("translationmemory-all-translations-existed"), null);
                return;
            }          
            desc.title = appSession.getLocalizedString("translationmemory-create-new-entry_withid", contentXml.get(id));
        } else {
            desc.content = new AXml[] { newXml };
            // With no selection, the locales XML is built without an id, and the title shows no
            // id.
            localesXml = windowDockableComp.getViewController().createLocalesXml();
            desc.title = appSession.getLocalizedString("translationmemory-create-new-entry");
        }

        desc.cachedTableGenerator = appSession.getCachedTableGenerator();

        DomainAccess[] domains = appSession.getPParty().getAllDomains();
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, true, false);

        desc.isModal = true;
        desc.owner = window.getWindowComponent();
        
        // newXml is the dialog content and is what gets saved after OK; a cancel returns without
        // saving anything.
        boolean isOk = TranslationMemoryEntryXMLDialog.showDialog(desc, localesXml);
        if (!isOk) return;
        newXml.setAttr("modified_by", appSession.getUserID());
        newXml.setAttr("modified_date", new Date());
        // The modified_by and modified_date attributes are set only after confirmation, and the
        // XML is flagged new before it goes to saveModifiedXml.
        DXml.setNew(newXml, true);
        windowDockableComp.getViewController().saveModifiedXml(newXml);
    }

    @Override
    public boolean calculateEnabledState() {
        if(windowDockableComp == null || windowDockableComp.getViewController() == null ) 
            return false;
        //Action is enabled when:
        //  At least two languages exists 
        if(windowDockableComp.getViewController().languegesCount() <= 1)
            return false;
        
        // More than one selected row disables creation because the id to extend would be
        // ambiguous; zero rows or one row is allowed.
        if(selected != null && selected.length > 1)
            return false;
        
        return true;
    }
}
