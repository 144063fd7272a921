/*
 * Opens the one selected translation memory entry in a modal dialog whose type depends on the
 * current target. It saves the entry through the view controller only when the user confirms. The
 * content XML comes from getContentXmlForEdit with false, unlike the create action, which passes
 * true. The title shows the entry id and the language name found for its locale attribute. After
 * OK, DXml is attached and the user and date are stamped before saving.
 */
package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.uisupport.application.AppWindow;
import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.DXml;

import java.awt.event.ActionEvent;
import java.util.Date;

/**
 * Edits the selected translation memory entry.
 */
public class TranslationMemoryEditUIAction extends TranslationMemoryChangeUIAction {

    public TranslationMemoryEditUIAction(ApplicationSession appSession, AppWindow window, AXml actionXml) {
        super(appSession, window, actionXml);
    }

    @Override
    public void uiActionPerformed(ActionEvent event) throws Exception {
        XMLDialogDescription desc = new XMLDialogDescription();
        TranslationMemoryUtil.Target target = windowDockableComp.getViewController().getCurrentTarget();
        desc.type = editDialogNamesMap.get(target);

        AXml contentXml = windowDockableComp.getViewController().getContentXmlForEdit(false);
        desc.content = new AXml[] { contentXml };
        desc.cachedTableGenerator = appSession.getCachedTableGenerator();

        DomainAccess[] domains = appSession.getPParty().getAllDomains();
        desc.filteredCachedTableGenerator = appSession.getFilteredCachedTableGenerator(domains, true, false);
        desc.isModal = true;
        desc.owner = window.getWindowComponent();

        CachedTable<LanguageDef> dicts = appSession.getCachedTables().getTable(LanguageDef.class);
        String locale = contentXml.getAttr("locale");
        // Unlike the create action, the locales XML here is built without an entry id.
        AXml localesXml = windowDockableComp.getViewController().createLocalesXml();
        
        // The locale attribute is used as a LanguageDef key; if no definition is found, the raw
        // locale string is shown in the title instead of a name.
        LanguageDef langDef = dicts.getEntry(LanguageDef.newPk(locale));
        if (langDef != null) {
            locale = langDef.getName();
        }
        desc.title = appSession.getLocalizedString("transdict-edit-language-entry", locale, contentXml.get("@id"));
        boolean isOk = TranslationMemoryEntryXMLDialog.showDialog(desc, localesXml);
        if (!isOk) return;
        // These steps run only after OK: DXml is attached to the edited XML before the
        // modification attributes are set and the XML is saved.
        DXml.attachDXml(contentXml);
        contentXml.setAttr("modified_by", appSession.getUserID());
        contentXml.setAttr("modified_date", new Date());
        windowDockableComp.getViewController().saveModifiedXml(contentXml);
    }

    @Override
    public boolean calculateEnabledState() {
        // Exactly one selected row is required because the dialog edits a single content XML.
        return (selected == null) ? false : selected.length == 1;
    }
}
