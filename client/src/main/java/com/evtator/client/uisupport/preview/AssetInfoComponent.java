/*
 * Shows the XML of the selected assets, or of selected asset elements together with their owning
 * assets, in an XMLEditor built from the session's dialog definitions for a configurable dialog
 * key. init reads the key, builds the editor into the panel and registers selection, cached-table
 * and user-preference listeners. Each listener acts only while the component is visible, so a
 * selection made while hidden is dropped, not queued. Selection listeners replace the editor's
 * content XML and its "element" slot and call rebuildAll. Table and preference changes rebuild the
 * editor around its current content, and a window-definitions event creates a new editor.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.AssetElementSelection;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.CachedTablesListener;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.application.UserPreferences;
import com.evtator.client.support.application.UserPreferencesListener;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.template.TemplateAssetSelection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.ApplicationEvent;
import com.evtator.client.uisupport.application.ApplicationEventKey;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class AssetInfoComponent extends AbstractDockableComponent {
    protected static final Logger logger = Logger.getLogger(AssetInfoComponent.class.getName());

    /**
     * Key of the dialog definition the editor is built from. It comes from the "dialog-key"
     * attribute of the component's config XML, falls back to "query-preview-info", and is read
     * again on a window-definitions event.
     */
    protected String dialogKey;
    /**
     * Stays null while no editor has been built, which is why every content method checks it
     * first.
     */
    protected XMLEditor xmlEditor;

    public AssetInfoComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);
        // The key must be read before initComponents, because createXmlEditor passes it to the
        // builder.
        dialogKey = context.getConfig().getConfigXml().getAttr("dialog-key", "query-preview-info");
        initComponents();

        // Each listener below is registered as a service and only acts while the component's state
        // is visible; a selection arriving while hidden changes nothing.
        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>(AssetSelection.class) {
            @Override
            public void selectionChanged(AssetSelection selection) {
                if (AssetInfoComponent.this.getContext().getState().isVisible()) {
                    setAssets(selection.getAssets());
                }
            }
        });

        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetElementSelection>(AssetElementSelection.class) {
            @Override
            public void selectionChanged(AssetElementSelection selection) {
                if (AssetInfoComponent.this.getContext().getState().isVisible()) {
                    setAssetElements(selection.getElements());
                }
            }
        });

        // Only a whole-table change is handled. It rebuilds the editor around its present content
        // with the session's current cached-table generator.
        context.registerService(CachedTablesListener.class, new CachedTablesListener() {

            @Override
            public void tablesChanged() {
                if (AssetInfoComponent.this.getContext().getState().isVisible()) {
                    rebuildXMLEditor();
                }

            }

            @Override
            public void tableChanged(String tableName, Collection<CachedTables.RecordEvent> changedRecords) {
                //not used.
            }
        });

        context.registerService(UserPreferencesListener.class, new UserPreferencesListener() {
            @Override
            public void userPreferencesChanged(ApplicationSession appSession, UserPreferences prefs, AXml prefsXml) {
                if (AssetInfoComponent.this.getContext().getState().isVisible()) {
                    rebuildXMLEditor();
                }
            }
        });

        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<TemplateAssetSelection>(TemplateAssetSelection.class) {
            @Override
            public void selectionChanged(TemplateAssetSelection selection) {
                if (AssetInfoComponent.this.getContext().getState().isVisible()) {
                    setAssets(selection.getAssets());
                }
            }
        });

    }

    //can be called when the xml gets changed
    private void initComponents() {
        // Empties the panel and builds a new editor into its centre. Any failure is logged and
        // swallowed, so init and applicationEvent carry on, and the editor field may keep its
        // earlier value or stay null.
        try {
            JPanel panel = (JPanel) getComponent();
            panel.removeAll();

            xmlEditor = createXmlEditor();
            panel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);

            panel.setMinimumSize(new Dimension(0, 0));
            panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error creating AssetInfoComponent", e);
        }
    }

    /**
     * Builds an editor with empty content and a user-preferences slot. The field is assigned here
     * as well as by the caller, and the app window is set before init is called.
     */
    private XMLEditor createXmlEditor() {
        ApplicationSession appSession = ApplicationSession.getSession();
        AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
                .setDialogKey(dialogKey)
                .setEditorDefXml(appSession.getDialogDefinitionXml())
                .setContentXml(new AXml[0])
                .setCachedTablesGenerator(appSession.getCachedTableGenerator())
                .setWithUserPreferencesSlot(true);
        xmlEditor = builder.build();
        xmlEditor.setAppWindow(getController().getAppWindow());
        xmlEditor.init();
        return xmlEditor;
    }

    public void rebuildXMLEditor() {
        if (xmlEditor != null) {
            ApplicationSession appSession = ApplicationSession.getSession();
            // Unlike createXmlEditor, this passes the editor's present content XML, so a rebuild
            // keeps what is shown.
            AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
                    .setDialogKey(dialogKey)
                    .setEditorDefXml(appSession.getDialogDefinitionXml())
                    .setContentXml(xmlEditor.getContentXml())
                    .setCachedTablesGenerator(appSession.getCachedTableGenerator())
                    .setWithUserPreferencesSlot(true);
            builder.rebuild(xmlEditor);
        }
    }

    @Override
    public void applicationEvent(ApplicationEvent event) {
        // Only a window-definitions change is handled here: the key is read again and a completely
        // new editor replaces the old one in the panel.
        if (ApplicationEventKey.WINDOW_DEFINITIONS_CHANGED == event.getKey()) {
            dialogKey = getContext().getConfig().getConfigXml().getAttr("dialog-key", "query-preview-info");
            initComponents();
        }
    }

    @Override
    public void dispose() {
        if (xmlEditor != null && !xmlEditor.isDestroyed()) {
            xmlEditor.destroy();
        }
        super.dispose();
    }

    public void clear() {
        if (xmlEditor != null) {
            //clear the xmlEditor
            xmlEditor.setContentXml(new AXml[0]);
            // The element slot is emptied separately from the content; otherwise an element from
            // an earlier asset-element selection would stay in the slot.
            xmlEditor.putSlot("element", new AXml[0]);
            xmlEditor.rebuildAll();
        }
    }

    /**
     * Null, empty input or a missing editor all fall through to clear, so an empty selection
     * blanks the editor instead of leaving old content.
     */
    protected void setAssets(AssetRef[] refs) {
        if (refs != null && refs.length != 0 && xmlEditor != null) {
            AXml[] assetAXml = new AXml[refs.length];
            for (int i = 0; i < refs.length; i++) {
                // Deep mutable clones are passed, so the editor works on its own copies of the
                // asset XML.
                assetAXml[i] = refs[i].getAsset().xml().cloneMutableDeep();
            }
            xmlEditor.setContentXml(assetAXml);
            //clear the element slot separately
            xmlEditor.putSlot("element", new AXml[0]);
            xmlEditor.rebuildAll();
        } else {
            clear();
        }
    }

    /**
     * The two arrays are parallel: index i holds the owning asset's XML in the content and the
     * element's own XML in the "element" slot. Two elements of one asset put that asset's XML in
     * twice.
     */
    protected void setAssetElements(AssetElement[] elements) {
        if (elements != null && elements.length != 0 && xmlEditor != null) {
            AXml[] assetAXml = new AXml[elements.length];
            AXml[] assetElemAXml = new AXml[elements.length];
            for (int i = 0; i < elements.length; i++) {
                assetAXml[i] = elements[i].getAssetDTO().xml().cloneMutableDeep();
                assetElemAXml[i] = elements[i].xml().cloneMutableDeep();
            }
            xmlEditor.setContentXml(assetAXml);
            xmlEditor.putSlot("element", assetElemAXml);
            xmlEditor.rebuildAll();
        } else {
            clear();
        }
    }
}
