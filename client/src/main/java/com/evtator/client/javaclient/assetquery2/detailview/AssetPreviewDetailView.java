/*
 * Shows the selection preview above the gallery and lets a right-click or platform popup gesture
 * toggle a comparison mode. In detail mode the top of the split view is a single AssetPreviewPane
 * fed by handleSelectionChanged; choosing the menu item builds a horizontal split with a
 * DropAssetPreviewPane on the left, which previews assets dropped onto it, and the same selection
 * pane on the right, each above its own XML editor. One mouse listener opens whichever popup is
 * currently stored in contextMenu, and each mode switch rebuilds that menu with the item for the
 * opposite mode.
 */
package com.evtator.client.javaclient.assetquery2.detailview;

import com.evtator.client.javaclient.assettable.AssetTableModel;
import com.evtator.client.javaclient.assettable.AssetViewerDropHandler;
import com.evtator.client.javaclient.assettable.AssetViewerEventHandler;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.application.Selection;
import com.evtator.client.uisupport.application.AbstractUIApplication;
import com.evtator.client.uisupport.application.MacUIUtilities;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.docking.DockableComponent;
import com.evtator.client.uisupport.preview.AssetPreviewPane;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.support.expr.ExprEvaluator;
import com.evtator.support.util.dialogdef.GalleryDef;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Detail view showing an asset preview, with an optional comparison mode.
 *
 */
public class AssetPreviewDetailView extends AbstractAssetDetailView {

    private static final Logger logger = MiscUtil.getLogger();

    /**
     * Selection preview pane, reused in both modes; a separate field from the superclass's private
     * field of the same name.
     */
    private AssetPreviewPane previewPanel;

    /**
     * Captured in createDetailPanel and used later when the comparison editors and panes are
     * created.
     */
    private ComponentContext context;
    /**
     * Popup opened by switchModeListener; replaced on every mode switch, so the listener always
     * opens the menu for the current mode.
     */
    private JPopupMenu contextMenu;
    private JMenuItem comparisionModeItem;
    private JMenuItem detailModeItem;
    private DropAssetPreviewPane dropPreviewPanel;
    /**
     * Built each time comparison mode is entered, because it works on the dropPreviewPanel created
     * at that moment.
     */
    private ActionListener createDetailModeListener;
    private ActionListener createComparisonModeListener;
    private MouseAdapter switchModeListener;

    public AssetPreviewDetailView(DockableComponent dockableComponent, AssetTableModel model, ExprEvaluator exprEvaluator, AssetViewerEventHandler assetViewerEventHandlerOpt, AssetViewerDropHandler dropHandler, GalleryDef galleryDef, String key) {
        super(dockableComponent, model, exprEvaluator, assetViewerEventHandlerOpt, dropHandler, galleryDef, key);
    }

    @Override
    protected JComponent createDetailPanel(DockableComponent dockableComponent) {
        // Runs from the superclass constructor, so these assignments happen before this class's
        // constructor body; the fields have no initializers that could later overwrite them.
        previewPanel = new AssetPreviewPane(true);
        context = dockableComponent.getContext();

        // An init failure is only logged; the pane is still configured, returned and shown.
        try{
            previewPanel.init(dockableComponent.getContext());
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Error when initializing preview panel", ex);
        }
    
        previewPanel.setScaleFactor(-1.0);

        // create action listener for comparison mode
        createComparisonModeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                resetTopComponent(createDetailComparisionPanel());
            }
        };

        switchModeListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Opens the menu for the right button or any click MacUIUtilities.isPopupEvent
                // accepts; contextMenu is read at click time, so it reflects the latest rebuilt
                // menu.
                if ((SwingUtilities.isRightMouseButton(me)) || (MacUIUtilities.isPopupEvent(me))){
                    UIUtilities.showPopupMenu(contextMenu, me.getComponent(), me.getX(), me.getY());
                }
            }
        }; 

        createDetailModeContextMenu();
        previewPanel.addMouseListener(switchModeListener);

        return previewPanel;
    }


    /**
     * create the comparison preview panel for detailed preview.
     * @return
     */
    private JComponent createDetailComparisionPanel() {

        // dialog key for the xml editors
        String dialogKey = context.getConfig().getConfigXml().getAttr("dialog-key", "comparison-view-info");

        // Builds the listener only when createDetailPanel has not already created it; normally the
        // existing one is reused.
        if (switchModeListener == null){
            switchModeListener = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    if ((SwingUtilities.isRightMouseButton(me)) || (MacUIUtilities.isPopupEvent(me))){
                        UIUtilities.showPopupMenu(contextMenu, me.getComponent(), me.getX(), me.getY());
                    }
                }
            };
        }

        // Fallback pane; here the listener is attached inside the try, so an init failure leaves
        // this pane without the popup listener.
        if (previewPanel == null) {
            // create the first preview panel for selection preview
            previewPanel = new AssetPreviewPane(true);

            // init
            try{
                previewPanel.init(context);
                previewPanel.addMouseListener(switchModeListener);
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "Error when initializing preview panel", ex);
            }
            previewPanel.setScaleFactor(-1.0);
        }
    
        // Puts the shared selection pane into comparison layout; createDetailModeListener turns it
        // off again.
        previewPanel.setModeComparision(true);

        // create the XML editor for the first preview panel
        XMLEditor xmlEditorRight = this.createXmlEditor(dialogKey);

        // The right-hand selection pane gets xmlEditorRight and also receives the popup listener
        // through setSwitchModeMouseListener.
        previewPanel.setXmlEditor(xmlEditorRight);
        previewPanel.setSwitchModeMouseListener(switchModeListener);


        // create the xml editor for the second preview panel
        XMLEditor xmlEditorLeft = this.createXmlEditor(dialogKey);

        // create the left preview panel
        dropPreviewPanel = new DropAssetPreviewPane(true, xmlEditorLeft);

        // init
        try{
            // Init failure is logged and the pane is still used.
            dropPreviewPanel.init(context);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Error when initializing preview panel", ex);
        }

        dropPreviewPanel.setScaleFactor(-1.0);
        dropPreviewPanel.addMouseListener(switchModeListener);
        dropPreviewPanel.setSwitchModeMouseListener(switchModeListener);



        // select the current asset from first preview panel and use it in the second preview panel
        Selection sel = previewPanel.getSelection();
        // Seeds the comparison side with the asset shown on the selection side so both start
        // identical; with no selection the left pane stays empty until something is dropped.
        if (sel != null){
            previewPanel.setTextBelow();
            dropPreviewPanel.selectionChanged(sel);
            dropPreviewPanel.setTextBelow();
        }

        TransparentPanel leftPanel = new TransparentPanel(new BorderLayout());
        ApplicationSession appSession = ApplicationSession.getSession();
        // Left column: localized comparison label, drop pane, then its editor; the right column
        // mirrors it for the selection pane.
        leftPanel.add(createLabelPanel(appSession.getLocalizedString("comparison")), BorderLayout.NORTH);
        leftPanel.add(dropPreviewPanel, BorderLayout.CENTER);
        leftPanel.add(createXmlEditorPanel(xmlEditorLeft), BorderLayout.SOUTH);

        TransparentPanel rightPanel = new TransparentPanel(new BorderLayout());
        rightPanel.add(createLabelPanel(appSession.getLocalizedString("selection")), BorderLayout.NORTH);
        // Adding previewPanel here moves it out of the outer split's top wrapper, since a Swing
        // component has only one parent.
        rightPanel.add(previewPanel, BorderLayout.CENTER);
        rightPanel.add(createXmlEditorPanel(xmlEditorRight), BorderLayout.SOUTH);


        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);

        AppletUtil.removeVisualMargin(splitPanel);
        splitPanel.setBorder(null);

        // Sizes the split to the preview's current size with the divider in the middle, e.g. 800
        // px wide gives a divider at 400; resize weight 0.5 then shares extra width equally. If
        // the pane has not been laid out yet its size is 0 and the divider starts at 0.
        Dimension previewPanelSize = previewPanel.getSize();
        splitPanel.setPreferredSize(previewPanelSize);
        splitPanel.setDividerLocation((int) Math.round(previewPanelSize.getWidth() / 2.0));
        splitPanel.setResizeWeight(0.5);
        splitPanel.setContinuousLayout(true);

        // Back to detail mode: rebuild the detail menu, switch the selection pane back, destroy
        // both comparison editors and put the same previewPanel back on top of the outer split.
        createDetailModeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                createDetailModeContextMenu();
                
                previewPanel.setModeComparision(false);
                previewPanel.destroyXMLEditor();
                dropPreviewPanel.destroyXMLEditor();
                
                resetTopComponent(previewPanel);
            }
        };

        // Built after createDetailModeListener is assigned, because the menu item takes the
        // listener reference at this point.
        createComparisionModeContextMenu();
        return splitPanel;
    }


  @Override
    protected void handleSelectionChanged(Selection selection) {
        // Empty selections are ignored, so the preview keeps showing the last asset instead of
        // clearing.
        if (selection.size() == 0) {
            return;
        }

        previewPanel.selectionChanged(selection);
    }


  /**
     * create a label panel on top (left or right)
     * @param text
     * @return
     */
    private TransparentPanel createLabelPanel (String text){

        //--- create a panel with the background --
        TransparentPanel labelPanel = new TransparentPanel(new BorderLayout());
        // Light grey strip; the fixed-size glue panes pad the label by 5 px above and below and 10
        // px on the left.
        labelPanel.setBackground(new Color(248, 248, 248));

        // only for background
        TransparentPanel topGluePane = new TransparentPanel();
        topGluePane.setPreferredSize(new Dimension(50,5));
        topGluePane.setMinimumSize(new Dimension(50,5));

        // only for background
        TransparentPanel bottomGluePane = new TransparentPanel();
        bottomGluePane.setPreferredSize(new Dimension(50,5));
        bottomGluePane.setMinimumSize(new Dimension(50,5));

        // only for background
        TransparentPanel leftGluePane = new TransparentPanel();
        leftGluePane.setPreferredSize(new Dimension(10,5));
        leftGluePane.setMinimumSize(new Dimension(10,5));

        labelPanel.add(topGluePane, BorderLayout.NORTH);
        labelPanel.add(new JLabel(text), BorderLayout.CENTER);
        labelPanel.add(bottomGluePane, BorderLayout.SOUTH);
        labelPanel.add(leftGluePane, BorderLayout.WEST);
        //--- end of creating a labelpanel ---

        return labelPanel;

    }


  /**
     * create the panel with the xml editor
     * @param xmlEditor
     * @return
     */
    private TransparentPanel createXmlEditorPanel (XMLEditor xmlEditor){

        // Same padding and background as createLabelPanel, wrapped around the editor's Swing
        // component.
        TransparentPanel xmlEditorPanel = new TransparentPanel(new BorderLayout());
        xmlEditorPanel.setBackground   (new Color(248, 248, 248));

        // only for background
        TransparentPanel topGluePane = new TransparentPanel();
        topGluePane.setPreferredSize(new Dimension(50,5));
        topGluePane.setMinimumSize(new Dimension(50,5));

        // only for background
        TransparentPanel bottomGluePane = new TransparentPanel();
        bottomGluePane.setPreferredSize(new Dimension(50,5));
        bottomGluePane.setMinimumSize(new Dimension(50,5));

        // only for background
        TransparentPanel leftGluePane = new TransparentPanel();
        leftGluePane.setPreferredSize(new Dimension(10,5));
        leftGluePane.setMinimumSize(new Dimension(10,5));


        xmlEditorPanel.add(topGluePane, BorderLayout.NORTH);
        xmlEditorPanel.add(xmlEditor.getSwingComponent(), BorderLayout.CENTER);
        xmlEditorPanel.add(bottomGluePane, BorderLayout.SOUTH);
        xmlEditorPanel.add(leftGluePane, BorderLayout.WEST);

        return xmlEditorPanel;
    }


  /**
     * create the context menu for detail mode
     */
    private void createDetailModeContextMenu(){

        // A fresh menu each time, replacing the comparison menu; createComparisonModeListener must
        // already be set, which createDetailPanel ensures by creating it first.
        contextMenu           = new JPopupMenu();
        comparisionModeItem   = new JMenuItem (ApplicationSession.getSession().getLocalizedString("show-comparison"));
        comparisionModeItem.addActionListener(createComparisonModeListener);

        contextMenu.add(comparisionModeItem);
    }


    /**
     * create the context menu for comparison mode
     */
    private void createComparisionModeContextMenu(){

        // Mirror of createDetailModeContextMenu for leaving comparison mode, using the listener
        // built in createDetailComparisionPanel.
        contextMenu           = new JPopupMenu();
        detailModeItem        = new JMenuItem (ApplicationSession.getSession().getLocalizedString("hide-comparison"));
        detailModeItem.addActionListener(createDetailModeListener);

        contextMenu.add(detailModeItem);
    }

    /*
     * create the xml editor
     */
    private XMLEditor createXmlEditor(String dialogKey){

        ApplicationSession appSession = ApplicationSession.getSession();

        // Each editor is built from the session's dialog definitions for dialogKey with an empty
        // content array, so it starts without assets; the drop pane later passes dropped assets to
        // its editor.
        AbstractUIApplication.AppXMLEditorBuilder builder = AbstractUIApplication.AppXMLEditorBuilder.create()
                .setDialogKey(dialogKey)
                .setEditorDefXml(appSession.getDialogDefinitionXml())
                .setContentXml(new AXml[]{})
                .setCachedTablesGenerator(appSession.getCachedTableGenerator());


        XMLEditor xmlEditor = builder.build();

        // Attached to the window of this view's context before init is called.
        xmlEditor.setAppWindow(context.getController().getAppWindow());
        xmlEditor.init();

        return xmlEditor;
    }

}
