package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.uisupport.application.XMLDialogDescription;
import com.evtator.client.uisupport.application.XmlEditorAppDialog2;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;

import java.awt.Window;

/**
 * XML dialog to edit translation memory entry.
 */
public class TranslationMemoryEntryXMLDialog extends XmlEditorAppDialog2 {
    private AXml languagesXml;

    /**
     * Constructor
     * @param dialogDesc Description
     * @param owner Owner window
     * @param languagesXml For dialog's locales slot
     */
    public TranslationMemoryEntryXMLDialog(XMLDialogDescription dialogDesc, Window owner, AXml languagesXml) {
        super(dialogDesc, owner);
        this.languagesXml = languagesXml;
    }

    /**
     * Show dialog
     * @param dialogDesc Description
     * @param languagesXml For dialogs locales slot
     * @return True if OK
     */
    public static boolean showDialog(XMLDialogDescription dialogDesc, AXml languagesXml) {
        TranslationMemoryEntryXMLDialog dialog = new TranslationMemoryEntryXMLDialog(dialogDesc, dialogDesc.owner, languagesXml);
        // The window must be initialised before it is shown; the result is read only after
        // showWindow returns.
        dialog.initWindow();
        dialog.showWindow();
        // A missing or non-boolean result counts as false, so closing the dialog without OK
        // returns false.
        return TypeConversion.toBoolean(dialog.getResult(), false);
    }

    @Override
    protected void configureXmlEditor(XMLEditor editor) {
        // The languages passed to the constructor are exposed to the dialog definition through the
        // "locales" slot.
        editor.putSlot("locales", new AXml[] { languagesXml });
    }
}
