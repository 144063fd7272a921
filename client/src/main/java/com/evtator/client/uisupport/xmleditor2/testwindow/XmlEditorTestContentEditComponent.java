/*
 * Dockable test component holding an XML text pane with the asset content that the test preview
 * edits. pressBuildButton in XmlEditorTestEditComponent reads this content through the registered
 * XmlContentProvider. While "Use selected Assets" is checked, each asset selection replaces the
 * text with the first selected asset's pretty-printed XML. Editing the pane while the box is
 * checked unchecks it and tells every UseGlobalAssetListener service to stop following global
 * assets. The newAsset flag marks programmatic text changes so that they do not count as edits.
 */
package com.evtator.client.uisupport.xmleditor2.testwindow;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.application.AbstractSelectionListener;
import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.AssetSelection;
import com.evtator.client.support.application.TypedSelectionListener;
import com.evtator.client.support.misc.XmlPrefsNode;
import com.evtator.client.uisupport.docking.AbstractDockableComponent;
import com.evtator.client.uisupport.docking.ComponentContext;
import com.evtator.client.uisupport.misc.ETextPaneUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <i>XMLEditor2 Test</i> plugin component for editing the XML preview model.
 *
 */
public class XmlEditorTestContentEditComponent extends AbstractDockableComponent {

    /**
     * Raised only around programmatic setText calls, so the document listener ignores the insert
     * and remove events those calls fire.
     */
    protected boolean newAsset = false;
    /**
     * XML of the last asset loaded from a selection, written back when the checkbox is checked
     * again.
     */
    String lastUsedAssetDef = "";

    public interface XmlContentProvider extends AppService {
        String getContent();

        void setContent(String content);
    }

    public XmlEditorTestContentEditComponent() {
        super(new JPanel(new BorderLayout()));
    }

    @Override
    public void init(ComponentContext context) throws Exception {
        super.init(context);

        Box box = Box.createVerticalBox();

        JPanel panel = (JPanel) getComponent();

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Reuses the Build button from XmlEditorTestEditComponent, so both components trigger the
        // same build.
        toolbar.add(XmlEditorTestEditComponent.genBuildButton(context));
        panel.add(toolbar, BorderLayout.NORTH);
        panel.add(box);

        final ETextPane expressionField = new ETextPane();
        EScrollPane esp1 = new EScrollPane(expressionField);
        ETextPaneUtil.setupForMimetype(expressionField, esp1, new XmlPrefsNode(context.getPreferences()), "text/xml");
        box.add(esp1);

        final JCheckBox listenAssets = new JCheckBox("Use selected Assets");
        toolbar.add(listenAssets);
        listenAssets.setSelected(true);

        listenAssets.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes the new checkbox state to every preview listener. On re-check, the
                // remembered asset text is written back with newAsset raised, so that write does
                // not uncheck the box again at once.
                for (XmlEditorTestPreviewComponent.UseGlobalAssetListener ugal : getContext().getServices(XmlEditorTestPreviewComponent.UseGlobalAssetListener.class)) {
                    ugal.setListenToGlobalAssets(listenAssets.isSelected());
                }
                if (listenAssets.isSelected()) {
                    newAsset = true;
                    expressionField.setText(lastUsedAssetDef);
                    newAsset = false;
                }
            }
        });

        expressionField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                couldHaveChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                couldHaveChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // nothing to do, shall only trigger if content has changed
            }

            private void couldHaveChanged() {

                // Only an edit made while following assets reaches this branch; the box is cleared
                // before the listeners are told, so they receive false.
                if (!newAsset && listenAssets.isSelected()) {
                    listenAssets.setSelected(false);
                    for (XmlEditorTestPreviewComponent.UseGlobalAssetListener ugal : getContext().getServices(XmlEditorTestPreviewComponent.UseGlobalAssetListener.class)) {
                        ugal.setListenToGlobalAssets(listenAssets.isSelected());
                    }
                }

            }
        });

        context.registerService(TypedSelectionListener.class, new AbstractSelectionListener<AssetSelection>(AssetSelection.class) {

            @Override
            public void selectionChanged(AssetSelection selection) {
                // An empty selection leaves the text unchanged, and when several assets are
                // selected only the first is shown.
                if (listenAssets.isSelected() && selection.getAssets().length > 0) {
                    newAsset = true;
                    lastUsedAssetDef = selection.getAssets()[0].xml().toStringPretty();
                    expressionField.setText(lastUsedAssetDef);
                    newAsset = false;
                }
            }

        });
        // Lets other components read and replace the pane's text; setContent does not raise
        // newAsset, so while the box is checked it counts as an edit and unchecks it.
        context.registerService(XmlContentProvider.class, new XmlContentProvider() {

            @Override
            public String getContent() {
                return expressionField.getText();
            }

            @Override
            public void setContent(String content) {
                expressionField.setText(content);
            }

        });
    }

}
