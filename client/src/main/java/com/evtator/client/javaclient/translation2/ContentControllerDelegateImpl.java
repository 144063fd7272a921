/*
 * Connects the translation content pane to a Translation2Component. Commands arrive as element
 * tree nodes, are converted to content XML, run against the component's model via
 * Translation2Util, and converted back into a node. The other callbacks are forwarded: task
 * scheduling and UI action refresh go to the component, and spell checking is installed per asset
 * language. A failure to load perfect matches shows a message and force-closes the window. A
 * translation memory entry opens the terminology list for its target segment.
 */
package com.evtator.client.javaclient.translation2;

import com.evtator.client.javaclient.translationlist.TranslationTerminologyListWindow;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.misc.WindowTask;
import com.evtator.client.support.applet.structureeditor.StructureEditPane;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingTextEditorService;
import com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate;
import com.evtator.client.support.applet.translation2contentpane.TranslationMemoryEntry;
import com.evtator.client.support.application.AppWindowBase;
import com.evtator.client.support.incopyeditor.SpellCheckingServiceImpl;
import com.evtator.client.support.misc.CXmlContentConversion;
import com.evtator.client.support.translation2.Translation2Util;
import com.evtator.client.uisupport.util.DialogFactory;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.xml.AXml;

public class ContentControllerDelegateImpl implements TranslationContentControllerDelegate {

    /**
     * This is the only state; every method dereferences it, so the constructor must receive a
     * non-null component.
     */
    private Translation2Component component;

    public ContentControllerDelegateImpl(Translation2Component component) {
        this.component = component;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#performCommand(com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate.Command, com.evtator.client.support.applet.misc.ElementTreeNode)
     */
    public ElementTreeNode performCommand(Command cmd, ElementTreeNode paramNode) throws Exception {
        AXml paramXml = CXmlContentConversion.createCXml(paramNode);
        // The command runs against the component's current model, so the result reflects whatever
        // asset that model holds at this moment.
        AXml resultXml = Translation2Util.performCommand(cmd, paramXml, component.getModel());
        // A null result is passed on as a null node rather than being converted.
        if (resultXml == null) return null;
        return CXmlContentConversion.getCXmlElementTreeNode(resultXml);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#scheduleTask(com.evtator.client.support.applet.misc.WindowTask)
     */
    public void scheduleTask(WindowTask task) {
        component.scheduleTask(task);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#handleCommit()
     */
    public void handleCommit() {
        // A commit changes what the dialog's actions allow, so the component refreshes them.
        component.updateUIActionsInEDT();
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#handleLoadPerfectMatchesFailure()
     */
    public void handleLoadPerfectMatchesFailure() {
        String title = component.getSession().getLocalizedString("error");
        String message = component.getSession().getLocalizedString("translation2-must-close-window");
        // The dialog is parented to the controller's window component, so it appears over the
        // translation window before that window closes.
        DialogFactory.showInfoDialog(title, message, component.getController().getWindowComponent());

        AppWindowBase.CloseParameters closeParameters = new AppWindowBase.CloseParameters();
        // The window is closed with force set, since the user was just told it cannot stay open.
        closeParameters.force = true;
        component.getAppWindow().close(closeParameters);
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#installSpellChecker(com.evtator.client.support.applet.structureeditor.StructureEditPane, java.lang.String)
     */
    @Override
    public void installSpellChecker(StructureEditPane editPane, String assetLanguage) {
        // A null service means no spell-checking locale is defined for the asset language; the
        // pane is then left without a checker.
        SpellCheckingServiceImpl service = SpellCheckingServiceImpl.createIfSpellCheckingLocaleDefined(assetLanguage);
        if (service != null) {
            editPane.install(new SpellCheckingTextEditorService(editPane, service, assetLanguage));
        }
    }

    /* (non-Javadoc)
     * @see com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate#showTranslationMemoryEntry(com.evtator.client.support.applet.translation2contentpane.TranslationMemoryEntry, java.lang.String)
     */
    @Override
    public void showTranslationMemoryEntry(TranslationMemoryEntry entry, String assetLanguage) {
        // The asset language code is the key into the session's cached language table; its TM
        // locale filters the terminology list.
        LanguageDef languageDef = component.getSession().getCachedTables().getEntry(LanguageDef.newPk(assetLanguage));
        String locale = languageDef.getTmLocale();
        // Only the entry's single target segment ID is passed, so the list opens for that segment
        // alone.
        TranslationTerminologyListWindow.getInstance(component.getSession(), true, new int[]{entry.targetSegmentID}, locale);
    }


}
