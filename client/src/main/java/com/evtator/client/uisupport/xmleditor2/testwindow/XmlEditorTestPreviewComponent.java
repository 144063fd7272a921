/*
 * Builds a live XMLEditor dialog from a dialog definition and fills its content slot either from
 * the globally selected assets or from one asset held as XML text. init builds the editor from the
 * DIALOGDEF skeleton, then registers three services: a switch between the two asset sources, an
 * asset-selection listener and an XmlEditorDisplayer for showing definitions, choosing the part
 * and editing assets. rebuild parses a definition, collects every xe:part id and sends the ids to
 * the dialog selector services. It then fills ${...} tokens from the localization providers and
 * the session's localized strings, and creates the editor or rebuilds the existing one.
 * useAssetQuerry decides whether lastUsedAssetRefs or lastAssetDef feeds the content slot, and
 * each finished model update writes the first content element back to lastAssetDef and to the
 * content provider services. Most service methods lock on self.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.xmleditor2.CompensationValues;
import com.evtator.client.uisupport.xmleditor2.XMLContentChangeListener;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDef;
import com.evtator.client.uisupport.xmleditor2.XMLEditorException;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class XmlEditorTestPreviewComponent extends AbstractDockableComponent {
    /**
     * Lets other test-window components push a definition, choose a part by id, rebuild from the
     * last definition, or supply asset XML text.
     */
    public interface XmlEditorDisplayer extends AppService {
        public void displayXml(String definition);

        public void changeSelection(String dk);

        public void reset();

        public void editAsset(String assetDefinition);
    }

    /**
     * Switches the content source between the global asset selection (true) and lastAssetDef
     * (false).
     */
    public interface UseGlobalAssetListener extends AppService {
        public void setListenToGlobalAssets(boolean listen);
    }

    public XmlEditorTestPreviewComponent() {
        super(new JPanel(new BorderLayout()));
        // The session is captured once and supplies resources, table generators, the permission
        // domains and user preferences for the editor.
        this.appSession = ApplicationSession.getSession();
        // The anonymous service classes use self as their lock, because inside them this refers to
        // the anonymous object.
        this.self = this;
    }

    /**
     * Ids of every xe:part in the last parsed definition; changeSelection rebuilds only for keys
     * in this set.
     */
    private HashSet<String>                            dialogsInPart       = new HashSet<String>();
    /**
     * Chooses which field setAssets() uses: lastUsedAssetRefs when true, lastAssetDef when false.
     */
    private boolean                                    useAssetQuerry      = true;

    /**
     * Set by editAsset, by setAssets(AssetRef[]) from the first selected asset, and by each
     * finished editor model update.
     */
    private String                                     lastAssetDef        = "";

    /**
     * The selection last received while the component was visible; an empty array clears the
     * editor's content.
     */
    private AssetRef[]                                 lastUsedAssetRefs   = new AssetRef[0];

    private final ApplicationSession                   appSession;
    /**
     * Created on the first createXMLEditor call and then rebuilt in place.
     */
    protected XMLEditor                                xmlEditor;
    /**
     * Set by rebuild to the first part's id and changed by changeSelection.
     */
    protected String                                   dialogKey;
    /**
     * Skeleton definition with one part, id "test", holding a group aligned down, where the dialog
     * snippet goes between the two marker comments.
     */
    protected final static String                      DIALOGDEF           = "<?xml version= \"1.0\" encoding=\"UTF-8\" ?>\n"
                                                                                   + "<cmd xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                                                                                   + "  xsi:noNamespaceSchemaLocation=\"http://www.evtator.com/xml/3.0.0/xml-editor-dialog-schema.xsd\"\n"
                                                                                   + "  xmlns:corpus=\"http://www.evtator.com/xml/3.0.0/corpus\"\n"
                                                                                   + "  xmlns:cs=\"http://www.evtator.com/xml/3.0.0/xpath-functions\"\n"
                                                                                   + "  xmlns:new-val=\"http://www.evtator.com/xml/3.0.0/new-val\"\n"
                                                                                   + "  xmlns:new-fct=\"http://www.evtator.com/xml/3.0.0/new-fct\"\n"
                                                                                   + "  xmlns:xe=\"http://www.evtator.com/xml/3.0.0/xmleditor\">\n"
                                                                                   + "<xe:part id=\"test\" transactional=\"true\" scrollpane=\"true\">\n"
                                                                                   + "<xe:group align=\"down\">\n"
                                                                                   + "<!-- Insert your dialog snippet below this line -->\n\n\n\n\n\n\n\n\n\n\n"
                                                                                   + "<!-- Insert your dialog snippet above this line --></xe:group>\n"
                                                                                   + "</xe:part>\n"
                                                                                   + "</cmd>\n";

    /**
     * The last definition passed to rebuild, even one that failed to parse; reset rebuilds from
     * it.
     */
    private String                                     lastUsedDiaDef      = DIALOGDEF;

    private final XmlEditorTestPreviewComponent self;

    @Override
    public void init(final ComponentContext context) throws Exception {
        super.init(context);

        // The first build uses the skeleton and does not keep the selector settings.
        rebuild(DIALOGDEF, false);

        context.registerService(UseGlobalAssetListener.class, new UseGlobalAssetListener() {
            @Override
            public void setListenToGlobalAssets(boolean listen) {
                synchronized (self) {
                    // Turning listening on reapplies the stored selection; turning it off applies
                    // the stored asset text.
                    useAssetQuerry = listen;
                    if (listen) {
                        setAssets();
                    } else {
                        setAssets(lastAssetDef);
                    }
                }
            }
        });

        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>(
                AssetSelection.class) {
            @Override
            public void selectionChanged(AssetSelection selection) {
                synchronized (self) {
                    // Selections that arrive while the component is hidden are dropped, and the
                    // previous references stay.
                    if (getContext().getState().isVisible()) {
                        lastUsedAssetRefs = selection.getAssets();
                        // The new references take effect only in selection mode; otherwise
                        // setAssets() keeps using lastAssetDef.
                        setAssets();
                    }
                }
            }
        });

        context.registerService(XmlEditorDisplayer.class, new XmlEditorDisplayer() {
            @Override
            public void displayXml(String definition) {
                synchronized (self) {
                    rebuild(definition, false);
                }
            }

            @Override
            public void changeSelection(String dk) {
                synchronized (self) {
                    dialogKey = dk;
                    // A key that is not a part id is only stored, and the next rebuild overwrites
                    // it with the first part's id.
                    if (dialogsInPart.contains(dk)) {
                        xmlEditor.rebuildAll(dialogKey);
                    }
                }
            }

            @Override
            public void reset() {
                String dk;
                synchronized (self) {
                    // rebuild resets dialogKey to the first part's id, so the current key is saved
                    // and reapplied through changeSelection afterwards.
                    dk = dialogKey;
                    rebuild(lastUsedDiaDef, true);
                }
                this.changeSelection(dk);
            }

            @Override
            public void editAsset(String assetDefinition) {
                // Applied at once only when not following the selection; otherwise it is kept for
                // when listening is turned off.
                lastAssetDef = assetDefinition;

                if (!useAssetQuerry) {
                    setAssets(assetDefinition);
                }
            }
        });
    }

    private void rebuild(String definition, boolean saveSelectorSettings) {
        // Recorded before parsing, so reset replays even a definition that failed.
        lastUsedDiaDef = definition;

        AXml editorDefXml;
        try {
            // A definition that cannot be parsed is ignored, and the current editor stays as it
            // is.
            editorDefXml = CXmlUtil.parse(definition);
        } catch (Exception e) {
            return;
        }

        // The definition needs an xe:part with an id; that first id becomes the dialog key.
        AXml part = editorDefXml.find("xe:part");
        if (part == null) {
            return;
        }
        String temp = part.getAttr("id");
        if (temp == null) {
            return;
        }
        dialogKey = temp;

        // A fresh set on each rebuild, filled by walking from the first part through findNext:
        // parts "a" and "b" give {"a", "b"} with dialogKey "a".
        dialogsInPart = new HashSet<String>();
        while (part != null) {
            temp = part.getAttr("id");
            if (temp != null) {
                dialogsInPart.add(temp);

            }
            part = part.findNext();
        }

        for (XmlEditorTestEditComponent.XmlPreviewDialogSelector xpds : this.getContext()
                .getServices(XmlEditorTestEditComponent.XmlPreviewDialogSelector.class)) {
            // The saveSelectorSettings flag is passed on to each selector unchanged, true only
            // from reset.
            xpds.setSelectionOptions(dialogsInPart, saveSelectorSettings);
        }
        for (XmlEditorTestLocalizeComponent.LocalizationExtensionProvider lep : this.getContext()
                .getServices(XmlEditorTestLocalizeComponent.LocalizationExtensionProvider.class)) {
            // Provider translations are substituted before the session's localized strings below.
            editorDefXml.replaceTokens(lep.getAdditonalTranslations(), "${", "}", null);
        }
        // Add evtator translations
        editorDefXml.replaceTokens(ApplicationSession.getSession().getLocalizedStrings(), "${", "}", null);

        // The editor definition combines the translated XML, the user's xmleditor preferences and
        // the application's compensation values.
        CompensationValues compensationValues = AbstractUIApplication.getInstance().getCompensationValues();
        AXml prefsXml = this.appSession.getUserPreferences().getXml().find("xe:xmleditor-preferences");
        XMLEditorDef editorDef = new XMLEditorDef(editorDefXml, prefsXml, compensationValues);

        // Slot map: "system" holds the client system info and "content" holds the definition XML
        // itself; createXMLEditor takes only the "content" entry from this map.
        Map<String, AXml[]> slots = new HashMap<String, AXml[]>();

        // set client system slot
        AXml systemXml = AbstractApplication.getInstance().getSystemInfoXML("system");
        slots.put("system", new AXml[] { systemXml });

        List<AXml> contentXmls = new LinkedList<AXml>();
        // add editorDefXml to content Slot!
        contentXmls.add(editorDefXml);
        // put all the contentXml to the content slot
        slots.put("content", contentXmls.toArray(new AXml[contentXmls.size()]));

        createXMLEditor(editorDefXml, editorDef, slots, this.dialogKey);

    }

    /**
     * The first call builds the editor, places it in CENTER and adds the change listener. Later
     * calls rebuild the same instance with the new definition, and the owner window is set only on
     * the first build.
     */
    private void createXMLEditor(AXml editorDefXml, XMLEditorDef editorDef, Map<String, AXml[]> slots, String dialogKey)
            throws XMLEditorException {
        AXml[] contentXml = slots.get("content");
        logger.info("open dialog \"" + dialogKey + "\"");
        if (this.xmlEditor == null) {
            this.xmlEditor = AbstractUIApplication.AppXMLEditorBuilder.create()
                    .setDialogKey(dialogKey)
                    .setContentXml(contentXml)
                    .setResource(this.appSession)
                    .setCachedTablesGenerator(this.appSession.getCachedTableGenerator())
                    .setFilteredCachedTablesGenerator(this.appSession.getFilteredCachedTableGenerator(this.appSession
                            .getPParty().getAllDomains(), true, true)).setEditorDefXml(editorDefXml)
                    .setOwnerWindow(this.getController().getWindow()).build();
            this.xmlEditor.init();
            getComponent().add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
            getComponent().revalidate();
            getComponent().repaint();
            this.xmlEditor.addXMLContentChangeListener(new XMLContentChangeListener() {
                @Override
                public void startModelUpdate(XMLEditor xmlEditor) {
                }

                @Override
                public void slotChanged(XMLEditor xmlEditor, String slotName, AXml[] contentXml) {
                }

                @Override
                public void elementStateChanged(AXml observable, AXml element) {
                }

                @Override
                public void elementRemoved(AXml observable, AXml element, AXml parent) {
                }

                @Override
                public void elementContentModified(AXml observable, AXml element) {
                }

                @Override
                public void elementAdded(AXml observable, AXml element, AXml parent) {
                }

                @Override
                public void endModelUpdate(XMLEditor xmlEditor) {
                    // After each model update it runs later on the event thread and copies the
                    // first content element to lastAssetDef and, pretty-printed, to every
                    // XmlContentProvider service; further elements are ignored.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            AXml[] content = xmlEditor.getContentXml();
                            if (content.length >= 1) {
                                XmlEditorTestPreviewComponent.this.lastAssetDef = content[0].toString();
                                for (XmlEditorTestContentEditComponent.XmlContentProvider xcp : XmlEditorTestPreviewComponent.this.getContext().getServices(
                                        XmlEditorTestContentEditComponent.XmlContentProvider.class)) {
                                    xcp.setContent(content[0].toStringPretty());
                                }
                            }
                        }
                    });
                }

                @Override
                public void attributeModified(AXml observable, AXml element, String qName) {
                }
            });
        } else {
            AbstractUIApplication.AppXMLEditorBuilder.create().setDialogKey(dialogKey).setContentXml(contentXml)
                    .setResource(this.appSession).setCachedTablesGenerator(this.appSession.getCachedTableGenerator())
                    .setFilteredCachedTablesGenerator(this.appSession.getFilteredCachedTableGenerator(this.appSession
                            .getPParty().getAllDomains(), true, true)).setEditorDefXml(editorDefXml)
                    .rebuild(xmlEditor);
        }

        // Each build or rebuild ends by reapplying the content source through setAssets().
        setAssets();
    }

    @Override
    public void dispose() {
        // Destroys the editor only if it exists and is not already destroyed.
        if (xmlEditor != null && !xmlEditor.isDestroyed()) {
            xmlEditor.destroy();
        }
        super.dispose();
    }

    private void setAssets() {
        if (this.useAssetQuerry) {
            setAssets(this.lastUsedAssetRefs);
        } else {
            setAssets(this.lastAssetDef);
        }
    }

    private void setAssets(AssetRef[] assetRefs) {
        // Null or empty references, or an editor not yet built, clear the content; clear does
        // nothing without an editor.
        if (assetRefs == null || assetRefs.length == 0 || this.xmlEditor == null) {
            clear();
            return;// no assets are selected
        }
        AXml[] contentSlot;
        if (assetRefs.length >= 1) {
            // at least one asset is selected
            contentSlot = new AXml[assetRefs.length];
            for (int i = 0; i < contentSlot.length; i++) {
                // Each selected asset's XML, taken through cloneMutableDeep, becomes one content
                // entry in selection order; only the first asset's XML is kept as text.
                contentSlot[i] = assetRefs[i].getAsset().xml().cloneMutableDeep();
            }
            this.lastAssetDef = assetRefs[0].getAsset().xml().toString();
        } else {
            contentSlot = new AXml[0];
        }

        useAssets(contentSlot);
    }

    private void setAssets(String content) {
        try {
            // The text becomes a single content entry; if parsing fails, the trace is printed and
            // the editor gets empty content.
            AXml[] contentSlot = new AXml[]{CXmlUtil.parse(content)};
            useAssets(contentSlot);
        } catch (Exception e) {
            e.printStackTrace();
            useAssets(new AXml[0]);
        }

    }

    private void useAssets(AXml[] contentSlot) {
        // xmlEditor is used without a null check, so it must already exist.
        this.xmlEditor.setContentXml(contentSlot);
        // The "element" slot is emptied on every content change, before rebuildAll.
        this.xmlEditor.putSlot("element", new AXml[0]);
        this.xmlEditor.rebuildAll();
    }

    /**
     * Same reset as useAssets with empty content, but it does nothing when no editor exists.
     */
    private void clear() {
        if (this.xmlEditor != null) {
            this.xmlEditor.setContentXml(new AXml[0]);
            this.xmlEditor.putSlot("element", new AXml[0]);
            this.xmlEditor.rebuildAll();
        }
    }
}
