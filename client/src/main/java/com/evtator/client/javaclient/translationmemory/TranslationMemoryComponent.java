/*
 * Builds a dockable search panel with a search-icon label and text field above a scrollable table
 * of hits. The model is built from saved instance preferences, and the controller is wired up
 * last. `init` must run before anything else, because the model, table and input field are only
 * assigned there, and the controller's constructor reads them back through the getters. The
 * language and target options are exposed through `getOption`. `savePreferences` stores their
 * values as the `langDef` and `target` attributes, which `getSavedKey` reads on the next `init`.
 */
package com.evtator.client.javaclient.translationmemory;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.misc.var.IVar;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.etable.ColumnDataProvider;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.etable.ColumnDataProviderWrapper;
import com.evtator.client.uisupport.etable.ETable;
import com.evtator.client.uisupport.misc.OptionOwnerService;
import com.evtator.support.util.dialogdef.ColumnDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 *  This class represents a dockable component with input field and {@link ETable} for translation memory.
 */
public class TranslationMemoryComponent extends AbstractDockableComponent implements OptionOwnerService {

    // the MVC components
    private TranslationMemoryComponentModel model;
    private TranslationMemoryComponentController controller;

    private ETable eHitsTable;
    private JTextField inputField;
    private JPanel groundPanel;

    // the Key for get this rich panel
    public static final String COMPONENT_KEY = "translation-memory-component";
    /**
     * Serves both as the name of the preferences node and as the table's key within the dialog
     * definitions.
     */
    private static final String TABLE_KEY = "translation-memory-new-window";

    public TranslationMemoryComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        // 1. the model does not depend on swing components
        model = new TranslationMemoryComponentModel(getSavedKey("langDef"), getSavedKey("target"));

        // 2. create UI
        JPanel mainPanel = (JPanel) getComponent();

        // 2.1 ground panel
        groundPanel = new JPanel(new BorderLayout());

        // 2.2 toolbar
        context.installToolbar(mainPanel, BorderLayout.NORTH);

        // 2.3 search icon label
        Icon searchIcon = ApplicationSession.getSession().getIcon("find");
        JLabel inputLabel = new JLabel(searchIcon);

        // 2.4 input field
        inputField = new JTextField();
        // Min, preferred and max all share a height of 20, so `BoxLayout` never stretches the
        // field vertically; only its width can vary, from 150 to 1600.
        inputField.setMinimumSize(new Dimension(150, 20));
        inputField.setPreferredSize(new Dimension(200, 20));
        inputField.setMaximumSize(new Dimension(1600, 20));


        // 2.5 table with headline
        AXml prefElement = context.getPreferences().create(TABLE_KEY);
        AXml dialogsXML = ApplicationSession.getSession().getDialogDefinitionXml();
        // The column provider reads each cell straight from a `TableEntry`, and the wrapper routes
        // the table's requests to it.
        eHitsTable = new ETable(model.getTableModel(), dialogsXML, TABLE_KEY, new ColumnDataProviderWrapper(
                new ColumnDataProviderImpl()), prefElement);
        eHitsTable.setTrackViewportHeight(ScrollableComponent.TrackViewportSize.FILL_VIEWPORT);
        eHitsTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        EScrollPane scrollPane = new EScrollPane(eHitsTable);

        // 2.6 all 3 views into one
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 1));
        topPanel.add(inputLabel);
        topPanel.add(createFiller(10, 20));
        topPanel.add(inputField);
        // The glue takes up spare width and the 500-pixel filler reserves room on the right, so
        // the input field keeps to the left side instead of filling the whole row.
        topPanel.add(Box.createGlue());
        topPanel.add(createFiller(500, 20));

        groundPanel.add(topPanel, BorderLayout.NORTH);
        groundPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(groundPanel, BorderLayout.CENTER);

        // 3. add controller
        controller = new TranslationMemoryComponentController(this);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The controller must be disposed before the model is cleared and nulled, because its
        // `dispose` removes a listener from `component.getModel().getLanguageOption()`.
        if (controller != null) {
            controller.dispose();
            controller = null;
        }
        // Requires that `init` has run, since `model` and `groundPanel` are only assigned there.
        model.getTableModel().clear();
        model = null;
        eHitsTable = null;
        groundPanel.removeAll();
        groundPanel = null;
        inputField = null;
    }

    /* (non-Javadoc)
     * @see com.evtator.client.uisupport.misc.OptionOwnerService#getOption(java.lang.String)
     */
    @Override
    public IVar getOption(String name) {
        // Any other option name gets `null`.
        if ("language-option".equals(name)) {
            return model.getLanguageOption();
        } else if ("target-option".equals(name)) {
            return model.getTargetOption();
        }
        return null;
    }

    @Override
    public void savePreferences (AXml windowPrefXml, AXml instancePrefXml) {
        
    	// A `null` language returns before anything is written, so the target is not saved either.
    	// A `null` target still leaves `langDef` stored on its own.
    	String def = model.getLanguageOption().getValue();
    	if( def == null ){
    		return;
    	}
        instancePrefXml.put("@langDef", def);
        
        TranslationMemoryUtil.Target lastTarget = model.getTargetOption().getValue();
        if (lastTarget == null) return;
        instancePrefXml.put("@target", MiscUtil.toEnumString(lastTarget));      
    }

    /** Returns the MVC controller */
    public TranslationMemoryComponentController getViewController() {
        // `null` before `init` and after `dispose`.
        return controller;
    }

    // delegating getters to read view state
    public ETable getTable() {
        return eHitsTable;
    }

    protected TranslationMemoryComponentModel getModel() {
        return model;
    }

    protected JTextField getInputField() {
        return inputField;
    }

    private JPanel createFiller(int w, int h) {
        // Setting min, max and preferred to the same size makes a rigid spacer of exactly `w` by
        // `h` pixels.
        JPanel fillPanel = new JPanel();
        fillPanel.setMinimumSize(new Dimension(w, h));
        fillPanel.setMaximumSize(new Dimension(w, h));
        fillPanel.setPreferredSize(new Dimension(w, h));
        return fillPanel;
    }

    /** Returns the saved instance preference attribute for the key, or an empty string */
    private String getSavedKey(String key) {
         // Returns `""` when there are no instance preferences or the attribute is absent, for
         // example the first time the component opens. The model then receives an empty language
         // or target.
         AXml xml = getContext().getInstancePreferences();
         if (xml == null) return "";
         String savedLanguage = xml.getAttr(key);
         return (savedLanguage == null) ? "" : savedLanguage;
    }

    private static class ColumnDataProviderImpl extends ColumnDataProvider {

        /**
         * {@inheritDoc}
         * @exception ClassCastException Thrown if element is not a TableEntry.
         */
        @Override
        public Object getValue(Object element, ColumnDef column) {
            // Each column's source value is used as the lookup key into the entry, the same kind
            // of key the controller reads with `get("@id")` or `get("@text")`.
            TranslationMemoryComponentModel.TableEntry e = (TranslationMemoryComponentModel.TableEntry) element;
            return e.get(column.source.getValue());
        }

        /** not supported */
        @Override
        public void setValue(Object value, Object element, ColumnDef column) {
            // The table is read-only through this provider, and any attempt to set a cell value
            // throws.
            throw new UnsupportedOperationException();
        }
    }
}
